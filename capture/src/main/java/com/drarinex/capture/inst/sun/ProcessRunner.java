package com.drarinex.capture.inst.sun;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs another process on a separate thread, copying its combined output and
 * error streams to a given destination and recording its exit code.
 */
public class ProcessRunner {
  final String[] args;
  final OutputStream outAndErr;
  Process process;
  volatile Thread processThread;
  int exitCode;
  String failureMessage;
  /**
   * Only the first of succeed, fail or kill sets the outcome, and later calls are ignored. All
   * outcome fields are guarded by this object's monitor.
   */
  boolean done = false;
  boolean success = false;

  public ProcessRunner(OutputStream destination,
                       String[] args) {
    if (args == null) {
      throw new IllegalArgumentException("ProcessRunner requires arguments.");
    } else {
      for (int i = 0; i < args.length; i++) {
        String arg = args[i];
        if (null == arg) {
          throw new IllegalArgumentException("ProcessRunner cannot take null arguments.");
        }
      }
    }
    this.args = args;
    this.outAndErr = destination;
    processThread = null;
  }

  /**
   * Calling start() again does nothing, so at most one runner thread is ever created.
   */
  public synchronized void start() {
    if (processThread == null) {
      processThread = new Thread(new Runner());
      processThread.start();
    }
  }

  /**
   * A kill that lands first makes waitForExitCode throw even if the process later exits normally.
   */
  public synchronized void kill() {
    if (!done) {
      done = true;
      success = false;
      failureMessage = "process killed";
      if (process != null) {
        process.destroy();
      }
    }
  }

  /**
   * start() must have been called first. Blocks until the runner thread ends. A failed or killed
   * run is reported as an IOException carrying the recorded message.
   */
  public int waitForExitCode() throws InterruptedException, IOException {
    processThread.join();
    synchronized (this) {
      assert done;
      if (!success) {
        throw new IOException(failureMessage);
      }
      return exitCode;
    }
  }

  protected synchronized void succeed(int theExitCode) {
    if (!done) {
      done = true;
      success = true;
      this.exitCode = theExitCode;
    }
  }

  protected synchronized void fail(String errorMessage) {
    if (!done) {
      done = true;
      success = false;
      failureMessage = errorMessage;
    }
  }

  private class Runner implements Runnable {

    @Override
    public void run() {
      Process p;
      try {
        ProcessBuilder pb = new ProcessBuilder(args);
        // With stderr merged into stdout, a single drainer reads both, and the child cannot stall
        // on an unread error pipe.
        pb.redirectErrorStream(true);
        p = pb.start();
        // Assigned under the lock so that kill() sees the process and can destroy it.
        synchronized (ProcessRunner.this) {
          process = p;
          // A kill that came before the process was stored destroys it now.
          if (done) {
            p.destroy();
          }
        }
      } catch (IOException e) {
        fail("Couldn't start process: " + e);
        return;
      }
      StreamDrainer outDrainer = new StreamDrainer(p.getInputStream(), outAndErr);
      // The output is read to end of stream before waitFor, so the child never blocks on a full
      // output pipe while this thread waits for it to exit.
      outDrainer.drain();
      // The output is at its end: the pipes are closed now rather than at garbage collection.
      try {
        p.getInputStream().close();
        p.getOutputStream().close();
      } catch (IOException e) {
        // ignore: the pipes are no longer used
      }
      int code;
      try {
        code = p.waitFor();
      } catch (InterruptedException e) {
        // interrupted while waiting: leave the outcome unrecorded
        return;
      }
      succeed(code);
    }
  }

  static class StreamDrainer {
    final InputStream in;
    final OutputStream out;

    StreamDrainer(InputStream i, OutputStream o) {
      in = i;
      out = o;
    }

    void drain() {
      byte[] buf = new byte[8192];
      int howManyRead;
      // Copy in blocks rather than one byte at a time.
      try {
        while (-1 != (howManyRead = in.read(buf))) {
          out.write(buf, 0, howManyRead);
          // Flushing only when no more input is waiting lets output show up promptly without a
          // flush after every block.
          if (in.available() == 0) {
            // Flush whenever no more input is immediately available.
            out.flush();
          }
        }
        // Ensure any remaining output gets written out.
        out.flush();
      } catch (IOException e) {
        // Reading failed (the process is most likely dead) or writing did: the rest is read and
        // dropped, so the child never blocks on a full output pipe.
        try {
          while (-1 != in.read(buf)) {
          }
        } catch (IOException e2) {
          // ignore (Process is most likely dead).
        }
      }
    }
  }
}

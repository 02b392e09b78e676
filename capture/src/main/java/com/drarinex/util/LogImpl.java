package com.drarinex.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A logging facility designed for the Capture system. Its output is appended to the
 * build log file.
 */
public class LogImpl implements Log {
  private PrintStream log;
  private boolean debug;

  /**
   * Create a Log. The Log appends its output to the build log file.
   * The Log will have a debug-only logging stack that is enabled when the
   * drarinex.force.debug property is set to "true".
   */
  public LogImpl() {
    // Must run before InitializeLog and the debug check, because the extra file may set
    // drarinex.build_log and drarinex.force.debug.
    LoadProperties.load();
    InitializeLog();
    String forceDebug = System.getProperty("drarinex.force.debug", "false");
    // The match is case-sensitive, so only the exact text "true" turns on debug output.
    debug = forceDebug.equals("true");
  }

  /**
   * Opens the {@link PrintStream} used for logging.
   * <p>
   * 'drarinex.build_log' property names the file the build log is written to-- if not defined 'build-log.txt'
   * is assumed.
   */
  private void InitializeLog() {
    String output = System.getProperty("drarinex.build_log", "build-log.txt");
    try {
      // Converting project-specified or default value (specified in ISO-8859-1) to the
      // system default encoding
      output = new String(output.getBytes("ISO-8859-1"));
    } catch(UnsupportedEncodingException e) {
      // Cannot happen, but just in case
      System.out.println("[WARNING] Cannot re-encode build log path in system default encoding.");
    }
    try {
      File oFile = new File(output);
      // Opened in append mode, so earlier build log contents are kept.
      OutputStream logStream = new BufferedOutputStream(new FileOutputStream(oFile, true));
      // Autoflush pushes the buffered output to the file on every println and every byte-array
      // write.
      log = new PrintStream(logStream, true, Charset.defaultCharset().name());
    } catch(IOException e) {
      System.out.println("[ERROR] Cannot open build log " + output);
      // An unopenable log stops construction instead of leaving log null for later calls.
      throw new Error(e);
    }
  }

  /* (non-Javadoc)
   * @see com.drarinex.util.Log#log()
   */
  @Override
  public PrintStream log() {
    return log;
  }


  /* (non-Javadoc)
   * @see com.drarinex.util.Log#log(java.lang.String)
   */
  @Override
  public void log(String m) {
    log().println(m);
  }


  /* (non-Javadoc)
   * @see com.drarinex.util.Log#logDebug(java.lang.String)
   */
  @Override
  public void logDebug(String m) {
    if (debug) { log().println(m); }
  }


  /* (non-Javadoc)
   * @see com.drarinex.util.Log#log(java.lang.Throwable)
   */
  @Override
  public void log(Throwable e) {
    e.printStackTrace(log());
  }


  /* (non-Javadoc)
   * @see com.drarinex.util.Log#logDebug(java.lang.Throwable)
   */
  @Override
  public void logDebug(Throwable e) {
    if (debug) {
      e.printStackTrace(log());
    }
  }


  /* (non-Javadoc)
   * @see com.drarinex.util.Log#log(java.io.InputStream)
   */
  @Override
  public void log(InputStream is) {
    // Reads until end of stream but never closes it, so the caller still owns the stream.
    try {
      final byte[] buffer = new byte[1024];
      int len;
      while ((len = is.read(buffer)) != -1) {
        log().write(buffer, 0, len);
      }
    } catch (IOException e) {
      // A read error is written to the log instead of being thrown. Bytes copied before the error
      // stay in the log.
      log(e);
    }
  }
}

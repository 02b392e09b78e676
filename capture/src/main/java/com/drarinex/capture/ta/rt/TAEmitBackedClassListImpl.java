/*
 * Answers which classes to instrument, and their source paths, by running the cov-manage-emit
 * tool's list-compiled-classes command against the intermediate directory and parsing its stdout
 * with the inherited readInstrumentationClassList. Each lookup first calls updateCaptureLogCache.
 * That method reruns the tool only when forced, or when the cached list reports it needs updating
 * for the emit db's current modification time. The lookups and the rebuild are synchronized on
 * this object, so a concurrent lookup waits for a rebuild to finish.
 */
package com.drarinex.capture.ta.rt;

import com.drarinex.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class TAEmitBackedClassListImpl extends TAAbstractClassListImpl implements DoNotInstrument {

    boolean forceUpdate;
    File emitDbFile;
    File binDir;
    File intDir;

    public TAEmitBackedClassListImpl(boolean forceUpdate, File emitDbFile, File binDir, File intDir, Log taLog) {
        super(taLog);
        this.forceUpdate = forceUpdate;
        this.emitDbFile = emitDbFile;
        this.binDir = binDir;
        this.intDir = intDir;
    }

    private synchronized void updateCaptureLogCache() {

        // The timestamp checked here is the one recorded by setLastUpdate after a completed read,
        // so an unchanged emit db skips the process launch.
        if (!forceUpdate && !classList.needsUpdate(emitDbFile.lastModified())) {
            return;
        }
        taLog.logDebug("Updating instrumentation class list...");
        // The context class loader is replaced by an UninstrumentableClassLoader during the
        // process work and restored in finally, even when launching or reading fails.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(
                    new UninstrumentableClassLoader(contextClassLoader));

            File cme = new File(binDir, "cov-manage-emit" + getPlatformExtensionExe());
            @SuppressWarnings("nls")
            ProcessBuilder pb = new ProcessBuilder(
                    cme.getAbsolutePath(),
                    "--java",
                    "--dir", intDir.getAbsolutePath(),
                    "list-compiled-classes"
                    );
            taLog.logDebug("Executing: " + listToStr(pb.command()));
            Process p = pb.start();
            // TODO timeout!
            InputStream is = p.getInputStream();
            //Consume and echo stderr while stdout is read, so that a full stderr pipe cannot stall
            //the tool
            final InputStream errStream = p.getErrorStream();
            // Stderr is copied to the log on its own thread while this thread reads stdout.
            Thread errEcho = new Thread() {
                @Override
                public void run() {
                    taLog.log(errStream);
                }
            };
            errEcho.start();
            readInstrumentationClassList(is);
            // Recorded right after stdout is fully read, before waiting for stderr and process
            // exit.
            classList.setLastUpdate(emitDbFile.lastModified());
            // Joining before errStream is closed keeps the stream open until the echo thread has
            // copied all of stderr.
            errEcho.join();
            errStream.close();
            p.getOutputStream().close();
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            // Failures are logged, not thrown, so the lookup goes on with whatever list is
            // currently held.
            taLog.log(e);
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
        taLog.logDebug("Instrumentation class list contains " + classList.size() + " entries.");
    }

    @Override
    synchronized public boolean shouldInstrument(String className) {
        updateCaptureLogCache();
        return classList.containsClass(className);
    }

    @Override
    synchronized public String getSourcePath(String className) {
        updateCaptureLogCache();
        return classList.getSourcePath(className);
    }

    @SuppressWarnings("nls")
    private String getPlatformExtensionExe() {
        // A '/' separator means no executable extension; any other separator appends ".exe".
        return File.separatorChar == '/' ? "" : ".exe";
    }

    private String listToStr(List<?> list) {
        // Joins the elements with single spaces and deletes the trailing one, so [a, b] gives "a
        // b" and an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (Object s : list) {
            sb.append(s);
            sb.append(' ');
        }
        if (list.size() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
}

/*
 * Implements Log on the PrintStream held by TAConfig, fetched again on every call. Messages get a
 * "[TA] " prefix. The debug variants print only while TAConfig.isDebug is true, and stack traces
 * go to the same stream.
 */
package com.drarinex.capture.ta.rt;

import com.drarinex.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class TALogImpl implements DoNotInstrument, Log {
    TAConfig taConfig;

    public TALogImpl(TAConfig taConfig) {
        this.taConfig = taConfig;
    }

    @Override
    public PrintStream log() {
        return taConfig.getLog();
    }

    @SuppressWarnings("nls")
    @Override
    public void log(String m) {
        log().println("[TA] " + m);
    }

    @SuppressWarnings("nls")
    @Override
    public void logDebug(String m) {
        if (taConfig.isDebug()) {
            log().println("[TA] " + m);
        }
    }

    @Override
    public void log(Throwable e) {
        e.printStackTrace(log());
    }

    @Override
    public void logDebug(Throwable e) {
        if (taConfig.isDebug()) {
            e.printStackTrace(log());
        }
    }

    @Override
    public void log(InputStream is) {
        try {
            // Copies raw bytes in 1024-byte chunks until end of stream, with no prefix, and leaves
            // the stream open for the caller; a read error is logged as a stack trace.
            byte buffer[] = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                log().write(buffer, 0, len);
            }
        } catch (IOException e) {
            log(e);
        }
    }
}

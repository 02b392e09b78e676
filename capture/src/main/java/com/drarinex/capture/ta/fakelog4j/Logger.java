package com.drarinex.capture.ta.fakelog4j;

import com.drarinex.capture.ta.rt.DoNotInstrument;
import com.drarinex.util.Log;

/**
 * Minimal stand-in for org.apache.log4j.Logger that forwards messages to the
 * TA log, if one has been set with {@link #init(Log)}.
 */
public class Logger implements DoNotInstrument {

    /**
     * Shared by all instances and null until init, so every message is dropped before then.
     */
    private static Log taLog = null;
    
    public static void init(Log log) {
        taLog = log;
    }
    
    public static Logger getLogger(Class c) {
        return new Logger();
    }
    
    public void warn(Object message) {
        if (taLog != null) {
            taLog.log(message.toString());
        }
    }
    
    public void debug(Object message) {
        if (taLog != null) {
            taLog.logDebug(message.toString());
        }
    }
    
    /**
     * Reports only whether a log has been set.
     */
    public boolean isDebugEnabled() {
        return taLog != null;
    }
}

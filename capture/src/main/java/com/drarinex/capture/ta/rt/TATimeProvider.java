package com.drarinex.capture.ta.rt;

/**
 * An instance of this class is used for measuring time intervals.
 */
public interface TATimeProvider {
    /**
     * Milliseconds, the same unit as the TATestState start and end times.
     */
    long currentTimeMillis();
}

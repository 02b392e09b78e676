package com.drarinex.capture.ta.rt;

/**
 * All instrumented classes also implement this interface
 */
public interface Instrumented {
}

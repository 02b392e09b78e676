package com.drarinex.capture.ta.rt;

/**
 * Classes implementing this interface will not be instrumented.
 */
public interface DoNotInstrument {
}

/*
 * Two hooks: clear collected coverage, and save it per test.
 */
package com.drarinex.capture.ta.rt;

public interface TACoverageManager {
    void resetCoverage();
    void saveTest(TATestState testState);
}

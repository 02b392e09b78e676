/*
 * Saves JaCoCo coverage per test. resetCoverage clears the runtime's execution data. saveTest
 * writes what has accumulated since the last reset into a new .exec file for that test, then calls
 * the inherited saveTest. Both skip the coverage work while the runtime has no RuntimeData, which
 * holds until TAJaCoCoRuntime.startup succeeds.
 */
package com.drarinex.capture.ta.rt;

import com.drarinex.capture.jacoco.data.ExecutionDataWriter;
import com.drarinex.capture.jacoco.runtime.RuntimeData;
import com.drarinex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class TAJaCoCoCoverageManager extends TAAbstractCoverageManager
        implements DoNotInstrument, TACoverageManager {
    
    private final TAJaCoCoRuntime runtime;
    
    public TAJaCoCoCoverageManager(TAConfig taConfig, Log taLog, TAJaCoCoRuntime runtime) {
        super(taConfig, taLog);
        this.runtime = runtime;
    }

    @Override
    public void resetCoverage() {
        RuntimeData runtimeData = runtime.getRuntimeData();
        if (runtimeData != null) {
            runtimeData.reset();
        }
    }

    @SuppressWarnings("nls")
    @Override
    public void saveTest(TATestState testState) {
        taLog.logDebug(String.format("Test finished: %s | %s [ %s ] | %s",
                testState.getSuiteName(),
                testState.getTestName(),
                TAUtils.statusToCovBuildString(testState.getStatus()),
                new Date().toString()));

        FileOutputStream fos = null;
        try {
            // Fetched on each call, so data becomes visible as soon as the runtime has started.
            RuntimeData runtimeData = runtime.getRuntimeData();
            if (runtimeData != null) {
                // create a new execution data file for each test
                File jacocoFile = createDataFileForTest(
                        testState.getSuiteName(), testState.getTestName(), ".exec");

                fos = new FileOutputStream(jacocoFile);
                ExecutionDataWriter executionDataWriter = new ExecutionDataWriter(fos);
                
                //Always pass false so the runtime data is not reset.
                runtimeData.collect(executionDataWriter, executionDataWriter, false);
            }
            // Runs even when there is no runtime data, but is skipped if writing the exec file
            // throws first.
            super.saveTest(testState);
        } catch (Throwable t) {
            // Any Throwable is logged and swallowed, so a failed save does not propagate to the
            // caller.
            taLog.log(t);
        } finally {
            // Closing in finally releases the file even when collect failed partway.
            if (fos != null) {
                try {
                    fos.close();
                    fos = null;
                } catch (IOException e) {
                    taLog.log(e);
                }
            }
        }
    }

}

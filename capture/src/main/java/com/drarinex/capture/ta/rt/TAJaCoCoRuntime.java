/*
 * Wraps one JaCoCo IRuntime chosen by TAConfig.getJaCoCoRuntime and records whether it is running.
 * The constructor only builds the runtime. startup must be called before the coverage manager sees
 * any data, and shutdown stops the runtime again.
 */
package com.drarinex.capture.ta.rt;

import com.drarinex.capture.jacoco.runtime.IExecutionDataAccessorGenerator;
import com.drarinex.capture.jacoco.runtime.IRuntime;
import com.drarinex.capture.jacoco.runtime.LoggerRuntime;
import com.drarinex.capture.jacoco.runtime.ModifiedSystemClassRuntime;
import com.drarinex.capture.jacoco.runtime.RuntimeData;
import com.drarinex.capture.jacoco.runtime.SystemPropertiesRuntime;
import com.drarinex.capture.jacoco.runtime.URLStreamHandlerRuntime;
import com.drarinex.util.Log;

import java.lang.instrument.Instrumentation;

public class TAJaCoCoRuntime {

    private IRuntime runtime;
    private RuntimeData runtimeData;
    private boolean started = false;

    public TAJaCoCoRuntime(Log taLog, TAConfig taConfig, Instrumentation inst) throws Exception {
        String jacocoRuntime = taConfig.getJaCoCoRuntime();

        // The name is matched against the four TAConfig constants; if it matches none, runtime
        // stays null. Only system_class needs the Instrumentation, to modify the configured system
        // class.
        if (jacocoRuntime.equals(TAConfig.JACOCO_RUNTIME_SYSTEM_PROPS)) {
            runtime = new SystemPropertiesRuntime();
        } else if (jacocoRuntime.equals(TAConfig.JACOCO_RUNTIME_LOGGER)) {
            runtime = new LoggerRuntime();
        } else if (jacocoRuntime.equals(TAConfig.JACOCO_RUNTIME_URL_STREAM)) {
            runtime = new URLStreamHandlerRuntime();
        } else if (jacocoRuntime.equals(TAConfig.JACOCO_RUNTIME_SYSTEM_CLASS)) {
            runtime = ModifiedSystemClassRuntime.createFor(inst, taConfig.getJaCoCoSystemClassToModify());
        }
    }

    public void startup(RuntimeData runtimeData) throws Exception {
        // runtimeData and started are set only after runtime.startup returns, so a failed startup
        // leaves getRuntimeData null and isStarted false.
        runtime.startup(runtimeData);
        this.runtimeData = runtimeData;
        started = true;
    }

    public void shutdown() {
        runtime.shutdown();
        // Only started is cleared; runtimeData is kept, so getRuntimeData still returns the last
        // data after shutdown.
        started = false;
    }

    public RuntimeData getRuntimeData() {
        return runtimeData;
    }
    
    public boolean isStarted() {
        return started;
    }

    public IExecutionDataAccessorGenerator getExecutionDataAccessorGenerator() {
        // The same runtime object is returned as the IExecutionDataAccessorGenerator.
        return runtime;
    }

}

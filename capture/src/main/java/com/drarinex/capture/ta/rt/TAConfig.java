/*
 * Declares the settings the test-assessment runtime reads: working directories and the coverage
 * files derived from them, the shared log stream, debug and Cobertura flags, and factories for the
 * class tracker, time provider and instrumentation class list. The four string constants are the
 * only JaCoCo runtime names accepted.
 */
package com.drarinex.capture.ta.rt;

import com.drarinex.util.Log;

import java.io.File;
import java.io.PrintStream;

public interface TAConfig {

    static final String JACOCO_RUNTIME_SYSTEM_PROPS = "system_props";
    static final String JACOCO_RUNTIME_LOGGER       = "logger";
    static final String JACOCO_RUNTIME_URL_STREAM   = "url_stream";
    static final String JACOCO_RUNTIME_SYSTEM_CLASS = "system_class";

    boolean isDebug();
    File getBinDir();
    File getTempDir();
    PrintStream getLog();
    File getIntDir();
    File getCoverageDir();
    File getInstrumentationCacheDir();
    File getEmitDbFile();
    File getCoberturaMetaDataFile();
    File getCoberturaTempTestDataFile();
    TAClassTracker createClassTracker();
    TATimeProvider createTimeProvider();
    TAClassList createClassList(Log taLog);
    File getByteCodeDir();
    String getJaCoCoRuntime();
    String getJaCoCoSystemClassToModify();
    boolean isOptimizeCobertura();
}

/*
 * Builds the test-assessment configuration in its constructor from environment variables and the
 * drarinex.build_log system property, checks that the referenced paths exist, and afterwards
 * serves mostly fixed values. The log stream is opened first because every validation failure goes
 * through error(), which prints to it. Loaded test-configuration property sets become class
 * trackers in createClassTracker. DRARINEX_JAVA_INSTRUMENT_CLASSES decides between a file-backed
 * and an emit-backed class list. Coverage file locations are recomputed on each call from the
 * intermediate directory.
 */
package com.drarinex.capture.ta.rt;

import com.drarinex.util.LoadProperties;
import com.drarinex.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;

/**
 * Reads all settings from environment variables once, at construction. Missing paths are reported
 * through error(), which throws unless DRARINEX_TA_SKIP_CONFIG_ERRORS is set.
 */
public class TAConfigImpl implements TAConfig, DoNotInstrument {
    
    //Environment variable for suppressing test assessment config errors
    private final static String DRARINEX_TA_SKIP_CONFIG_ERRORS = "DRARINEX_TA_SKIP_CONFIG_ERRORS";
    //Configuration keys
    private final static String DRARINEX_JAVA_TEST_CONFIG = "DRARINEX_JAVA_TEST_CONFIG";
    /**
     * Read unconditionally through the one-argument getEnvVar, so it is required even when a class
     * list file is used, unless config errors are suppressed.
     */
    private final static String DRARINEX_EMIT_DB_JAVA = "DRARINEX_EMIT_DB_JAVA";
    //For standalone instrumentation only
    private final static String DRARINEX_JAVA_INSTRUMENT_CLASSES = "DRARINEX_JAVA_INSTRUMENT_CLASSES";
    //Standard Drarinex environment variables
    private final static String DRARINEX_TEMP = "DRARINEX_TEMP";
    /**
     * DRARINEX_BIN, DRARINEX_TEMP and DRARINEX_IDIR are also all required by the constructor, but
     * only the bin directory's existence is checked in every mode.
     */
    private final static String DRARINEX_BIN  = "DRARINEX_BIN";
    private final static String DRARINEX_IDIR = "DRARINEX_IDIR";
    //Debug
    private final static String DRARINEX_TA_DEBUG_FORCE_CME_LCC = "DRARINEX_TA_DEBUG_FORCE_CME_LCC";
    /**
     * DRARINEX_DEBUG and the force flag above act by presence alone; their values are never read.
     */
    private final static String DRARINEX_DEBUG = "DRARINEX_DEBUG";
    //In-place instrumentation (whole-program analysis)
    private final static String DRARINEX_BYTECODE_DIR = "DRARINEX_BYTECODE_DIR";
    //JaCoCo runtime
    private final static String DRARINEX_JACOCO_RUNTIME = "DRARINEX_JACOCO_RUNTIME";
    //JaCoCo system class to modify
    private final static String DRARINEX_JACOCO_SYSTEM_CLASS_TO_MODIFY = "DRARINEX_JACOCO_SYSTEM_CLASS_TO_MODIFY";

    //Cobertura optimizations
    private final static String DRARINEX_COBERTURA_NO_OPTIMIZE = "DRARINEX_COBERTURA_NO_OPTIMIZE";

    /**
     * These fields are assigned during construction and only read afterwards by the getters and
     * factories.
     */
    private boolean debug;
    private File emitDbFile;
    /**
     * Stays null unless DRARINEX_JAVA_INSTRUMENT_CLASSES is set; null selects the emit-backed
     * class list and the idir and emit db existence checks.
     */
    private File classListFile;
    private File binDir;
    /**
     * Passed to TAEmitBackedClassListImpl as forceUpdate, which makes it rerun the class listing
     * on every lookup instead of relying on the emit db timestamp.
     */
    private boolean forceCMELCC;
    private File tempDir;
    private File intDir;
    private PrintStream log;
    /**
     * Null when DRARINEX_BYTECODE_DIR is unset, and getByteCodeDir then returns null.
     */
    private File byteCodeDir;
    private String jacocoRuntime;
    private String jacocoSystemClassToModify;
    private boolean optimizeCobertura;

    /**
     * There is one slot per path-separated entry of DRARINEX_JAVA_TEST_CONFIG. Slots for empty or
     * unreadable entries stay null.
     */
    Properties testConfigs[];

    @SuppressWarnings("nls")
    public TAConfigImpl() {
        LoadProperties.load();
        // Must run before any getEnvVar or error call, because error() prints through log and
        // would fail on a null stream.
        initializeLog();

        debug = envVarExists(DRARINEX_DEBUG);
        forceCMELCC = envVarExists(DRARINEX_TA_DEBUG_FORCE_CME_LCC);
        binDir   = new File(getEnvVar(DRARINEX_BIN));
        tempDir  = new File(getEnvVar(DRARINEX_TEMP));
        intDir   = new File(getEnvVar(DRARINEX_IDIR));
        emitDbFile   = new File(getEnvVar(DRARINEX_EMIT_DB_JAVA));
        // Without this variable testConfigs stays null, and createClassTracker then returns a
        // rejecting tracker.
        if (envVarExists(DRARINEX_JAVA_TEST_CONFIG)) {
            initTestConfigs();
        }

        if (envVarExists(DRARINEX_JAVA_INSTRUMENT_CLASSES)) {
            classListFile = new File(getEnvVar(DRARINEX_JAVA_INSTRUMENT_CLASSES));
        }
        if (envVarExists(DRARINEX_BYTECODE_DIR)) {
            byteCodeDir = new File(getEnvVar(DRARINEX_BYTECODE_DIR));
        }

        //error() throws unless config errors are suppressed
        if (!binDir.exists()) {
            error("bin directory does not exist: " + DRARINEX_BIN + "=" + binDir);
        }

        // The intermediate directory and emit db are only checked in emit-backed mode; with a
        // class list file, only that file has to exist.
        if (classListFile == null) {
            if (!intDir.exists()) {
                error("intermediate directory does not exist: " + DRARINEX_IDIR + "=" + intDir);
            }
            if (!emitDbFile.exists()) {
                error("emit db file does not exist: " + DRARINEX_EMIT_DB_JAVA + "=" + emitDbFile);
            }
        } else {
            if (!classListFile.exists()) {
                error("list of classes to instrument does not exist: " + "DRARINEX_INSTRUMENT_CLASSES_LIST" + "=" + classListFile);
            }
        }
        // The bytecode directory is optional, so it is checked only when the variable supplied
        // one.
        if ((byteCodeDir != null) && !byteCodeDir.exists()) {
            error("bytecode directory does not exist: " + DRARINEX_BYTECODE_DIR + "=" + byteCodeDir);
        }

        //Allow environment to override JaCoCo runtime
        if (envVarExists(DRARINEX_JACOCO_RUNTIME)) {
            jacocoRuntime = getEnvVar(DRARINEX_JACOCO_RUNTIME);
            // The value is assigned before validation, so when errors are suppressed an
            // unrecognised name remains in jacocoRuntime and is still printed in the note below.
            if (!isValidJaCoCoRuntime(jacocoRuntime)) {
                error("jacoco runtime is invalid " + DRARINEX_JACOCO_RUNTIME + "." + 
                        "Valid JaCoCo runtimes are " + getValidJaCoCoRuntimes());
            }
            log.println(String.format("[NOTE] Overriding JaCoCo runtime with the \"%s\" runtime.", jacocoRuntime));
        }
        else {
            // With no override, the modified-system-class runtime is chosen; TAJaCoCoRuntime then
            // builds it from jacocoSystemClassToModify.
            jacocoRuntime = JACOCO_RUNTIME_SYSTEM_CLASS;
        }

        //Allow JaCoCo system class to modify to be overriden
        if (envVarExists(DRARINEX_JACOCO_SYSTEM_CLASS_TO_MODIFY)) {
            // Used as given with no validation; TAJaCoCoRuntime passes it to
            // ModifiedSystemClassRuntime.createFor only when the runtime is system_class.
            jacocoSystemClassToModify = getEnvVar(DRARINEX_JACOCO_SYSTEM_CLASS_TO_MODIFY);
            log.println(String.format("[NOTE] Overriding JaCoCo system class to modify with \"%s\"", jacocoSystemClassToModify));
        } else {
            //default to java/sql/Types
            jacocoSystemClassToModify = "java/sql/Types";
        }

        // Any value of DRARINEX_COBERTURA_NO_OPTIMIZE, even an empty one, disables the
        // optimizations; only its absence keeps them on.
        optimizeCobertura = !envVarExists(DRARINEX_COBERTURA_NO_OPTIMIZE);
        if (!optimizeCobertura) {
            log.println("Cobertura optimizations will be disabled.");
        }
    }

    @SuppressWarnings("nls")
    protected void initTestConfigs() {
        String varVal = getEnvVar(DRARINEX_JAVA_TEST_CONFIG);
        // String.split drops trailing empty strings, so a trailing separator adds no slot, but an
        // empty entry in the middle does: "a.properties::b.properties" on a ':' platform gives
        // three entries.
        String[] configs = varVal.split(File.pathSeparator);
        testConfigs = new Properties[configs.length];
        // i advances only when a file loads, so loaded sets fill slots from index 0 in order and
        // unused slots sit at the end; in the example, a goes to slot 0, b to slot 1, and slot 2
        // stays null.
        int i = 0;
        for (String config : configs) {
            if (config.length() != 0) { //ignore empty entries
                File configFile = new File(config);
                log.println("Loading test configuration from: " + configFile);
                FileInputStream inStream = null;
                try {
                    inStream = new FileInputStream(configFile);
                    Properties properties = new Properties();
                    properties.load(inStream);
                    // Every key and value is echoed, so the effective test configuration appears
                    // in the build log.
                    for (Map.Entry<Object, Object> k : properties.entrySet()) {
                        log.println(k.getKey() + " = " + k.getValue());
                    }
                    testConfigs[i++] = properties;
                } catch (IOException e) {
                    // With errors suppressed, the failed file is skipped and its slot is taken by
                    // the next file that loads.
                    error("Could not load java test configuration file: " + configFile);
                } finally {
                    // The close sits in finally so the stream is released whether or not load
                    // succeeded; inStream is still null when opening the file failed.
                    try {
                        if (inStream != null) {
                            inStream.close();
                        }
                    } catch (IOException e) {
                        error(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * A presence test only: a variable set to an empty string counts as existing.
     */
    private static boolean envVarExists(String key) {
        return System.getenv(key) != null;
    }

    /**
     * With the drarinex.build_log property set, output is appended to that file with autoflush on.
     * Otherwise it goes to System.err.
     */
    private void initializeLog() {
        String output = System.getProperty("drarinex.build_log");
        if (output == null) {
            log = System.err;
            return;
        }

        try {
            File oFile = new File(output);
            // The true flag opens the file in append mode, so earlier build log content is kept.
            // The PrintStream autoflushes and uses the platform default charset.
            OutputStream logStream = new BufferedOutputStream(new FileOutputStream(oFile, true));
            log = new PrintStream(logStream, true, Charset.defaultCharset().name());
        } catch (IOException t) {
            // log is set to System.err before error() is called, so that error has a stream to
            // print the failure to.
            log = System.err;
            error("Cannot open build log: " + output);
        }
    }

    /**
     * Returns the variable's value if set. Otherwise it returns def turned into a string by
     * concatenation, so a def of 5 gives "5", or null when def is null.
     */
    private static String getEnvVar(String key, Object def) {
        String value = System.getenv(key);
        if (value == null) {
            return def == null ? null : "" + def; //$NON-NLS-1$
        }
        return value;
    }

    /**
     * Treats the variable as required: a missing one goes through error(), and when errors are
     * suppressed, null is returned to the caller.
     */
    private String getEnvVar(String key) {
        String v = getEnvVar(key, null);
        if (v == null) {
            error("Missing required environment variable: " + key);
        }
        return v;
    }

    /**
     * The message is always logged. When DRARINEX_TA_SKIP_CONFIG_ERRORS is set to any value,
     * execution continues instead of throwing.
     */
    private void error(String msg) {
        log.println("[ERROR] " + msg); //$NON-NLS-1$
        if (System.getenv(DRARINEX_TA_SKIP_CONFIG_ERRORS) == null) {
            throw new RuntimeException(msg);
        }
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public File getBinDir() {
        return binDir;
    }

    @Override
    public File getTempDir() {
        return tempDir;
    }

    @Override
    public File getIntDir() {
        return intDir;
    }

    @Override
    public PrintStream getLog() {
        return log;
    }

    @SuppressWarnings("nls")
    @Override
    public File getCoverageDir() {
        // Derived from intDir on every call; an intDir of idir gives idir/coverage/java.
        return new File(getIntDir(), "coverage/java");
    }

    @SuppressWarnings("nls")
    @Override
    public File getInstrumentationCacheDir() {
        // Nested in the coverage directory, giving coverage/java/inst_cache under intDir.
        return new File(getCoverageDir(), "inst_cache");
    }

    @Override
    public File getEmitDbFile() {
        return emitDbFile;
    }

    @SuppressWarnings("nls")
    @Override
    public File getCoberturaMetaDataFile() {
        // Both Cobertura files sit directly in the coverage directory: meta.ser here and all.ser
        // below.
        return new File(getCoverageDir(), "meta.ser");
    }

    @SuppressWarnings("nls")
    @Override
    public File getCoberturaTempTestDataFile() {
        return new File(getCoverageDir(), "all.ser");
    }

    @Override
    public TAClassTracker createClassTracker() {
        // Builds a fresh tracker on every call and joins per-config trackers left-nested. Configs
        // T1, T2 and T3 give Composite(Composite(T1, T2), T3), so a query is true if any config's
        // tracker answers true.
        TAClassTracker res = null;
        // With no configuration loaded, a tracker that answers false to every query is returned.
        if (testConfigs == null || testConfigs.length == 0) {
            return new TARejectingClassTracker();
        }
        for (Properties testConfig : testConfigs) {
            if (testConfig == null) {
                // Null slots come from the unused tail left by initTestConfigs.
                continue; // empty or unreadable entry
            }
            TASingleClassTrackerImpl classState =
                    new TASingleClassTrackerImpl(new TAPropertiesTestConfig(testConfig));
            if (res == null) {
                res = classState;
            } else {
                res = new TACompositeClassTrackerImpl(res, classState);
            }
        }
        // If every slot was null, res is still null, and the rejecting tracker is returned rather
        // than null.
        return res != null ? res : new TARejectingClassTracker();
    }

    @Override
    public TATimeProvider createTimeProvider() {
        // Allow the mock time provider to be activated via an environment variable.
        String mockTime = System.getenv("DRARINEX_MOCK_TIME_PROVIDER"); //$NON-NLS-1$
        // DRARINEX_MOCK_TIME_PROVIDER gives a deterministic clock. "1000" gives 1000, 1001, 1002
        // on successive calls. Surrounding whitespace is allowed, and a non-numeric value falls
        // back to the real clock.
        if (mockTime != null) {
            try {
                final long start = Long.parseLong(mockTime.trim());
                return new TATimeProvider() {
                    // Each provider returned keeps its own counter, so two providers created from
                    // the same variable both start at the same value.
                    long tick = start;
                    @Override
                    public long currentTimeMillis() {
                        return tick++;
                    }
                };
            } catch (NumberFormatException e) { /* User error: fall through to real time */ }
        }
        // Used when the variable is unset or does not parse as a long.
        return new TATimeProvider() {
            @Override
            public long currentTimeMillis() {
                return System.currentTimeMillis();
            }
        };
    }

    @Override
    public TAClassList createClassList(Log taLog) {
        // A class list file takes precedence; the emit-backed list, which runs the listing tool,
        // is used only when DRARINEX_JAVA_INSTRUMENT_CLASSES was unset.
        if (classListFile != null) {
            return new TAFileBackedClassListImpl(classListFile, taLog);
        }
        return new TAEmitBackedClassListImpl(forceCMELCC, emitDbFile, binDir, intDir, taLog);
    }

    @Override
    public File getByteCodeDir() {
        return byteCodeDir;
    }

    @Override
    public String getJaCoCoRuntime() {
        return jacocoRuntime;
    }

    @Override
    public String getJaCoCoSystemClassToModify() {
        return jacocoSystemClassToModify;
    }

    @Override
    public boolean isOptimizeCobertura() {
        return optimizeCobertura;
    }

    private static boolean isValidJaCoCoRuntime(String runtimeStr) {
        // Only exact, case-sensitive matches of the four TAConfig runtime names pass, and null
        // fails.
        if (runtimeStr == null ||
                (!runtimeStr.equals(JACOCO_RUNTIME_SYSTEM_PROPS) &&
                 !runtimeStr.equals(JACOCO_RUNTIME_LOGGER) &&
                 !runtimeStr.equals(JACOCO_RUNTIME_URL_STREAM) &&
                 !runtimeStr.equals(JACOCO_RUNTIME_SYSTEM_CLASS))) {
            return false;
        }

        return true;
    }

    private static String getValidJaCoCoRuntimes() {
        // Produces the four names, quoted and comma-separated, for the error message:
        // "system_props", "logger", "url_stream", "system_class".
        StringBuilder builder = new StringBuilder();
        builder.append('\"');
        builder.append(JACOCO_RUNTIME_SYSTEM_PROPS);
        builder.append("\", \"");
        builder.append(JACOCO_RUNTIME_LOGGER);
        builder.append("\", \"");
        builder.append(JACOCO_RUNTIME_URL_STREAM);
        builder.append("\", \"");
        builder.append(JACOCO_RUNTIME_SYSTEM_CLASS);
        builder.append('\"');
        return builder.toString();
    }
}

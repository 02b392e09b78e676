/*
 * Tracks which test is running and triggers coverage reset and saving at test boundaries, for
 * calls made by instrumented code. Each thread has its own test state, and a single global state
 * covers the time between explicit tests, with names taken from the environment. init must run
 * first; until then the start and flush entry points print a warning and return, and the end entry
 * points just return. Starting a thread test closes and saves the global test, and ending it saves
 * the thread's test and opens a new global test. This way, coverage between tests goes to the
 * global test.
 */
package com.drarinex.capture.ta.rt;

import java.io.File;

/**
 * Callback methods for instrumented code.
 */
public class TACallback implements DoNotInstrument {
    /**
     * A nesting counter plus the metadata for one test. enter and leave must be paired with the
     * same names. Entering again with the same names only increments the count, and metadata is
     * reset only when the count goes from zero to one.
     */
    static class CurrentTestState implements TATestState {

        private String suiteName           = null;
        private String testName            = null;
        private int  entranceCount       = 0;
        private long startTimeMillis     = 0;
        private long endTimeMillis       = 0;

        private File testSource                      = SOURCE_UNKNOWN;
        private String testSourceEncoding            = SOURCE_ENCODING_UNKNOWN;
        private int testSourceLineNumber             = SOURCE_LINE_NUMBER_UNKNOWN;

        private int status                           = STATUS_UNKONWN;

        public boolean inTest() {
            return entranceCount > 0;
        }

        /**
         * Calls equals on the argument, so a null suiteName throws NullPointerException; callers
         * check or replace nulls first.
         */
        public boolean sameTest(String suiteName, String testName) {
            return suiteName.equals(this.suiteName) && testName.equals(this.testName);
        }

        public void stampStartTime() {
            // Reads the outer class's time provider, so init must have run before any time is
            // stamped.
            this.startTimeMillis = taTimeProvider.currentTimeMillis();
        }

        public void stampEndTime() {
            this.endTimeMillis = taTimeProvider.currentTimeMillis();
        }

        @Override
        public long getStartTimeMillis() {
            return startTimeMillis;
        }

        @Override
        public long getEndTimeMillis() {
            return endTimeMillis;
        }

        public void enter(String suiteName, String testName) {
            if (suiteName == null || testName == null) {
                throw new RuntimeException("entering a test withouth both suite and test name");
            }
            // Re-entering while inside a test is allowed only for the same suite and test.
            // enter(A,t1) twice gives a count of 2, but a following enter(B,t2) throws.
            if (inTest()) {
                if (!sameTest(suiteName, testName)) {
                    throw new RuntimeException("trying to enter a test different from the current state");
                }
            }
            this.suiteName = suiteName;
            this.testName = testName;
            // Only a fresh entry clears times, status and source, so nested entries keep the
            // values set during the outer test.
            if (entranceCount == 0) {
                this.startTimeMillis = 0;
                this.endTimeMillis = 0;
                this.status = TATestState.STATUS_UNKONWN;
                this.testSource = TATestState.SOURCE_UNKNOWN;
                this.testSourceEncoding = TATestState.SOURCE_ENCODING_UNKNOWN;
                this.testSourceLineNumber = TATestState.SOURCE_LINE_NUMBER_UNKNOWN;
            }

            entranceCount += 1;
        }

        public void leave(String suiteName, String testName) {
            if (!inTest())
                throw new RuntimeException("leaving a test withouth entering");
            if (!sameTest(suiteName, testName))
                throw new RuntimeException("trying to leave a test different from the current state");

            // Does not stamp the end time; callers do that once the count reaches zero.
            entranceCount -= 1;
        }

        @Override
        public String toString() {
            return "CurrentTestState[suiteName = " + suiteName + "; testName = " + testName + "; entranceCount = " + entranceCount + "]";
        }


        @Override
        public String getSuiteName() {
            return suiteName;
        }

        @Override
        public String getTestName() {
            return testName;
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public File getTestSource() {
            return testSource;
        }

        @Override
        public int getTestSourceLineNumber() {
            return testSourceLineNumber;
        }

        @Override
        public String getTestSourceEncoding() {
            return testSourceEncoding;
        }

        public void setSuiteName(String suiteName) {
            this.suiteName = suiteName;
        }

        public void setTestName(String testName) {
            this.testName = testName;
        }

        public void setStartTimeMillis(long startTimeMillis) {
            this.startTimeMillis = startTimeMillis;
        }

        public void setEndTimeMillis(long endTimeMillis) {
            this.endTimeMillis = endTimeMillis;
        }

        public void setTestSource(File testSource) {
            this.testSource = testSource;
        }

        public void setTestSourceEncoding(String testSourceEncoding) {
            this.testSourceEncoding = testSourceEncoding;
        }

        public void setTestSourceLineNumber(int testSourceLineNumber) {
            this.testSourceLineNumber = testSourceLineNumber;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    /**
     * Each thread gets its own state on first access, so tests on different threads do not share
     * names or nesting counts.
     */
    private static ThreadLocal<CurrentTestState> testState = new ThreadLocal<CurrentTestState>() {
        @Override
        protected CurrentTestState initialValue() {
            return new CurrentTestState();
        }
    };

    /**
     * Shared by all threads; startGlobalTest and endGlobalTest synchronize on the class when they
     * enter or leave it.
     */
    private static CurrentTestState globalTestState = new CurrentTestState();
    private static TACoverageManager taCoverageManager;
    private static TATimeProvider taTimeProvider;
    private static TAClassList taClassList;

    /**
     * The setters below act on the thread's state while it is inside a test, and otherwise on the
     * global state.
     */
    static CurrentTestState getCurrentTestState() {
        return testState.get().inTest() ? testState.get() : globalTestState;
    }

    static CurrentTestState getGlobalTestState() {
        return globalTestState;
    }

    protected static void printInitWarning() {
        System.err.println("[WARNING] Test Advisor callback classes are not properly initialized.\n" +
                           "[WARNING] Coverage will not be recorded.\n" +
                           "[WARNING] This can happen when using certain types of classloaders, see documentation for more details.");
    }

    /**
     * The time provider comes from the config. A non-null taCoverageManager is what the entry
     * points test to decide whether initialization happened.
     */
    public static void init(TACoverageManager taCoverageManager, TAClassList taClassList, TAConfig taConfig) {
        TACallback.taCoverageManager = taCoverageManager;
        TACallback.taTimeProvider = taConfig.createTimeProvider();
        TACallback.taClassList = taClassList;
    }



    //--------------------------------------------------------------------------
    // Test Advisor Callback Implementation
    //--------------------------------------------------------------------------

    public static synchronized void startGlobalTest() {
        if (taCoverageManager == null) {
            printInitWarning();
            return;
        }
        // Enters the global test with names from the environment. If the global test is already
        // active under other names, enter throws.
        globalTestState.enter(TAUtils.getSuiteNameFromEnvironment(), TAUtils.getTestNameFromEnvironment());
        globalTestState.stampStartTime();
        taCoverageManager.resetCoverage();
    }

    public static synchronized void endGlobalTest() {
        if (taCoverageManager == null) {
            return;
        }
        if (globalTestState.inTest()) {
            // An end time already set through setTestTimes is kept; only zero is replaced by the
            // current time.
            if (globalTestState.getEndTimeMillis() == 0) {
                globalTestState.stampEndTime();
            }
            // Leaving before saving means saveTest receives the finished state.
            globalTestState.leave(globalTestState.getSuiteName(), globalTestState.getTestName());
            taCoverageManager.saveTest(globalTestState);
        }
    }

    public static void startTest(String suiteName, String testName) {
        if (taCoverageManager == null) {
            printInitWarning();
            return;
        }
        // Null names fall back to the environment values, the same values the global test uses.
        if (suiteName == null) {
            suiteName = TAUtils.getSuiteNameFromEnvironment();
        }
        if (testName == null) {
            testName = TAUtils.getTestNameFromEnvironment();
        }
        CurrentTestState threadTestState = testState.get();
        // While already in a test, a start with the same names just nests, and a start for a
        // different test is ignored rather than thrown.
        if (threadTestState.inTest()) {
            if (threadTestState.sameTest(suiteName, testName)) {
                threadTestState.enter(suiteName, testName);
            }
        } else {
            // Closing the global test first saves the coverage collected since the last test under
            // the global names. The reset then starts this test's coverage from empty.
            endGlobalTest();
            threadTestState.enter(suiteName, testName);
            threadTestState.stampStartTime();
            taCoverageManager.resetCoverage();
        }
    }

    public static void endTest(String suiteName, String testName) {
        if (taCoverageManager == null) {
            return;
        }
        if (suiteName == null) {
            suiteName = TAUtils.getSuiteNameFromEnvironment();
        }
        if (testName == null) {
            testName = TAUtils.getTestNameFromEnvironment();
        }
        CurrentTestState threadTestState = testState.get();
        if (threadTestState.inTest()) {
            // An end with different names is ignored. The test is saved only when the outermost
            // matching end brings the count to zero.
            if (threadTestState.sameTest(suiteName, testName)) {
                threadTestState.leave(suiteName, testName);
                if (!threadTestState.inTest()) {
                    if (threadTestState.getEndTimeMillis() == 0) {
                        threadTestState.stampEndTime();
                    }
                    taCoverageManager.saveTest(threadTestState);
                    // Reopens the global test, so coverage after this test is collected until the
                    // next start.
                    startGlobalTest();
                }
            }
        } else {
            // Ending a test without a matching start on this thread throws.
            throw new RuntimeException("testEnded() called without testStarted()");
        }
    }

    public static void startTestMethod(String className, String methodName) {
        startTest(className, methodName);
    }

    public static void endTestMethod(String className, String methodName) {
        endTest(className, methodName);
    }

    public static void startTest() {
        startTest(TAUtils.getSuiteNameFromEnvironment(), TAUtils.getTestNameFromEnvironment());
    }

    public static void endTest() {
        // Outside a thread test the current state is the global one. endTest then throws, because
        // this thread has no test open.
        CurrentTestState state = getCurrentTestState();
        endTest(state.getSuiteName(), state.getTestName());
    }

    //---------------------------------------------------------------------------------------
    // Methods that can be called during a test run to improve diagnosis and analysis steps
    //---------------------------------------------------------------------------------------
    public static void setTestName(String suiteName, String testName) {
        CurrentTestState state = getCurrentTestState();
        // Null arguments leave the existing names unchanged.
        if (suiteName != null) {
            state.setSuiteName(suiteName);
        }
        if (testName != null) {
            state.setTestName(testName);
        }
    }

    public static void setTestSource(File source, int lineNumber, String encoding) {
        CurrentTestState state = getCurrentTestState();
        if (source != null) {
            state.setTestSource(source);
        }
        // Zero is accepted here, though saveTest later omits a line number that is not positive.
        if (lineNumber >= 0) {
            state.setTestSourceLineNumber(lineNumber);
        }
        if (encoding != null) {
            state.setTestSourceEncoding(encoding);
        }
    }

    public static void setTestSource(String className, int lineNumber) {
        // Does nothing before init. It looks up the source path recorded for the slash-separated
        // name; an unknown class keeps the current source but still updates the line number.
        if (taClassList == null) {
            return;
        }
        String sourcePath = taClassList.getSourcePath(className);
        setTestSource((sourcePath == null) ? null : new File(sourcePath), lineNumber, null);
    }

    public static void setTestSource(Class<?> cls, int lineNumber) {
        // Converts a binary name such as com.x.Foo to com/x/Foo to match the class list keys.
        setTestSource(cls.getName().replace('.', '/'), lineNumber);
    }

    public static void setTestTimes(long startTimeMillis, long endTimeMillis) {
        CurrentTestState state = getCurrentTestState();
        // Values of zero or less leave the stored times unchanged. A positive end time also stops
        // the end calls from stamping the current time.
        if (startTimeMillis > 0) {
            state.setStartTimeMillis(startTimeMillis);
        }
        if (endTimeMillis > 0) {
            state.setEndTimeMillis(endTimeMillis);
        }
    }

    public static void setTestStatus(int status) {
        // Only the three known status constants are accepted.
        if (status != TATestState.STATUS_UNKONWN && status != TATestState.STATUS_PASS && status != TATestState.STATUS_FAIL) {
            throw new RuntimeException("Unkonwn test status value: " + status);
        }
        CurrentTestState state = getCurrentTestState();
        state.setStatus(status);
    }

    //---------------------------------------------------------------------------------------
    // End of methods that can be called during a test run
    //---------------------------------------------------------------------------------------

    public static void resetCoverage() {
        if (taCoverageManager == null) {
            printInitWarning();
            return;
        }
        taCoverageManager.resetCoverage();
    }

    public static void flushCoverage() {
        if (taCoverageManager == null) {
            printInitWarning();
            return;
        }
        // Saves the current state without leaving the test or resetting coverage.
        CurrentTestState state = getCurrentTestState();
        taCoverageManager.saveTest(state);
    }

}

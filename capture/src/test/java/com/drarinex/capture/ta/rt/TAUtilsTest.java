/*
 * Tests the TAUtils helpers and the files TAAbstractCoverageManager.saveTest writes. Each test
 * gets a directory under the coverage directory, named from an MD5 of its suite and test and split
 * into nested levels. That directory holds one small text file per attribute. The TAConfig proxy
 * returns the temporary root from every method, and the Log proxy does nothing.
 */
package com.drarinex.capture.ta.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.drarinex.util.Log;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The directory layout of the saved tests: TAUtils' names and the files TAAbstractCoverageManager
 * writes there.
 */
public class TAUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void testDirsAreTheMd5OfSuiteAndTestSplitAfterFourCharacters() throws Exception {
        String s = File.separator;
        // md5("") = d41d8cd98f00b204e9800998ecf8427e
        assertEquals("d" + s + "4" + s + "1" + s + "d" + s + "8cd98f00b204e9800998ecf8427e",
                TAUtils.getSuiteAndTestDirs("", ""));
        // toHex writes two lowercase hex digits per byte, keeping the leading zero and treating
        // bytes as unsigned: 0 gives "00", 10 gives "0a" and (byte) 0xff gives "ff".
        assertEquals("000aff", TAUtils.toHex(new byte[] {0, 10, (byte) 0xff}));
    }

    @Test
    public void statusCodesMapToCovStatusWords() {
        assertEquals("fail", TAUtils.statusToCovBuildString(TATestState.STATUS_FAIL));
        assertEquals("pass", TAUtils.statusToCovBuildString(TATestState.STATUS_PASS));
        assertEquals("unknown", TAUtils.statusToCovBuildString(TATestState.STATUS_UNKONWN));
        // 3 is not one of the status codes, so a RuntimeException with this exact message is
        // expected.
        try {
            TAUtils.statusToCovBuildString(3);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unknown test status code", e.getMessage());
        }
    }

    @Test
    public void savedTestFilesAreWrittenOnceInTheTestDir() throws Exception {
        final File coverageDir = tmp.getRoot();
        // Whatever the manager asks the config for, it receives the temporary root as the coverage
        // directory.
        TAConfig config = (TAConfig) Proxy.newProxyInstance(TAConfig.class.getClassLoader(),
                new Class<?>[] {TAConfig.class}, (proxy, method, args) -> coverageDir);
        Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class},
                (proxy, method, args) -> null);
        // resetCoverage is the one method the anonymous subclass has to supply. An empty body is
        // enough, because only saveTest is exercised.
        TAAbstractCoverageManager manager = new TAAbstractCoverageManager(config, log) {
            @Override
            public void resetCoverage() {
            }
        };
        TACallback.CurrentTestState state = new TACallback.CurrentTestState();
        state.enter("S", "t");
        // Times are given in milliseconds and written in seconds with six decimals: 1234567 ms
        // becomes "1234.567000" and 1235005 ms becomes "1235.005000".
        state.setStartTimeMillis(1234567);
        state.setEndTimeMillis(1235005);
        state.setStatus(TATestState.STATUS_PASS);
        state.setTestSource(new File("T.java"));
        state.setTestSourceLineNumber(42);
        manager.saveTest(state);
        File dir = new File(coverageDir, TAUtils.getSuiteAndTestDirs("S", "t"));
        assertEquals("S", read(dir, "cov-suitename"));
        assertEquals("t", read(dir, "cov-testname"));
        assertEquals("pass", read(dir, "cov-status"));
        assertEquals("1234.567000", read(dir, "cov-teststart"));
        assertEquals("1235.005000", read(dir, "cov-testend"));
        // The source file and line number are joined as "name:line".
        assertEquals("T.java:42", read(dir, "cov-testsource"));
        // No encoding was set on the state, and no encoding file is written.
        assertFalse(new File(dir, "cov-testsource-encoding").exists());

        // Saving again with a different status leaves the files as they were, because the existing
        // cov-suitename file marks the directory as already written.
        state.setStatus(TATestState.STATUS_FAIL);
        manager.saveTest(state);
        assertEquals("cov-suitename marks the dir as written", "pass", read(dir, "cov-status"));
    }

    /**
     * Reads a whole file as UTF-8, matching the encoding the files are expected to hold.
     */
    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }
}

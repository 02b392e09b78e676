/*
 * Builds the generated Calc project once with --release 7 and runs its JUnit tests in a child JVM
 * with the agent. Both tests then read the coverage tree that this run left under
 * idir/coverage/java. The first test checks each test's saved metadata, then runs the suite again
 * to check that the instrumentation cache is read back. The second test runs CoberturaTranslate as
 * its own JVM, first over one saved data file and then over the whole tree.
 */
package com.drarinex.capture.ta;

import static com.drarinex.capture.ta.CoverageRuns.files;
import static com.drarinex.capture.ta.CoverageRuns.read;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.drarinex.capture.ta.rt.TAUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 7 and 9: per-test coverage with Cobertura (classes made with --release 7), and
 * CoberturaTranslate over what it wrote.
 */
public class CoberturaCoverageIT {
    /**
     * A class rule, so the folder outlives every test and the static setup that fills it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File dir;
    private static File cov;
    private static String output;

    @BeforeClass
    public static void runTests() throws Exception {
        // "7" goes to javac as --release, so Calc and CalcTest are compiled as Java 7 classes.
        dir = CoverageRuns.project(tmp.getRoot(), "7");
        cov = new File(dir, "idir/coverage/java");
        // The environment sets no DRARINEX_JAVA_COVERAGE_TYPE, whereas the JaCoCo IT sets it to
        // "jacoco".
        output = CoverageRuns.junit(dir, CoverageRuns.env(dir));
    }

    @Test
    public void agentWritesPerTestCoverageAndReusesTheCache() throws Exception {
        // testNegFails is the one failure: it expects neg(1) to be 1, but neg returns -1.
        assertThat(output, containsString("Tests run: 3,  Failures: 1"));
        Map<String, File> tests = CoverageRuns.testDirs(cov);
        File add = tests.get("testAdd");
        assertEquals("lib.CalcTest", read(new File(add, "cov-suitename")));
        assertEquals("pass", read(new File(add, "cov-status")));
        assertEquals(new File(dir, "test/lib/CalcTest.java") + ":9", read(new File(add, "cov-testsource")));
        // Only checks that a dot appears, not the exact time.
        assertThat(read(new File(add, "cov-teststart")), containsString("."));
        assertTrue(new File(add, "cov-testend").isFile());
        assertEquals(1, files(add, "test__").length);
        assertEquals("pass", read(new File(tests.get("testDivZero"), "cov-status")));
        assertEquals("fail", read(new File(tests.get("testNegFails"), "cov-status")));
        // Code run outside any test method is filed under a test named "default" whose suite is
        // also "default".
        assertEquals("default", read(new File(tests.get("default"), "cov-suitename")));
        assertTrue(new File(cov, "meta.ser").length() > 0);

        // An entry's name is the class path, then ".class.", then the MD5 of the class bytes
        // before instrumentation.
        File cached = new File(cov, "inst_cache/lib/Calc.class."
                + TAUtils.md5(Files.readAllBytes(new File(dir, "classes/lib/Calc.class").toPath())));
        // Setting the time to 1000 ms marks the entry: if the second run rewrote it, the time
        // would change.
        assertTrue(cached.setLastModified(1000));
        assertThat(CoverageRuns.junit(dir, CoverageRuns.env(dir)), containsString("Tests run: 3,  Failures: 1"));
        assertEquals("the second run reads the cache entry, not rewrites it", 1000, cached.lastModified());
        // The second run adds its data file to the directory testAdd already had, so that
        // directory now holds two.
        assertEquals(2, files(add, "test__").length);
    }

    @Test
    public void translatorWritesGcovPerTest() throws Exception {
        Map<String, File> tests = CoverageRuns.testDirs(cov);
        File neg = tests.get("testNegFails");
        File gcovDir = tmp.newFolder("gcov");
        // In -i mode the translator takes one data file and writes its gcov output into the
        // directory given after it.
        CoverageRuns.run(dir, CoverageRuns.env(dir), CoverageRuns.JAVA, "-cp", CoverageRuns.AGENT,
                "com.drarinex.capture.ta.translate.CoberturaTranslate", "-i", files(neg, "test__")[0].getPath(),
                gcovDir.getPath());
        String single = read(files(gcovDir, "coverage_")[0]);
        assertThat(single, containsString("-:0:Source:" + new File(dir, "src/lib/Calc.java") + "\n"));
        assertThat(single, containsString("\n1: 16:\n"));
        // "#####" marks a line that has code but was not run; the translator can know such lines
        // only from meta.ser.
        assertThat("only hit lines without meta.ser", single, not(containsString("#####")));

        String out = CoverageRuns.run(dir, CoverageRuns.env(dir), CoverageRuns.JAVA, "-cp", CoverageRuns.AGENT,
                "com.drarinex.capture.ta.translate.CoberturaTranslate", "--scan", cov.getPath(),
                new File(cov, "meta.ser").getPath());
        assertThat(out, containsString("[STATUS] Converting cobertura coverage data"));
        File[] gcov = files(tests.get("testAdd"), "coverage_");
        assertEquals(1, gcov.length);
        String add = read(gcov[0]);
        assertTrue(add, add.matches("(?s).*\n[1-9]\\d*: 5:\n.*"));
        assertThat("run only by the failing test", add, containsString("\n#####: 16:\n"));
    }
}

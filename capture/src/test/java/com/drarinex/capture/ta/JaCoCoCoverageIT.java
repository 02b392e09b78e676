/*
 * Builds the Calc project once with --release 8, selects JaCoCo with the "logger" runtime, and
 * runs the JUnit tests with the agent. The coverage tree from that run is what both tests read.
 * The static env map is shared: the second test adds DRARINEX_BYTECODE_DIR to it before running
 * JaCoCoTranslate. It runs the translator once over one test's .exec file and once in scan mode
 * over the whole tree.
 */
package com.drarinex.capture.ta;

import static com.drarinex.capture.ta.CoverageRuns.files;
import static com.drarinex.capture.ta.CoverageRuns.read;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 8 and 10: per-test coverage with JaCoCo (classes made with --release 8, the logger
 * runtime), and JaCoCoTranslate over what it wrote.
 */
public class JaCoCoCoverageIT {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File dir;
    private static File cov;
    /**
     * Kept in a field so that the translator runs get the same settings, plus the bytecode dir, as
     * the agent run.
     */
    private static Map<String, String> env;
    private static String output;

    @BeforeClass
    public static void runTests() throws Exception {
        dir = CoverageRuns.project(tmp.getRoot(), "8");
        cov = new File(dir, "idir/coverage/java");
        env = CoverageRuns.env(dir);
        env.put("DRARINEX_JAVA_COVERAGE_TYPE", "jacoco");
        // Chosen by name; the first test expects the agent to note this override.
        env.put("DRARINEX_JACOCO_RUNTIME", "logger");
        output = CoverageRuns.junit(dir, env);
    }

    @Test
    public void agentWritesAnExecFilePerTest() throws Exception {
        assertThat(output, containsString("[NOTE] Overriding JaCoCo runtime with the \"logger\" runtime."));
        assertThat(output, containsString("Tests run: 3,  Failures: 1"));
        Map<String, File> tests = CoverageRuns.testDirs(cov);
        File add = tests.get("testAdd");
        assertEquals("lib.CalcTest", read(new File(add, "cov-suitename")));
        assertEquals("pass", read(new File(add, "cov-status")));
        assertEquals(new File(dir, "test/lib/CalcTest.java") + ":9", read(new File(add, "cov-testsource")));
        // Each test's JaCoCo data is saved with the .exec suffix.
        assertTrue(files(add, "test__")[0].getName().endsWith(".exec"));
        assertEquals("pass", read(new File(tests.get("testDivZero"), "cov-status")));
        assertEquals("fail", read(new File(tests.get("testNegFails"), "cov-status")));
        // The "default" test, which covers code run outside test methods, ends up with more than
        // one data file.
        assertTrue(files(tests.get("default"), "test__").length > 1);
        // The logger runtime builds a key of this run into the classes: they must not be reused.
        assertFalse(new File(cov, "inst_cache/lib").exists());
    }

    @Test
    public void translatorWritesGcovPerTestFromTheBytecodeDir() throws Exception {
        // The bytecode dir holds CalcTest.class and, packed in a drarinex_ac jar, Calc.class.
        File bc = new File(dir, "bytecode");
        // CalcTest.class is copied in loose, while Calc.class goes only into the jar built next.
        new File(bc, "lib").mkdirs();
        Files.copy(new File(dir, "classes/lib/CalcTest.class").toPath(), new File(bc, "lib/CalcTest.class").toPath());
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(bc, "drarinex_ac1.jar")));
        jar.putNextEntry(new ZipEntry("lib/Calc.class"));
        jar.write(Files.readAllBytes(new File(dir, "classes/lib/Calc.class").toPath()));
        jar.close();
        // The translator finds the class files through this variable.
        env.put("DRARINEX_BYTECODE_DIR", bc.getPath());
        Map<String, File> tests = CoverageRuns.testDirs(cov);

        File neg = tests.get("testNegFails");
        // No output dir is given here, so the coverage_ file is written next to the input, in the
        // testNegFails dir.
        CoverageRuns.run(dir, env, CoverageRuns.JAVA, "-cp", CoverageRuns.AGENT,
                "com.drarinex.capture.ta.translate.JaCoCoTranslate", "-i", files(neg, "test__")[0].getPath());
        assertTrue("the jar is unpacked", new File(bc, "lib/Calc.class").isFile());
        assertFalse(new File(bc, "drarinex_ac1.jar").exists());
        String single = read(files(neg, "coverage_")[0]);
        assertThat(single, containsString("-:0:Source:" + new File(dir, "src/lib/Calc.java") + "\n"));
        assertThat(single, containsString("\n1: 16:\n"));
        assertThat("lines without code are left out", single, not(containsString("\n 4:")));

        // Unlike CoberturaTranslate, the scan takes no meta.ser path.
        CoverageRuns.run(dir, env, CoverageRuns.JAVA, "-cp", CoverageRuns.AGENT,
                "com.drarinex.capture.ta.translate.JaCoCoTranslate", "--scan", cov.getPath());
        String add = read(files(tests.get("testAdd"), "coverage_")[0]);
        assertThat(add, containsString("\n1: 5:\n"));
        assertThat("run only by the failing test", add, containsString("\n#####: 16:\n"));
    }
}

package com.drarinex.capture.ta;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import com.drarinex.capture.CompilerRuns;

/**
 * What the coverage ITs run: a small library and its JUnit 4 tests, written and compiled here,
 * run with the agent jar from dist/ in a child JVM, as a user runs them.
 */
class CoverageRuns {
    static final String AGENT = new File(System.getProperty("dist.dir", "../dist"), "lib/drarinex-capture.jar").getAbsolutePath();
    static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

    // Lines: 5 "return a + b;" (testAdd), 9-10 (testDivZero), 16 "return -a;" (testNegFails only).
    static final String CALC = "package lib;\n\npublic class Calc {\n    public int add(int a, int b) {\n"
            + "        return a + b;\n    }\n\n    public int div(int a, int b) {\n        if (b == 0) {\n"
            + "            throw new ArithmeticException(\"zero\");\n        }\n        return a / b;\n    }\n\n"
            + "    public int neg(int a) {\n        return -a;\n    }\n}\n";
    // Test methods start on lines 9, 14 and 19; testDivZero expects its exception, testNegFails fails.
    static final String CALC_TEST = "package lib;\n\nimport static org.junit.Assert.assertEquals;\n"
            + "import org.junit.Test;\n\npublic class CalcTest {\n    @Test\n    public void testAdd() {\n"
            + "        assertEquals(5, new Calc().add(2, 3));\n    }\n\n"
            + "    @Test(expected = ArithmeticException.class)\n    public void testDivZero() {\n"
            + "        new Calc().div(1, 0);\n    }\n\n    @Test\n    public void testNegFails() {\n"
            + "        assertEquals(1, new Calc().neg(1));\n    }\n}\n";

    static String junitClasspath() throws Exception {
        return new File(org.junit.Test.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator
                + new File(org.hamcrest.Matcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** Writes and compiles the project under dir (classes/), with its class list and test config. */
    static File project(File dir, String release) throws Exception {
        File calc = CompilerRuns.write(new File(dir, "src/lib/Calc.java"), CALC);
        File calcTest = CompilerRuns.write(new File(dir, "test/lib/CalcTest.java"), CALC_TEST);
        File classes = new File(dir, "classes");
        classes.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", release, "-nowarn",
                "-d", classes.getPath(), "-cp", junitClasspath(), calc.getPath(), calcTest.getPath()));
        CompilerRuns.write(new File(dir, "classes.txt"), "lib.Calc," + calc + "\nlib.CalcTest," + calcTest + "\n");
        CompilerRuns.write(new File(dir, "testconfig.properties"), "drarinex.test.class.regex=.*Test\n"
                + "drarinex.test.method.annotation.regex=org/junit/Test\n"
                + "drarinex.test.method.annotation.expected.field.regex=expected\n");
        CompilerRuns.write(new File(dir, "emit.db"), "");
        new File(dir, "bin").mkdirs();
        new File(dir, "idir").mkdirs();
        new File(dir, "tmp").mkdirs();
        return dir;
    }

    /** The environment TAConfigImpl requires, with the class list given by file. */
    static Map<String, String> env(File dir) {
        Map<String, String> env = new HashMap<String, String>();
        env.put("DRARINEX_BIN", new File(dir, "bin").getPath());
        env.put("DRARINEX_TEMP", new File(dir, "tmp").getPath());
        env.put("DRARINEX_IDIR", new File(dir, "idir").getPath());
        env.put("DRARINEX_EMIT_DB_JAVA", new File(dir, "emit.db").getPath());
        env.put("DRARINEX_JAVA_TEST_CONFIG", new File(dir, "testconfig.properties").getPath());
        env.put("DRARINEX_JAVA_INSTRUMENT_CLASSES", new File(dir, "classes.txt").getPath());
        return env;
    }

    /** Runs lib.CalcTest with the agent; returns stdout and stderr. */
    static String junit(File dir, Map<String, String> env, String... jvmArgs) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(JAVA);
        cmd.addAll(Arrays.asList(jvmArgs));
        cmd.addAll(Arrays.asList("-javaagent:" + AGENT, "-cp", new File(dir, "classes") + File.pathSeparator
                + junitClasspath(), "org.junit.runner.JUnitCore", "lib.CalcTest"));
        return run(dir, env, cmd.toArray(new String[0]));
    }

    static String run(File dir, Map<String, String> env, String... cmd) throws Exception {
        return CompilerRuns.output(CompilerRuns.start(dir, env, cmd));
    }

    /** Test name (cov-testname) to its directory, for every test saved under the coverage dir. */
    static Map<String, File> testDirs(File coverageDir) throws IOException {
        Map<String, File> dirs = new HashMap<String, File>();
        Files.walk(coverageDir.toPath()).filter(p -> p.endsWith("cov-testname"))
                .forEach(p -> dirs.put(read(p.toFile()), p.getParent().toFile()));
        return dirs;
    }

    /** The files in dir whose names start with prefix. */
    static File[] files(File dir, String prefix) {
        return dir.listFiles((d, name) -> name.startsWith(prefix));
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

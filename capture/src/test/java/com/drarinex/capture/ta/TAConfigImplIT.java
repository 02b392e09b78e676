/*
 * Each test edits a copy of the environment and starts a child JVM with it, in one of two ways.
 * CoverageRuns.junit runs the tests under the agent, where errors in the config skip
 * instrumentation but the tests still run. config() runs main with no agent, so the config is only
 * built and its values printed. Each case's outcome is judged by searching the combined output for
 * [ERROR] and [NOTE] lines and for main's "runtime= class= optimize= list=" line. The project is
 * built once, with --release 8, for all the cases.
 */
package com.drarinex.capture.ta;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.drarinex.capture.ta.rt.TAConfigImpl;
import com.drarinex.capture.ta.rt.TALogImpl;

import java.io.File;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TAConfigImpl's error and override paths, read from the environment of a child JVM: through the
 * agent as a user meets them, and through {@link #main} for the values the config then holds.
 */
public class TAConfigImplIT {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File dir;

    /** Prints what the config holds once built from this JVM's environment. */
    public static void main(String[] args) {
        // The constructor reads the child's environment, so each change to the env map shows up in
        // what this prints.
        TAConfigImpl c = new TAConfigImpl();
        // The class list is printed by its implementation's simple name, which tells whether the
        // file-backed or the emit-backed list was chosen.
        System.out.println("runtime=" + c.getJaCoCoRuntime() + " class=" + c.getJaCoCoSystemClassToModify()
                + " optimize=" + c.isOptimizeCobertura()
                + " list=" + c.createClassList(new TALogImpl(c)).getClass().getSimpleName());
    }

    @BeforeClass
    public static void makeProject() throws Exception {
        dir = CoverageRuns.project(tmp.getRoot(), "8");
    }

    private static String config(Map<String, String> env) throws Exception {
        // The agent jar, the test classes and JUnit with Hamcrest go on the classpath, but there
        // is no -javaagent, so nothing is instrumented.
        String cp = CoverageRuns.AGENT + File.pathSeparator
                + new File(TAConfigImplIT.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator + CoverageRuns.junitClasspath();
        return CoverageRuns.run(dir, env, CoverageRuns.JAVA, "-cp", cp, TAConfigImplIT.class.getName());
    }

    @Test
    public void missingPathsAreErrorsThatSkipInstrumentationUnlessSuppressed() throws Exception {
        Map<String, String> env = CoverageRuns.env(dir);
        // A bin directory that does not exist is enough to fail the whole config.
        env.put("DRARINEX_BIN", new File(dir, "nothing").getPath());
        String out = CoverageRuns.junit(dir, env);
        assertThat(out, containsString("[ERROR] bin directory does not exist: DRARINEX_BIN="));
        assertThat(out, containsString("[ERROR] Failed to configure TA for java. Skipping instrumentation."));
        assertThat("the tests still run", out, containsString("Tests run: 3,  Failures: 1"));
        // With instrumentation skipped, no coverage directory is made.
        assertFalse(new File(dir, "idir/coverage").exists());

        // The variable only has to be present: its value is empty, and the config is then still
        // built (list= is printed) despite both errors below.
        env.put("DRARINEX_TA_SKIP_CONFIG_ERRORS", "");
        env.put("DRARINEX_JAVA_TEST_CONFIG", new File(dir, "none.properties").getPath());
        out = config(env);
        assertThat(out, containsString("[ERROR] bin directory does not exist"));
        assertThat(out, containsString("[ERROR] Could not load java test configuration file"));
        // DRARINEX_JAVA_INSTRUMENT_CLASSES is still set, so the list comes from that file.
        assertThat(out, containsString("list=TAFileBackedClassListImpl"));

        env.remove("DRARINEX_TA_SKIP_CONFIG_ERRORS");
        env.remove("DRARINEX_JAVA_TEST_CONFIG");
        // bin is restored, so the only error left is the missing class list file.
        env.put("DRARINEX_BIN", new File(dir, "bin").getPath());
        env.put("DRARINEX_JAVA_INSTRUMENT_CLASSES", new File(dir, "none.txt").getPath());
        assertThat(config(env), containsString("[ERROR] list of classes to instrument does not exist"));
        // Without a class list the intermediate dir and emit db are required instead.
        env.remove("DRARINEX_JAVA_INSTRUMENT_CLASSES");
        env.put("DRARINEX_IDIR", new File(dir, "none").getPath());
        // Without the class list, a missing intermediate directory is reported.
        assertThat(config(env), containsString("[ERROR] intermediate directory does not exist"));
        env.put("DRARINEX_IDIR", new File(dir, "idir").getPath());
        // With a valid idir and emit db, the list is backed by the emit db.
        assertThat(config(env), containsString("list=TAEmitBackedClassListImpl"));
        env.remove("DRARINEX_TEMP");
        // A required variable that is absent gets its own message, naming the variable.
        assertThat(config(env), containsString("[ERROR] Missing required environment variable: DRARINEX_TEMP"));
    }

    @Test
    public void overridesOfRuntimeSystemClassAndOptimization() throws Exception {
        Map<String, String> env = CoverageRuns.env(dir);
        // None of the override variables are set, so main prints the defaults and no [NOTE] lines.
        env.remove("DRARINEX_JAVA_TEST_CONFIG");
        String out = config(env);
        assertThat(out, containsString("runtime=system_class class=java/sql/Types optimize=true"));
        assertThat(out, not(containsString("[NOTE]")));

        env.put("DRARINEX_JACOCO_RUNTIME", "system_props");
        env.put("DRARINEX_JACOCO_SYSTEM_CLASS_TO_MODIFY", "java/util/UUID");
        // Presence alone disables the optimizations; the value is empty.
        env.put("DRARINEX_COBERTURA_NO_OPTIMIZE", "");
        out = config(env);
        assertThat(out, containsString("[NOTE] Overriding JaCoCo runtime with the \"system_props\" runtime."));
        assertThat(out, containsString("[NOTE] Overriding JaCoCo system class to modify with \"java/util/UUID\""));
        assertThat(out, containsString("Cobertura optimizations will be disabled."));
        assertThat(out, containsString("runtime=system_props class=java/util/UUID optimize=false"));

        // A name that is not one of the four (case matters) is refused, through the agent too.
        env.put("DRARINEX_JACOCO_RUNTIME", "Logger");
        // Setting JaCoCo as the coverage type makes the agent check the runtime name and report
        // the bad one.
        env.put("DRARINEX_JAVA_COVERAGE_TYPE", "jacoco");
        out = CoverageRuns.junit(dir, env);
        assertThat(out, containsString("[ERROR] jacoco runtime is invalid DRARINEX_JACOCO_RUNTIME.Valid JaCoCo "
                + "runtimes are \"system_props\", \"logger\", \"url_stream\", \"system_class\""));
        assertThat(out, containsString("Skipping instrumentation."));
        // Even with the config refused, the three tests still run, with their one failure.
        assertTrue(out.contains("Tests run: 3,  Failures: 1"));
    }
}

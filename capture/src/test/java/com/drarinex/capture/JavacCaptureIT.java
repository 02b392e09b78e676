/*
 * Runs the JDK's javac in a child process with the capture agent, then reads back the build log
 * the agent writes and the classes recorded under idir. Each test starts from a fresh temporary
 * folder holding two sources, where A refers to B. DRARINEX_SITE_CC selects javac capture and
 * DRARINEX_IDIR says where records go. Tests must add any extra variables to env before calling
 * javac, because run copies env into the child only after stripping the caller's own capture
 * variables. The assertions cover the logged command line, the order of the two halves, source
 * substitution, in-process compiles and the cases where no front end runs.
 */
package com.drarinex.capture;

import static com.drarinex.capture.CompilerRuns.AGENT;
import static com.drarinex.capture.CompilerRuns.JAVA_BIN;
import static com.drarinex.capture.CompilerRuns.line;
import static com.drarinex.capture.CompilerRuns.read;
import static com.drarinex.capture.CompilerRuns.run;
import static com.drarinex.capture.CompilerRuns.write;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 1: javac run with the agent jar from dist/ (DRARINEX_SITE_CC=javac) is captured by
 * SunJavac, whose front end is the cov-translate / cov-emit-java stand-in.
 */
public class JavacCaptureIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private File idir;
    private File log;
    /**
     * JUnit makes a new instance for each test, so every test starts from only the two variables
     * set in sources.
     */
    private Map<String, String> env = new HashMap<String, String>();

    @Before
    public void sources() throws Exception {
        dir = tmp.getRoot();
        idir = new File(dir, "idir");
        log = new File(dir, "log.txt");
        write(new File(dir, "src/p/A.java"), "package p;\npublic class A { B b = new B(); }\n");
        write(new File(dir, "src/p/B.java"), "package p;\npublic class B { }\n");
        env.put("DRARINEX_SITE_CC", "javac");
        env.put("DRARINEX_IDIR", idir.getPath());
    }

    /**
     * Puts the running JDK's javac launcher in front of args. Options meant for the JVM that runs
     * javac itself must be written as "-J" arguments.
     */
    private String javac(int exitCode, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File(JAVA_BIN, "javac").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        return run(dir, env, exitCode, cmd);
    }

    @Test
    public void javacCompileIsCapturedInTwoHalves() throws Exception {
        // The launcher takes the "-J" arguments for its own JVM. That is why the logged invocation
        // holds only "-d out" and the two sources.
        javac(0, "-J-javaagent:" + AGENT, "-J-Ddrarinex.build_log=" + log, "-d", "out", "src/p/A.java",
                "src/p/B.java");

        assertTrue(new File(dir, "out/p/A.class").isFile());
        String buildLog = read(log);
        // No -source or --release is given, so the JVM's version 17 also shows up as --source 17
        // and --javac-version 17 in the first half.
        assertThat(line(buildLog, "Intercepted JVM info: "), containsString("version=17"));
        // The stack starts at the hooked method, after InstrumentationSandbox.
        assertThat(buildLog, containsString("Java compiler call stack:\n com.sun.tools.javac.main.Main.compile\n"
                + " com.sun.tools.javac.Main.compile\n com.sun.tools.javac.Main.main\n"));
        assertEquals("-d out src/p/A.java src/p/B.java", line(buildLog, "Saw java compiler invocation with args: "));
        // By default the first half runs after the compile, as Main.compile returns.
        String first = line(buildLog, "Running first half cov-translate with arguments: ");
        assertThat(first, containsString("--fail-stop javac --source 17 --javac-version 17 "));
        assertThat(first, containsString(" --output-dir out "));
        assertThat(first, containsString(" --timestamp-before-native-run "));
        // The front end gets the sources as absolute paths under dir, in command-line order.
        assertThat(first, endsWith(new File(dir, "src/p/A.java") + " " + new File(dir, "src/p/B.java")));
        assertThat(buildLog, containsString("First half cov-translate exited with code 0."));
        assertThat(line(buildLog, "Running second half cov-translate with arguments: "), containsString(
                "--invocid 1 --no-source --compiler-outputs "));
        assertThat(buildLog, containsString("Second half cov-translate exited with code 0."));

        // Each record pairs a class name with the canonical path of its source. compiledClasses
        // sorts the records, so A comes before B whatever order they were emitted in.
        assertEquals(Arrays.asList("p.A," + new File(dir, "src/p/A.java").getCanonicalPath(),
                "p.B," + new File(dir, "src/p/B.java").getCanonicalPath()), CompilerRuns.compiledClasses(idir));
    }

    @Test
    public void aSubstitutedSourceGoesToTheFrontEndInsteadOfTheOriginal() throws Exception {
        File generated = write(new File(dir, "gen/p/B.java"), "package p;\npublic class B { int generated; }\n");
        // ORIG_SOURCE names the source as it is written on the command line. In the first half's
        // arguments, the canonical path of NEW_SOURCE takes B's place.
        env.put("DRARINEX_EMIT_JAVA_ORIG_SOURCE", "src/p/B.java");
        env.put("DRARINEX_EMIT_JAVA_NEW_SOURCE", generated.getPath());
        javac(0, "-J-javaagent:" + AGENT, "-J-Ddrarinex.build_log=" + log, "-d", "out", "src/p/A.java",
                "src/p/B.java");
        assertThat(line(read(log), "Running first half cov-translate with arguments: "),
                endsWith(new File(dir, "src/p/A.java") + " " + generated.getCanonicalPath()));
    }

    @Test
    public void edgFrontEndThroughJavaToolOptionsGetsTheOptions() throws Exception {
        // lib must exist, because classpath entries that do not exist are dropped before the front
        // end sees them.
        new File(dir, "lib").mkdirs();
        // The argfile's -sourcepath and --release 11 reach the front end as --sourcepath src and
        // --source 11, so options in an argfile count like options on the command line.
        write(new File(dir, "opts.txt"), "-sourcepath src\n--release 11\n");
        // cov-emit-java gets --dir from drarinex.emit's directory.
        env.put("JAVA_TOOL_OPTIONS", "-javaagent:" + AGENT + " -Ddrarinex.build_log=" + log
                + " -Ddrarinex.emit=" + new File(idir, "emit"));
        env.put("COV_EMIT_EDG_JFE", "1");
        // With this set, the log names the program cov-emit-java instead of cov-translate.
        env.put("DRARINEX_JAVA_CAPTURE_BYPASS_COV_TRANSLATE", "1");
        // There are no "-J" options here: the agent arrives through JAVA_TOOL_OPTIONS, which start
        // removes from the inherited environment and then sets again from env.
        javac(0, "-cp", "lib", "@opts.txt", "-d", "out", "src/p/A.java");

        String buildLog = read(log);
        String first = line(buildLog, "Running first half cov-emit-java with arguments: ");
        assertThat(first, containsString("--dir " + idir.getCanonicalPath() + " --source 11 "));
        assertThat(first, containsString(" --classpath lib --sourcepath src "));
        assertThat(first, not(containsString("--timestamp-before-native-run")));
        // With the EDG front end the first half runs before the compile, so out/ is still empty.
        assertTrue(buildLog.indexOf("First half cov-emit-java exited with code 0.")
                < buildLog.indexOf("Output scan: 0 existing classes, 2 new classes"));
        assertThat(buildLog, containsString("Second half cov-emit-java exited with code 0."));
        // Only A.java is on the command line, yet two classes are recorded, matching the "2 new
        // classes" of the output scan: B is compiled through -sourcepath src.
        assertEquals(2, CompilerRuns.compiledClasses(idir).size());
    }

    @Test
    public void eachInProcessCompileIsEmittedAsItReturns() throws Exception {
        // Driver calls javac's in-process entry point twice: first it compiles B into out, then it
        // compiles A with out on the classpath, so B resolves from its class file.
        write(new File(dir, "Driver.java"), "public class Driver { public static void main(String[] a) {\n"
                + " com.sun.tools.javac.Main.compile(new String[] {\"-d\", \"out\", \"src/p/B.java\"});\n"
                + " com.sun.tools.javac.Main.compile(new String[] {\"-cp\", \"out\", \"-d\", \"out\", \"src/p/A.java\"});\n"
                + "} }\n");
        // This compile of Driver has no agent, so nothing is captured from it.
        javac(0, "-d", "drv", "Driver.java");
        // Only this JVM carries the agent, so the two Main.compile calls made inside Driver are
        // the only captured compiles.
        run(dir, env, 0, new File(JAVA_BIN, "java").getPath(), "-javaagent:" + AGENT,
                "-Ddrarinex.build_log=" + log, "-cp", "drv", "Driver");

        StringBuilder classes = new StringBuilder();
        // Reads the emit database directly. For records whose first tab-separated field is "C",
        // the second and third fields are printed.
        for (String record : read(new File(idir, "emit-db-java")).split("\n")) {
            if (record.startsWith("C\t")) {
                classes.append(record.split("\t")[1]).append(' ').append(record.split("\t")[2]).append('\n');
            }
        }
        // "1 p.B" then "2 p.A": each in-process compile gets its own number, in the order of the
        // calls.
        assertEquals("1 p.B\n2 p.A\n", classes.toString());
    }

    @Test
    public void noSourcesOrNoSiteCcRunsNoFrontEnd() throws Exception {
        // -version names no source file, so the invocation is logged but no first half starts.
        javac(0, "-J-javaagent:" + AGENT, "-J-Ddrarinex.build_log=" + log, "-version");
        String buildLog = read(log);
        assertThat(buildLog, containsString("Saw java compiler invocation with args: -version"));
        assertThat(buildLog, containsString(
                "No source files appear to be associated with this compiler invocation; not running cov-translate."));
        assertThat(buildLog, not(containsString("Running first half")));

        // Deleting the log lets the empty read below show that the second run wrote nothing at
        // all.
        log.delete();
        // Without DRARINEX_SITE_CC, the agent writes no log and creates no idir, while javac still
        // compiles normally.
        env.remove("DRARINEX_SITE_CC");
        javac(0, "-J-javaagent:" + AGENT, "-J-Ddrarinex.build_log=" + log, "-d", "out", "src/p/A.java",
                "src/p/B.java");
        assertTrue(new File(dir, "out/p/B.class").isFile());
        assertEquals("", read(log));
        assertTrue(!idir.exists());
    }
}

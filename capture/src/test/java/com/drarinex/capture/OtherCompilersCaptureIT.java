/*
 * Runs ECJ, sjavac, Jack and scalac in child JVMs with the capture agent, then reads the same
 * build log and front-end records that the javac tests use. ECJ and scalac run from the jars on
 * the test's own classpath, sjavac from the jdk.compiler module, and Jack from the jar in
 * dist/lib. The java helper puts the agent and the build_log property in front of the given
 * arguments and asserts exit code 0. It then returns the log.
 */
package com.drarinex.capture;

import static com.drarinex.capture.CompilerRuns.AGENT;
import static com.drarinex.capture.CompilerRuns.DIST;
import static com.drarinex.capture.CompilerRuns.JAVA_BIN;
import static com.drarinex.capture.CompilerRuns.line;
import static com.drarinex.capture.CompilerRuns.read;
import static com.drarinex.capture.CompilerRuns.run;
import static com.drarinex.capture.CompilerRuns.write;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.endsWith;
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
 * Jobs 2-5: ECJ, sjavac, Jack (the stand-in in dist/lib/jack.jar) and scalac run with the agent
 * jar from dist/, each captured into SunJavac's build log and the front-end stand-in's records.
 */
public class OtherCompilersCaptureIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private File idir;
    private File log;
    private String a;
    private String b;
    private Map<String, String> env = new HashMap<String, String>();

    @Before
    public void sources() throws Exception {
        // The root is canonical, so the paths held in a, b and foo compare equal to the canonical
        // source paths the capture logs.
        dir = tmp.getRoot().getCanonicalFile();
        idir = new File(dir, "idir");
        log = new File(dir, "log.txt");
        a = write(new File(dir, "src/p/A.java"), "package p;\npublic class A { B b = new B(); }\n").getPath();
        b = write(new File(dir, "src/p/B.java"), "package p;\npublic class B { }\n").getPath();
        env.put("DRARINEX_SITE_CC", "javac");
        env.put("DRARINEX_IDIR", idir.getPath());
    }

    private String java(String... args) throws Exception {
        String[] cmd = new String[args.length + 3];
        cmd[0] = new File(JAVA_BIN, "java").getPath();
        cmd[1] = "-javaagent:" + AGENT;
        cmd[2] = "-Ddrarinex.build_log=" + log;
        System.arraycopy(args, 0, cmd, 3, args.length);
        // The exit code is asserted before the log is read; a log that was never written reads as
        // an empty string.
        run(dir, env, 0, cmd);
        return read(log);
    }

    /**
     * Finds the jar or directory a class was loaded from, through its code source. This lets each
     * compiler run from the test classpath without a fixed path.
     */
    private static String jarOf(String className) throws Exception {
        return new File(Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    @Test
    public void ecjGetsTheClasspathWithoutAccessRules() throws Exception {
        // The empty lib.jar exists so that its classpath entry is kept rather than dropped as
        // missing.
        write(new File(dir, "lib.jar"), "");
        String buildLog = java("-jar", jarOf("org.eclipse.jdt.internal.compiler.batch.Main"), "-11",
                "-cp", "lib.jar[-**/internal/*]", "-d", "out", "src/p/A.java", "src/p/B.java");

        assertThat(buildLog, containsString(" org.eclipse.jdt.internal.compiler.batch.Main.compile\n"));
        assertThat(buildLog, containsString("Removing substring: [-**/internal/*]\n"));
        String first = line(buildLog, "Running first half cov-translate with arguments: ");
        assertThat(first, containsString(" --classpath lib.jar --sourcepath lib.jar "));
        assertThat(first, endsWith(" " + a + " " + b));
        assertEquals(2, CompilerRuns.compiledClasses(idir).size());
    }

    @Test
    public void sjavacIsCapturedOnceAndKeepsItsAttachedOptions() throws Exception {
        // The value of "--state-dir=state" stays attached, because sjavac's options dialect does
        // not split "--opt=value".
        String buildLog = java("-m", "jdk.compiler/com.sun.tools.sjavac.Main", "-src", "src", "-d", "out",
                "--state-dir=state");

        assertEquals("-src src -d out --state-dir=state", line(buildLog, "Saw java compiler invocation with args: "));
        String first = line(buildLog, "Running first half cov-translate with arguments: ");
        assertThat(first, containsString(" --output-dir out "));
        // Only the directory src is named, yet both files reach the first half, found under -src.
        assertThat(first, containsString(a));
        assertThat(first, containsString(b));
        // The compile the client hands to SjavacImpl goes through SjavacServerInstrumentor: no second emit.
        assertEquals(1, buildLog.split("Running first half").length - 1);
        assertEquals(2, CompilerRuns.compiledClasses(idir).size());
    }

    @Test
    public void jackCommandLineIsRebuiltFromItsOptions() throws Exception {
        write(new File(dir, "lib.jack"), "");
        // The EDG front end runs the first half before the compile, so Jack's comes first in the log.
        env.put("COV_EMIT_EDG_JFE", "1");
        // Jack's own "--import" shows in the logged invocation as "--import-libraries", with
        // "-jack --jack-version 1.0" in front: the command line is rebuilt from Jack's parsed
        // options.
        String buildLog = java("-cp", new File(DIST, "lib/jack.jar").getPath(), "com.android.jack.Jack",
                "-cp", "lib.jack", "--import", "lib.jack", "--output-dex", "dex", "src/p/A.java", "src/p/B.java");

        assertThat(buildLog, containsString("Saw java compiler invocation with args: -jack --jack-version 1.0"
                + " -cp lib.jack --import-libraries lib.jack --output-dex dex src/p/A.java src/p/B.java\n"));
        // The first half runs with --no-compiler-outputs and uses the dex directory as its output
        // directory. Only the second half is given compiler outputs.
        assertThat(line(buildLog, "Running first half cov-translate with arguments: "), containsString(
                "--fail-stop javac --jack --import-libraries lib.jack --jack-version 1.0 --no-compiler-outputs"
                + " --output-dir dex "));
        assertThat(line(buildLog, "Running second half cov-translate with arguments: "), containsString(
                " --compiler-outputs "));
        // contains rather than equals, so the check holds whatever else is recorded.
        assertTrue(CompilerRuns.compiledClasses(idir).contains("p.A," + a));
    }

    @Test
    public void scalacIsCapturedBeforeTheCompile() throws Exception {
        String foo = write(new File(dir, "ssrc/Foo.scala"), "package s\nclass Foo { def x = 1 }\n").getPath();
        // The Scala library jar both runs the compiler and serves as the -classpath of the code
        // being compiled.
        String library = jarOf("scala.Option");
        new File(dir, "out").mkdirs();
        // DRARINEX_SITE_CC=scalac instead of javac selects Scala capture.
        env.put("DRARINEX_SITE_CC", "scalac");
        String buildLog = java("-cp", jarOf("scala.tools.nsc.Main") + File.pathSeparator + library
                + File.pathSeparator + jarOf("scala.reflect.api.Universe"), "scala.tools.nsc.Main",
                "-classpath", library, "-d", "out", "ssrc/Foo.scala");

        assertThat(buildLog, containsString(" scala.tools.nsc.Global$Run.compile\n"));
        // "-scala -scala-version 2.12.20" is not on the command line; the capture adds it ahead of
        // the user's options in the logged invocation.
        assertEquals("-scala -scala-version 2.12.20 -classpath " + library + " -d out ssrc/Foo.scala",
                line(buildLog, "Saw java compiler invocation with args: "));
        String first = line(buildLog, "Running first half cov-translate with arguments: ");
        assertThat(first, containsString("--fail-stop scala --scala --scala-version 2.12.20 --source 17 "));
        // The timestamp is 0 because this first half runs before the compile starts.
        assertThat(first, containsString(" --timestamp-before-native-run 0 "));
        // The running JVM's java.home comes after --system, and the one source comes last.
        assertThat(first, endsWith(" --classpath " + library + " --sourcepath " + library + " --system "
                + System.getProperty("java.home") + " " + foo));
        assertEquals(Arrays.asList("s.Foo," + foo), CompilerRuns.compiledClasses(idir));
    }
}

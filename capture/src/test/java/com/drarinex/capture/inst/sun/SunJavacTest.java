/*
 * Drives SunJavac in this JVM rather than in a child process. Each test builds it with a capture
 * argument string and an options dialect, passes the compiler arguments through
 * InstrumentationSandbox.callPreCompile, and usually calls postCompile afterwards. The test then
 * reads the build log that layout names in the drarinex.build_log property. firstHalf uses
 * lastIndexOf, so when one test runs several compiles against the same log, it gets the latest
 * first half. The tests cover option translation, argfiles, dropped and repeated entries, defaults
 * from the JVM, cases with no front end, forced debug information, extra sources, Scala and Jack.
 */
package com.drarinex.capture.inst.sun;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThat;

import com.drarinex.capture.inst.APIOptions;
import com.drarinex.capture.inst.SunOptions;
import com.drarinex.capture.sandbox.InstrumentationSandbox;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SunJavac's parsing of the intercepted command line into the first half's arguments, reached as
 * the rewritten compiler reaches it (InstrumentationSandbox.callPreCompile). Loaded from the
 * classes directory, SunJavac finds no front end to launch, but logs the arguments it built.
 */
public class SunJavacTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private File log;
    private String a;
    private String b;

    @Before
    public void layout() throws Exception {
        dir = tmp.getRoot().getCanonicalFile();
        log = new File(dir, "log.txt");
        // This is a system property, so it holds for the whole test JVM; each test points it at a
        // log in its own temporary folder.
        System.setProperty("drarinex.build_log", log.getPath());
        a = write("src/p/A.java", "package p; class A {}");
        b = write("src/p/B.java", "package p; class B {}");
        new File(dir, "lib").mkdirs();
    }

    /**
     * Unlike CompilerRuns.write, this returns the path as a string, ready to pass as a compiler
     * argument.
     */
    private String write(String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    /**
     * Throws if nothing has created the log yet.
     */
    private String buildLog() throws Exception {
        return new String(Files.readAllBytes(log.toPath()), "UTF-8");
    }

    /** Runs the intercepted compile (both halves, as the compile returns); returns the first half's arguments. */
    private String firstHalf(String captureArgs, APIOptions options, String... args) throws Exception {
        SunJavac sunJavac = new SunJavac(captureArgs, options);
        // null means there are no additional files. The array callPreCompile returns is the one
        // the compiler goes on to use.
        InstrumentationSandbox.callPreCompile(sunJavac, args, null);
        sunJavac.postCompile();
        String buildLog = buildLog();
        int start = buildLog.lastIndexOf("Running first half cov-translate with arguments: ");
        // Keeps the label and the rest of its line, without the newline.
        return buildLog.substring(start, buildLog.indexOf('\n', start));
    }

    @Test
    public void optionsArgfilesAndSourcesReachTheFirstHalf() throws Exception {
        // The argfile's trailing "# a comment" does not reach the sourcepath. "--release=8" is
        // split and sent on as --source 1.8, and "-encoding utf8" is sent on as --encoding UTF-8.
        write("opts.txt", "-sourcepath " + dir + "/src # a comment\n--release=8 -encoding utf8\n");
        String notes = write("notes.txt", "not a source");
        // The classpath holds one existing and one missing entry. a is given twice, and notes.txt
        // is not a Java source.
        String first = firstHalf(null, new SunOptions(), "-cp", dir + "/lib" + File.pathSeparator + dir + "/missing.jar",
                "@" + dir + "/opts.txt", "-d", dir + "/out", "-Xlint:all", a, a, notes, b);

        assertThat(first, containsString(" --fail-stop javac --source 1.8 --javac-version 17 --no-compiler-outputs"
                + " --output-dir " + dir + "/out --encoding UTF-8 "));
        // Entries that do not exist are dropped; the deferred first half gets the start time.
        assertThat(first, containsString(" --classpath " + dir + "/lib --sourcepath " + dir + "/src --system "));
        assertThat(first, containsString(" --timestamp-before-native-run "));
        // A file named twice goes once; a file that is no source goes not at all.
        assertThat(first, endsWith(" " + a + " " + b));
    }

    @Test
    public void defaultsComeFromTheRunningJvm() throws Exception {
        // Not run from javac's Main: the classpath falls back to java.class.path, the sourcepath
        // to the classpath; -source below 1.2 goes as 1.2.
        String first = firstHalf(null, new SunOptions(), "-source", "1.1", a);
        // Only the first entry is checked, because the test JVM's classpath lists every dependency
        // of the test.
        String entry = System.getProperty("java.class.path").split(File.pathSeparator)[0];
        assertThat(first, containsString(" --source 1.2 --javac-version 17 "));
        assertThat(first, containsString(" --classpath " + entry));
        assertThat(first, containsString(" --sourcepath " + entry));

        // An unparsable java.version falls back to java.runtime.version.
        String version = System.getProperty("java.version");
        // An empty java.version cannot be parsed, so the fallback applies. The finally block
        // restores it for the tests that follow.
        System.setProperty("java.version", "");
        try {
            first = firstHalf(null, new SunOptions(), a);
        } finally {
            System.setProperty("java.version", version);
        }
        // With no -source given, the parsed runtime version 17 is used for both --source and
        // --javac-version.
        assertThat(first, containsString(" --source 17 --javac-version 17 "));
    }

    @Test
    public void noSourcesOrXprintRunNoFrontEnd() throws Exception {
        String[] args = {"-d", dir + "/out", dir + "/missing.java"};
        // missing.java does not exist, so there is no source at all, and callPreCompile returns
        // the arguments unchanged.
        assertArrayEquals(args, InstrumentationSandbox.callPreCompile(new SunJavac(null, new SunOptions()), args, null));
        assertThat(buildLog(), containsString(
                "No source files appear to be associated with this compiler invocation; not running cov-translate."));

        // -Xprint stops argument processing, so even the real source a starts no first half.
        InstrumentationSandbox.callPreCompile(new SunJavac(null, new SunOptions()), new String[] {"-Xprint", a}, null);
        assertThat(buildLog(), containsString("Encountered -Xprint. Terminating argument processing."));
        assertThat(buildLog(), not(containsString("Running first half")));
    }

    @Test
    public void forcedDebugReplacesTheDebugOptions() throws Exception {
        // The capture arguments are comma-separated; here only the drarinex.force.debug=true entry
        // has an effect.
        SunJavac sunJavac = new SunJavac("x,drarinex.force.debug=true", new SunOptions());
        String[] args = InstrumentationSandbox.callPreCompile(sunJavac, new String[] {"-g:none", "-d", "out", a}, null);
        sunJavac.postCompile();
        // "-g:none" is replaced by "-g" in the same position, and every other argument stays where
        // it was.
        assertArrayEquals(new String[] {"-g", "-d", "out", a}, args);
        assertThat(buildLog(), containsString("Dropping debug option -g:none"));
    }

    @Test
    public void additionalFilesAndSourceDirectoriesAreSources() throws Exception {
        String c = write("more/q/C.java", "package q; class C {}");
        SunJavac sunJavac = new SunJavac(null, new SunOptions());
        // "-src" names a directory whose .java files become sources. The additional file c is
        // added to the logged invocation after the user's arguments.
        InstrumentationSandbox.callPreCompile(sunJavac, new String[] {"-src", dir + "/src"}, new String[] {c});
        sunJavac.postCompile();
        String buildLog = buildLog();
        String first = buildLog.substring(buildLog.indexOf("Running first half"));
        assertThat(first, containsString(a));
        assertThat(first, containsString(b));
        assertThat(first, containsString(c));
        assertThat(buildLog, containsString("Saw java compiler invocation with args: -src " + dir + "/src " + c));
    }

    @Test
    public void scalaOptionsAreForwardedAndItsFirstHalfRunsBeforeTheCompile() throws Exception {
        String foo = write("s/Foo.scala", "package s\nclass Foo");
        SunJavac sunJavac = new SunJavac(null, new SunOptions());
        // Each Scala option becomes a double-dash option in the first half, and a value attached
        // with ':' becomes a separate argument: "-Xmacro-settings:a,b" gives "--Xmacro-settings
        // a,b".
        InstrumentationSandbox.callPreCompile(sunJavac, new String[] {"-scala", "-scala-version", "2.12.20",
            "-Xexperimental", "-Xfuture", "-Yoverride-objects", "-Yoverride-vars", "-Ypartial-unification",
            "-Xmacro-settings:a,b", "-Xplugin:p.jar", "-Xplugin-disable:q", "-Xpluginsdir", "plugins",
            "-language:higherKinds", "-Xscript", "Main", "-Xsource:2.11", "-cp", dir + "/lib", foo}, null);
        // No postCompile here: a Scala compile runs its first half in preCompile.
        assertThat(buildLog(), containsString("Running first half cov-translate with arguments: --fail-stop scala"
                + " --scala --scala-version 2.12.20 --Xexperimental --Xfuture --Yoverride-objects --Yoverride-vars"
                + " --Ypartial-unification --Xmacro-settings a,b --Xplugin p.jar --Xplugin-disable q"
                + " --Xpluginsdir plugins --language higherKinds --Xscript Main --Xsource 2.11 --source 17 "));
        // The timestamp is 0 because this first half ran before any compile.
        assertThat(buildLog(), containsString(" --timestamp-before-native-run 0 "));
    }

    @Test
    public void jackCompilationsGetJackOptionsAndNoJavaVersions() throws Exception {
        // Jack options keep --fail-stop javac but add no --source or --javac-version. The dex
        // directory becomes the output directory, and the lone -cp also serves as the sourcepath.
        String first = firstHalf(null, new SunOptions(), "-jack", "--jack-version", "1.0", "-cp", dir + "/lib",
                "--import-libraries", dir + "/lib", "--output-dex", dir + "/dex", a);
        assertThat(first, containsString(" --fail-stop javac --jack --import-libraries " + dir + "/lib"
                + " --jack-version 1.0 --no-compiler-outputs --output-dir " + dir + "/dex "));
        assertThat(first, endsWith(" --classpath " + dir + "/lib --sourcepath " + dir + "/lib " + a));
    }
}

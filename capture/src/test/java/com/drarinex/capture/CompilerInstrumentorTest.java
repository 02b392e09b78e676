/*
 * Tests three paths: reading entry points from a properties resource, the cases where
 * CompilerInstrumentor returns its input array untouched, and a full rewrite of FakeCompiler that
 * is then defined in a child loader and invoked. Before each test, the build log is pointed at a
 * fresh temporary file, which the tests read back to check what was logged.
 */
package com.drarinex.capture;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.drarinex.capture.agent.CaptureAgent;
import com.drarinex.util.Log;
import com.drarinex.util.LogImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The compiler entry points the agent reads (CaptureUtils) and how CompilerInstrumentor rewrites
 * them; in the classes directory SunJavac comes from the parent loader and finds no front end.
 */
public class CompilerInstrumentorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File log;
    private Log buildLog;

    /** What the test rewrites: an instance method whose command line is not its first argument. */
    public static class FakeCompiler {
        /**
         * Holds the command line the method finally received, that is, what the pre-compile hook
         * stored back into the argument slot.
         */
        public String[] seen;

        /**
         * This is an instance method, so slot 0 is this and the long takes slots 1 and 2, which
         * puts String[] in slot 3. The slot scan in instrumentPreCompile has to skip the long's
         * two slots to find it.
         */
        public boolean compile(long level, String[] args) {
            seen = args;
            return level > 0;
        }
    }

    @Before
    public void buildLog() throws Exception {
        log = tmp.newFile("log.txt");
        // The tests later read this file to check the messages from the rewrite and from SunJavac.
        System.setProperty("drarinex.build_log", log.getPath());
        buildLog = new LogImpl();
    }

    /**
     * The instrumentor works on the class file exactly as compiled, read from the classpath.
     */
    private static byte[] bytes(Class<?> c) throws Exception {
        return Files.readAllBytes(new File(c.getResource("/" + c.getName().replace('.', '/') + ".class").toURI())
                .toPath());
    }

    @Test
    public void entriesAreReadInKeyOrder() {
        // capture-test.properties is a test resource, and its two entries come back sorted by key.
        CompilerInfo[] infos = CaptureUtils.getInstrumentationClasses("capture-test.properties");
        assertEquals(2, infos.length);
        assertEquals("pkg.Compiler", infos[0].getClassName());
        assertEquals("compile", infos[0].getMethodName());
        assertEquals("([Ljava/lang/String;)I", infos[0].getDescriptor());
        assertEquals("pkg.Options", infos[0].getOptionsClassName());
        assertEquals("pkg.Instrumentor", infos[0].getInstrumentorClassName());
        assertEquals("pkg.OtherInstrumentor", infos[1].getInstrumentorClassName());

        // A missing resource gives an empty array. An entry without five fields throws, and the
        // message names its key.
        assertEquals(0, CaptureUtils.getInstrumentationClasses("no-such.properties").length);
        try {
            CaptureUtils.getInstrumentationClasses("capture-bad.properties");
            fail();
        } catch (IllegalArgumentException e) {
            assertThat(e.getMessage(), containsString("'javac'"));
        }
    }

    @Test
    public void classesLeftAloneComeBackAsTheyWere() throws Exception {
        byte[] original = bytes(FakeCompiler.class);
        String name = FakeCompiler.class.getName();
        // assertSame checks identity: the early returns hand back the input array itself, not a
        // copy.
        assertSame(original, CompilerInstrumentor.instrumentCompiler(original,
                Collections.<CompilerInfo>emptyList(), null, buildLog));
        assertSame(original, CompilerInstrumentor.instrumentCompiler(original, Arrays.asList(
                new CompilerInfo("other.Main", "compile", "([Ljava/lang/String;)Z", "x", "y")), null, buildLog));

        // One that cannot be rewritten runs uninstrumented.
        List<CompilerInfo> broken = Arrays.asList(new CompilerInfo(name, "compile", "(J[Ljava/lang/String;)Z",
                "com.drarinex.capture.inst.SunOptions", "no.such.Instrumentor"));
        // The name and descriptor match, so a rewrite is attempted. Loading no.such.Instrumentor
        // fails, and the method logs and returns the original array.
        assertSame(original, CompilerInstrumentor.instrumentCompiler(original, broken, null, buildLog));
        assertThat(new String(Files.readAllBytes(log.toPath()), "UTF-8"),
                containsString("Failed to instrument a compiler class; it runs uninstrumented."));

        // The agent leaves a class of the bootstrap loader (null) alone too.
        assertSame(original, new CaptureAgent().transform(null, "java/lang/Foo", null, null, original));
    }

    @Test
    public void theRewrittenMethodHandsItsCommandLineToSunJavac() throws Exception {
        final String name = FakeCompiler.class.getName();
        List<CompilerInfo> infos = Arrays.asList(new CompilerInfo(name, "compile", "(J[Ljava/lang/String;)Z",
                "com.drarinex.capture.inst.SunOptions", "com.drarinex.capture.APIInstrumentor"));
        // The agent's arguments (rewritten into the method) force debug information, so the
        // compiler sees SunJavac's -g.
        CaptureUtils.setCaptureOptions("drarinex.force.debug=true");
        // The options string is emitted into the method as a constant at rewrite time, so clearing
        // it afterwards does not change what the rewritten method passes on.
        final byte[] rewritten = CompilerInstrumentor.instrumentCompiler(bytes(FakeCompiler.class), infos,
                getClass().getClassLoader(), buildLog);
        CaptureUtils.setCaptureOptions(null);
        // Only FakeCompiler is defined from the rewritten bytes. Every other class, including
        // InstrumentationSandbox, comes from the parent loader.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                return n.equals(name) ? defineClass(n, rewritten, 0, rewritten.length) : super.loadClass(n, resolve);
            }
        };
        Class<?> compiler = loader.loadClass(name);
        Object instance = compiler.newInstance();
        String source = tmp.newFile("A.java").getPath();

        // A level of 1 gives true, so the method's own return value survives the post-compile
        // hook.
        assertEquals(Boolean.TRUE, compiler.getMethod("compile", long.class, String[].class)
                .invoke(instance, 1L, new String[] {"-g:none", source}));
        // With debug forced, -g:none is dropped and a single leading -g is added.
        assertArrayEquals(new String[] {"-g", source}, (String[]) compiler.getField("seen").get(instance));
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The call stack is logged from the frame after callPreCompile, which is the rewritten
        // compile method.
        assertThat(text, containsString("Java compiler call stack:\n " + name + ".compile\n"));
        assertThat(text, containsString("Saw java compiler invocation with args: -g:none " + source + "\n"));
    }
}

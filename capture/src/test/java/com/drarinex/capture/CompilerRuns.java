package com.drarinex.capture;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * What the compiler-capture ITs share: the built dist/ layout, and running a compiler in a child
 * process as a user runs it.
 */
public class CompilerRuns {
    static final File DIST = new File(System.getProperty("dist.dir", "../dist")).getAbsoluteFile();
    static final String AGENT = new File(DIST, "lib/drarinex-capture.jar").getPath();
    static final String JAVA_BIN = new File(System.getProperty("java.home"), "bin").getPath();

    public static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /**
     * Runs cmd as start does; asserts its exit code and returns its output.
     */
    static String run(File dir, Map<String, String> env, int exitCode, String... cmd) throws Exception {
        Process p = start(dir, env, cmd);
        String output = output(p);
        assertEquals(output, exitCode, p.waitFor());
        return output;
    }

    /**
     * Starts cmd in dir with env added, the capture variables of the calling environment removed.
     */
    public static Process start(File dir, Map<String, String> env, String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        pb.environment().keySet().removeIf(k -> k.startsWith("DRARINEX_") || k.endsWith("JAVA_OPTIONS")
                || k.equals("JAVA_TOOL_OPTIONS") || k.equals("COV_EMIT_EDG_JFE") || k.equals("CLASSPATH"));
        pb.environment().putAll(env);
        return pb.start();
    }

    /** All that p writes, once it ends. */
    public static String output(Process p) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        p.waitFor();
        return out.toString("UTF-8");
    }

    /** The line of the build log that starts with prefix, without it. */
    static String line(String log, String prefix) {
        for (String line : log.split("\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        throw new AssertionError("no line '" + prefix + "' in the build log:\n" + log);
    }

    /** What the cov-emit-java stand-in recorded as compiled in idir, one "Class,source" a line. */
    static List<String> compiledClasses(File idir) throws Exception {
        String out = run(idir.getParentFile(), new java.util.HashMap<String, String>(), 0,
                new File(DIST, "bin/cov-manage-emit").getPath(), "--java", "--dir", idir.getPath(),
                "list-compiled-classes");
        List<String> classes = new ArrayList<String>(Arrays.asList(out.trim().split("\n")));
        java.util.Collections.sort(classes);
        return classes;
    }
}

/*
 * Stand-in for the maker's native tool cov-emit-java (launcher: stubs/bin/cov-emit-java), written
 * from the way SunJavac runs it. It parses no Java: it keeps the command-line contract and records
 * what a capture needs in the emit database (see EmitDb).
 *   First half, --invocid-file F: allocates the next invocation id of the --dir intermediate
 *   directory, records the invocation's sources, output dir and classpath, writes the id on line 1
 *   of F; with --scala it then runs the project's Scala front end (ParserMain) on the sources.
 *   Second half, --invocid N --compiler-outputs F1:F2..: records each class file (or Jack stand-in
 *   .dex file) with the source file it came from.
 *   --failure-exit-code N: the rerun after a failed first half; records nothing and exits N.
 */
package com.drarinex.stubs;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public final class CovEmitJava {
    /** Options that take a value. */
    static final Set<String> VALUED = new HashSet<>(Arrays.asList("--dir", "--invocid-file", "--invocid",
            "--compiler-outputs", "--output-dir", "--classpath", "--sourcepath", "--bootclasspath", "--system",
            "--failure-exit-code", "--scala-version", "--Xmacro-settings", "--Xplugin", "--Xplugin-disable",
            "--Xpluginsdir", "--language", "--Xscript", "--Xsource", "--import-libraries", "--jack-version",
            "--source", "--javac-version", "--annotation-processing-dir", "--encoding",
            "--timestamp-before-native-run", "--lombok-jar", "--add-modules", "--limit-modules", "--module",
            "--module-path", "--module-source-path", "--upgrade-module-path", "--add-exports", "--add-reads",
            "--patch-module"));
    /** Options without a value. */
    static final Set<String> FLAGS = new HashSet<>(Arrays.asList("--scala", "--Xexperimental", "--Xfuture",
            "--Yoverride-objects", "--Yoverride-vars", "--Ypartial-unification", "--jack", "--no-compiler-outputs",
            "--unsupported-encoding-warning", "--enable-decomp", "--disable-decomp", "--enable-decomp-bodies",
            "--disable-decomp-bodies", "--fail-on-recoverable-error", "--issue-recoverable-error",
            "--skip-to-watchdog-recovery", "--skip-emit-bootclasspath", "--tolerate-missing-jars", "--no-source"));
    /** Scala options handed on to the Scala front end, under the front end's names. */
    static final String[][] SCALA_OPTS = {{"--scala-version", "--scala_version"}, {"--Xexperimental", null},
            {"--Xfuture", null}, {"--Yoverride-objects", null}, {"--Yoverride-vars", null},
            {"--Ypartial-unification", null}, {"--Xmacro-settings", null}, {"--Xplugin", null},
            {"--Xplugin-disable", null}, {"--Xpluginsdir", null}, {"--language", null}, {"--Xscript", null},
            {"--Xsource", null}};

    final Map<String, List<String>> opts = new HashMap<>();
    final List<String> sources = new ArrayList<>();

    public static void main(String[] args) {
        System.exit(run(args));
    }

    static int run(String[] args) {
        try {
            CovEmitJava c = new CovEmitJava();
            String bad = c.parse(expand(args));
            if (bad != null) return fail(2, bad);
            return c.execute();
        } catch (Exception e) {
            return fail(1, e.toString());
        }
    }

    static int fail(int code, String msg) {
        System.out.println("cov-emit-java: error: " + msg);
        return code;
    }

    /** Replaces each @utf8@FILE argument by the lines of FILE, one argument a line. */
    static List<String> expand(String[] args) throws IOException {
        List<String> out = new ArrayList<>();
        for (String a : args) {
            if (a.startsWith("@utf8@")) out.addAll(Files.readAllLines(Paths.get(a.substring(6)), StandardCharsets.UTF_8));
            else out.add(a);
        }
        return out;
    }

    /** Returns an error message, or null. */
    String parse(List<String> args) {
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            if (VALUED.contains(a)) {
                if (++i == args.size()) return "missing value after " + a;
                opts.computeIfAbsent(a, k -> new ArrayList<>()).add(args.get(i));
            } else if (FLAGS.contains(a)) {
                opts.computeIfAbsent(a, k -> new ArrayList<>());
            } else if (a.startsWith("--")) {
                return "unknown option " + a;
            } else if (!a.isEmpty()) {
                sources.add(a);
            }
        }
        return null;
    }

    String opt(String name) {
        List<String> v = opts.get(name);
        return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
    }

    int execute() throws Exception {
        String dir = opt("--dir");
        if (dir == null) return fail(2, "no --dir (intermediate directory) given");
        File idir = new File(dir).getAbsoluteFile();
        if (opt("--failure-exit-code") != null) {
            int code = Integer.parseInt(opt("--failure-exit-code"));
            System.out.println("cov-emit-java: the first half failed with exit code " + code + "; nothing recorded");
            return code;
        }
        if (opt("--invocid") != null) return secondHalf(idir, Integer.parseInt(opt("--invocid")));
        if (opt("--invocid-file") != null) return firstHalf(idir);
        return fail(2, "neither --invocid-file (first half) nor --invocid (second half) given");
    }

    int firstHalf(File idir) throws Exception {
        String kind = opts.containsKey("--scala") ? "scala" : opts.containsKey("--jack") ? "jack" : "java";
        String out = opt("--output-dir") == null ? "" : new File(opt("--output-dir")).getAbsolutePath();
        String cp = opt("--classpath") == null ? "" : opt("--classpath");
        int id;
        try (EmitDb db = new EmitDb(idir)) {
            id = db.nextId();
            List<String[]> recs = new ArrayList<>();
            recs.add(new String[] {"I", "" + id, out, cp, kind});
            for (String s : sources) recs.add(new String[] {"S", "" + id, new File(s).getAbsolutePath()});
            db.append(recs);
        }
        Files.write(Paths.get(opt("--invocid-file")), (id + "\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("cov-emit-java: invocation " + id + " (" + kind + "): " + sources.size()
                + " source files recorded in " + new File(idir, EmitDb.NAME));
        for (String s : sources) if (!new File(s).isFile()) System.out.println("cov-emit-java: warning: no such file " + s);
        return kind.equals("scala") ? runScalaFrontEnd(idir, id) : 0;
    }

    /** Hands the Scala sources to com.drarinex.capture.scala.ParserMain, from <lib>/scala beside this jar. */
    int runScalaFrontEnd(File idir, int id) throws Exception {
        File lib = new File(CovEmitJava.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        File scalaLib = new File(lib, "scala");
        if (!scalaLib.isDirectory()) {
            System.out.println("cov-emit-java: the Scala front end is not installed (" + scalaLib
                    + " is missing); the Scala sources are recorded but not emitted");
            return 0;
        }
        List<String> fe = new ArrayList<>(Arrays.asList("--dir", idir.getPath(), "--invoc_id", "" + id));
        for (String path : new String[] {"--classpath", "--sourcepath", "--bootclasspath"})
            if (opt(path) != null && !opt(path).isEmpty()) fe.addAll(Arrays.asList(path, opt(path)));
        if (opt("--output-dir") != null) fe.addAll(Arrays.asList("--output_dir", opt("--output-dir")));
        for (String[] so : SCALA_OPTS) {
            List<String> vals = opts.get(so[0]);
            if (vals == null) continue;
            String name = so[1] == null ? so[0] : so[1];
            if (VALUED.contains(so[0])) for (String v : vals) { fe.add(name); fe.add(v); }
            else fe.add(name);
        }
        for (String s : sources) fe.add(new File(s).getAbsolutePath());
        File resp = File.createTempFile("scala-fe", "-args.txt", idir);
        try {
            Files.write(resp.toPath(), fe, StandardCharsets.UTF_8);
            String javaHome = System.getProperty("java.home");
            ProcessBuilder pb = new ProcessBuilder(new File(javaHome, "bin/java").getPath(),
                    "-Djava.library.path=" + new File(lib, "native"), "-cp", scalaLib + File.separator + "*",
                    "com.drarinex.capture.scala.ParserMain", "-drarinex_resp_file", resp.getPath());
            pb.environment().remove("JAVA_TOOL_OPTIONS");
            pb.redirectErrorStream(true);
            System.out.println("cov-emit-java: running the Scala front end: " + String.join(" ", pb.command())
                    + " (arguments: " + String.join(" ", fe) + ")");
            Process p = pb.start();
            copy(p.getInputStream(), System.out);
            int rc = p.waitFor();
            System.out.println("cov-emit-java: the Scala front end exited with code " + rc);
            return rc;
        } finally {
            resp.delete();
        }
    }

    static void copy(InputStream in, PrintStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        out.flush();
    }

    int secondHalf(File idir, int id) throws Exception {
        String outputs = opt("--compiler-outputs");
        if (outputs == null) return fail(2, "no --compiler-outputs given");
        Path outDir = opt("--output-dir") == null ? null : Paths.get(opt("--output-dir")).toAbsolutePath().normalize();
        try (EmitDb db = new EmitDb(idir)) {
            List<String> srcs = db.sources(id);
            if (srcs == null) return fail(1, "no invocation " + id + " in " + db.file);
            List<String[]> recs = new ArrayList<>();
            for (String o : outputs.split(File.pathSeparator)) {
                if (o.isEmpty()) continue;
                Path p = Paths.get(o).toAbsolutePath().normalize();
                String[] info = ClassFile.read(p);
                String name = null;
                if (outDir != null && p.startsWith(outDir)) {
                    String rel = outDir.relativize(p).toString();
                    name = rel.substring(0, rel.lastIndexOf('.')).replace(File.separatorChar, '.');
                } else if (info != null) {
                    name = info[0].replace('/', '.');
                }
                if (name == null) {
                    System.out.println("cov-emit-java: warning: cannot tell the class of " + p + "; skipped");
                    continue;
                }
                if (name.endsWith("module-info") || name.endsWith("package-info")) continue;
                recs.add(new String[] {"C", "" + id, name, matchSource(name, info == null ? null : info[1], srcs)});
            }
            db.append(recs);
            System.out.println("cov-emit-java: invocation " + id + ": " + recs.size() + " compiled classes recorded in " + db.file);
        }
        return 0;
    }

    /**
     * The source a class came from: among the invocation's sources, those named by the class
     * file's SourceFile attribute (else named like its outermost class), preferring the one that
     * sits in the directory of the class's package. "" when none fits.
     */
    static String matchSource(String className, String sourceFile, List<String> srcs) {
        int dot = className.lastIndexOf('.');
        String pkgDir = dot < 0 ? "" : className.substring(0, dot).replace('.', File.separatorChar);
        String outer = className.substring(dot + 1);
        if (outer.indexOf('$') > 0) outer = outer.substring(0, outer.indexOf('$'));
        String best = "";
        for (String s : srcs) {
            File f = new File(s);
            String fn = f.getName();
            boolean fits = sourceFile != null ? fn.equals(sourceFile)
                    : fn.lastIndexOf('.') > 0 && fn.substring(0, fn.lastIndexOf('.')).equals(outer);
            if (!fits) continue;
            String parent = f.getParent() == null ? "" : f.getParent();
            if (pkgDir.isEmpty() || parent.endsWith(File.separator + pkgDir)) return s;
            if (best.isEmpty()) best = s;
        }
        return best;
    }
}

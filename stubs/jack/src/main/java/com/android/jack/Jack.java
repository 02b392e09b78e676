/*
 * Stand-in for Jack, Android's retired compiler (on no registry here), with what the capture uses:
 * getVersion() and the entry point run(Class, Options, RunnableHooks), whose Options argument
 * JackInstrumentation reads. run compiles the sources with the JDK's compiler (javax.tools) and
 * writes one .dex file per class to the output directory, at the class's path (p/A.class gives
 * <out>/p/A.dex). These files are not Dalvik bytecode: each holds the class file's bytes.
 * Usage: java -cp jack.jar com.android.jack.Jack [-cp path] [--import lib]... --output-dex dir src...
 */
package com.android.jack;

import com.android.sched.util.RunnableHooks;
import com.android.sched.util.Version;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class Jack {
    private static final Version VERSION = new Version(1, 0);

    public static Version getVersion() {
        return VERSION;
    }

    public static void main(String[] args) {
        RunnableHooks hooks = new RunnableHooks();
        int rc = 0;
        try {
            run(Jack.class, Options.parse(args), hooks);
        } catch (Exception e) {
            System.err.println("jack: error: " + e.getMessage());
            rc = 1;
        } finally {
            hooks.runHooks();
        }
        if (rc != 0) {
            System.exit(rc);
        }
    }

    public static void run(Class<?> caller, Options options, RunnableHooks hooks) throws IOException {
        final Path classes = Files.createTempDirectory("jack-classes");
        hooks.addHook(new Runnable() {
            public void run() {
                delete(classes.toFile());
            }
        });
        StringBuilder cp = new StringBuilder(options.classpath);
        for (File lib : options.importedLibraries) {
            cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(lib.getPath());
        }
        List<String> javacArgs = new ArrayList<String>();
        javacArgs.add("-d");
        javacArgs.add(classes.toString());
        javacArgs.add("-cp");
        javacArgs.add(cp.toString());
        // A compile task, not javac's command line, which the capture would record a second time.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager fm = javac == null ? null : javac.getStandardFileManager(null, null, null);
        if (fm == null || !javac.getTask(null, fm, null, javacArgs, null,
                fm.getJavaFileObjectsFromFiles(options.inputSources)).call()) {
            throw new IOException("compilation failed");
        }
        final Path out = options.out.toPath();
        Files.walkFileTree(classes, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) throws IOException {
                String rel = classes.relativize(f).toString();
                if (rel.endsWith(".class")) {
                    Path dex = out.resolve(rel.substring(0, rel.length() - 6) + ".dex");
                    Files.createDirectories(dex.getParent());
                    Files.copy(f, dex, StandardCopyOption.REPLACE_EXISTING);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}

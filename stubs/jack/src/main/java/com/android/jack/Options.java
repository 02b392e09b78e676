/*
 * Stand-in for Jack's Options (Android's retired Jack compiler is on no registry here), with the
 * fields the capture's JackInstrumentation reads by reflection, filled from the command line:
 *   -cp | --classpath <path>   classpath          (String, "" when absent)
 *   --import <library>         importedLibraries  (List<File>, repeatable)
 *   --output-dex <dir>         out                (File, the directory the .dex files go to)
 *   <file.java | dir>...       inputSources       (List<File>; a directory adds its .java files)
 */
package com.android.jack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Options {
    String classpath = "";
    List<File> importedLibraries = new ArrayList<File>();
    File out;
    List<File> inputSources = new ArrayList<File>();

    public static Options parse(String[] args) {
        Options o = new Options();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            boolean valued = a.equals("-cp") || a.equals("--classpath") || a.equals("--import") || a.equals("--output-dex");
            if (valued && i + 1 == args.length) {
                throw new IllegalArgumentException("missing value after " + a);
            }
            if (a.equals("-cp") || a.equals("--classpath")) {
                o.classpath = args[++i];
            } else if (a.equals("--import")) {
                o.importedLibraries.add(new File(args[++i]));
            } else if (a.equals("--output-dex")) {
                o.out = new File(args[++i]);
            } else if (a.startsWith("-")) {
                throw new IllegalArgumentException("unknown option " + a);
            } else {
                addSources(new File(a), o.inputSources);
            }
        }
        if (o.out == null) {
            throw new IllegalArgumentException("no --output-dex directory given");
        }
        return o;
    }

    private static void addSources(File f, List<File> to) {
        File[] children = f.listFiles();
        if (children == null) {
            to.add(f);
            return;
        }
        for (File c : children) {
            if (c.isDirectory() || c.getName().endsWith(".java")) {
                addSources(c, to);
            }
        }
    }
}

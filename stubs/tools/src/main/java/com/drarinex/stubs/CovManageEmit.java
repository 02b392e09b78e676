/*
 * Stand-in for the maker's native tool cov-manage-emit (launcher: stubs/bin/cov-manage-emit), with
 * the one command the project runs: cov-manage-emit --java --dir <idir> list-compiled-classes.
 * It prints "dotted.ClassName,sourcePath" for each class that the cov-emit-java stand-in recorded
 * in <idir>/emit-db-java (a class compiled again is listed once, with its latest source).
 */
package com.drarinex.stubs;

import java.io.*;
import java.util.*;

public final class CovManageEmit {
    public static void main(String[] args) throws IOException {
        String dir = null, command = null;
        boolean java = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--java")) java = true;
            else if (args[i].equals("--dir") && i + 1 < args.length) dir = args[++i];
            else if (command == null && !args[i].startsWith("-")) command = args[i];
            else usage("unexpected argument " + args[i]);
        }
        if (!java || dir == null || !"list-compiled-classes".equals(command)) usage("missing --java, --dir or the command");
        File idir = new File(dir);
        if (!idir.isDirectory()) usage("no intermediate directory " + idir);
        Map<String, String> classes = new LinkedHashMap<>();
        try (EmitDb db = new EmitDb(idir)) {
            for (String[] r : db.read()) {
                if (!r[0].equals("C")) continue;
                classes.remove(r[2]);
                classes.put(r[2], r[3]);
            }
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), false, "UTF-8");
        for (Map.Entry<String, String> e : classes.entrySet())
            out.println(e.getValue().isEmpty() ? e.getKey() : e.getKey() + "," + e.getValue());
        out.flush();
    }

    static void usage(String msg) {
        System.err.println("cov-manage-emit: " + msg + "\nusage: cov-manage-emit --java --dir <idir> list-compiled-classes");
        System.exit(2);
    }
}

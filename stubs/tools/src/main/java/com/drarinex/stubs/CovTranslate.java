/*
 * Stand-in for the maker's native tool cov-translate (launcher: stubs/bin/cov-translate), written
 * from the way SunJavac runs it: cov-translate --fail-stop <compiler> --drarinex_resp_file=<file>.
 * It hands the compile to the cov-emit-java stand-in with the arguments from the file (one a
 * line), adding --dir from DRARINEX_IDIR, and exits with cov-emit-java's exit code.
 */
package com.drarinex.stubs;

import java.util.*;

public final class CovTranslate {
    public static void main(String[] args) {
        String compiler = null, resp = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--fail-stop")) continue;
            if (a.startsWith("--drarinex_resp_file=")) resp = a.substring("--drarinex_resp_file=".length());
            else if (a.startsWith("-")) exit(2, "unknown option " + a);
            else if (compiler == null) compiler = a;
            else exit(2, "unexpected argument " + a);
        }
        if (compiler == null || resp == null)
            exit(2, "usage: cov-translate --fail-stop <compiler> --drarinex_resp_file=<file>");
        String idir = System.getenv("DRARINEX_IDIR");
        if (idir == null || idir.isEmpty()) exit(2, "DRARINEX_IDIR (the intermediate directory) is not set");
        System.out.println("cov-translate: " + compiler + " compile handed to cov-emit-java --dir " + idir + " @utf8@" + resp);
        System.exit(CovEmitJava.run(new String[] {"--dir", idir, "@utf8@" + resp}));
    }

    static void exit(int code, String msg) {
        System.out.println("cov-translate: error: " + msg);
        System.exit(code);
    }
}

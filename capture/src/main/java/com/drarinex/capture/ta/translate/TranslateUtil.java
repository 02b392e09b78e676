package com.drarinex.capture.ta.translate;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

/**
 * The scan for coverage data files shared by the translators.
 */
public class TranslateUtil {

    /**
     * Scans the subdirectories of scanDir, at any depth, for files named prefix*suffix. Each
     * non-empty set of such files in a directory is added to fileSets. Files lying directly in
     * scanDir are not collected (the scan of CoberturaTranslate.scanConvert).
     */
    public static void scanForFiles(File scanDir, String prefix, String suffix, List<File[]> fileSets) {
        scanForFiles(scanDir, prefix, suffix, fileSets, false);
    }

    /**
     * As above; with includeScanDir, the files lying directly in scanDir are collected too.
     */
    public static void scanForFiles(File scanDir, final String prefix, final String suffix,
                                    List<File[]> fileSets, boolean includeScanDir) {
        File[] files = scanDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                File f = new File(dir, name);
                return f.isFile() &&
                       name.startsWith(prefix) &&
                       name.endsWith(suffix);
            }
        });
        // listFiles returns null on an I/O error or when scanDir is not a directory. Such a
        // directory is reported and is neither collected nor descended into.
        if (files == null) {
            if (includeScanDir) {
                System.err.println("[ERROR] Unknown error occurred when scanning " +
                    scanDir + " for files. Skipping conversion of any files it might contain.");
            }
            return;
        }
        if (includeScanDir && files.length > 0) {
            fileSets.add(files);
        }
        File[] subDirs = scanDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                File f = new File(dir, name);
                return f.isDirectory();
            }
        });
        if (subDirs != null) {
            for (File subDir : subDirs) {
                scanForFiles(subDir, prefix, suffix, fileSets, true);
            }
        }
    }
}

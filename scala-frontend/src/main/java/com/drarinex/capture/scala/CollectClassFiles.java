/*
 * Gathers two sets of class file paths during compilation: class files that compiled symbols were
 * loaded from, and class files expected in the output directory. After collection, record() writes
 * each non-empty set into a fixed-named file in the temporary directory, one path per line.
 */
package com.drarinex.capture.scala;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import scala.reflect.internal.Symbols;

/**
 * Collect and save the names of the input and output class files
 */
final class CollectClassFiles {
    private String outputDir;
    private String tmpDir;
    private Set<String> inputClassFiles;
    private Set<String> outputClassFiles;

    public CollectClassFiles(EmitConfiguration config) {
        if (config.outputDir == null || config.outputDir.isEmpty()) {
            // With no output directory, paths are built relative to the current directory, as "./"
            // + '/' + "a/b/C.class".
            this.outputDir = "./";
        } else {
            this.outputDir = config.outputDir;
        }
        this.tmpDir = config.tmpDir;
        inputClassFiles = new HashSet<>();
        outputClassFiles = new HashSet<>();
    }

    private void addClassOutput(String className) {
        // A fully qualified name such as a.b.C becomes a/b/C.class under outputDir, giving
        // out/a/b/C.class when outputDir is out.
        String classFileName = className.replace('.', '/') + ".class";
        outputClassFiles.add(outputDir + '/' + classFileName);
    }

    public void addClassOutput(Symbols.Symbol s) {
        addClassOutput(s.fullName());
    }

    public void addClassInput(Symbols.Symbol s) {
        String assocFile = s.associatedFile().toString();
        // Symbols read from source files are skipped; only symbols backed by a .class file count
        // as inputs.
        if (assocFile.endsWith(".class")) {
            inputClassFiles.add(s.associatedFile().toString());
        }
    }

    private void record(Collection<String> filePaths, String fileName)
            throws FileNotFoundException, UnsupportedEncodingException {

        if (filePaths.isEmpty()) {
            // nothing to record
            return;
        }

        // if the tmp dir does not exist, skip reporting class file filePaths
        if (!(new File(tmpDir).exists())) {
            return;
        }

        String outputFilename = tmpDir + "/" + fileName;
        // The file is overwritten rather than appended and is written as UTF-8, one path per line;
        // try-with-resources closes it even when a write fails.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
                new FileOutputStream(outputFilename, false)), "UTF-8"), true)) {
            for (String filePath : filePaths) {
                File entry = new File(filePath);
                writer.println(entry.getPath());
            }
        }
    }

    public void record() throws FileNotFoundException, UnsupportedEncodingException {
        record(inputClassFiles, "class_file_names_to_emit.txt");
        record(outputClassFiles, "output_file_names.txt");
    }
}

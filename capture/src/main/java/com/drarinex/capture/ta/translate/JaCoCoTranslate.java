/*
 * Converts JaCoCo execution data files into gcov-style text files that map each source line to a
 * hit marker. In "-i" mode main converts one file; in "--scan" mode it collects sets of files
 * under a directory. For each call, convertTests first extracts and deletes the drarinex_ac*.jar
 * archives in the bytecode directory. It then merges each set's files into one ExecutionDataStore
 * and analyzes every class in the bytecode directory against it, writing one temporary
 * coverage_*.gcov file next to the set's first file. The static taConfig and taLog are set only by
 * main and must exist before any other method runs, and the CRC cache is shared by every set in a
 * run.
 */
package com.drarinex.capture.ta.translate;

import com.drarinex.capture.asm5.ClassReader;
import com.drarinex.capture.asm5.ClassVisitor;
import com.drarinex.capture.jacoco.analysis.Analyzer;
import com.drarinex.capture.jacoco.analysis.CoverageBuilder;
import com.drarinex.capture.jacoco.analysis.IClassCoverage;
import com.drarinex.capture.jacoco.analysis.ICounter;
import com.drarinex.capture.jacoco.analysis.ICoverageVisitor;
import com.drarinex.capture.jacoco.analysis.ILine;
import com.drarinex.capture.jacoco.analysis.ISourceNode;
import com.drarinex.capture.jacoco.data.ExecutionData;
import com.drarinex.capture.jacoco.data.ExecutionDataReader;
import com.drarinex.capture.jacoco.data.ExecutionDataStore;
import com.drarinex.capture.jacoco.data.IExecutionDataVisitor;
import com.drarinex.capture.jacoco.data.SessionInfoStore;
import com.drarinex.capture.jacoco.internal.analysis.ClassAnalyzer;
import com.drarinex.capture.jacoco.internal.analysis.StringPool;
import com.drarinex.capture.jacoco.internal.data.CRC64;
import com.drarinex.capture.jacoco.internal.flow.ClassProbesAdapter;
import com.drarinex.capture.ta.rt.TAClassList;
import com.drarinex.capture.ta.rt.TAConfig;
import com.drarinex.capture.ta.rt.TAConfigImpl;
import com.drarinex.capture.ta.rt.TALogImpl;
import com.drarinex.util.Log;
import com.drarinex.util.TextTicker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class JaCoCoTranslate {

    private static TAConfig taConfig;
    private static Log taLog;
    
    /**
     * args[0] selects the mode and args[1] names the exec file or the scan directory; a missing
     * argument throws inside the try, so it is logged like any other failure and the process exits
     * with status 1, while success returns without calling exit.
     */
    public static void main(String[] args) {
        taConfig = new TAConfigImpl();
        taLog = new TALogImpl(taConfig);
        // One cache lives for the whole run, so a class analyzed for several test sets has its
        // checksum computed only on the first lookup of its name.
        Map<String, Long> crcCache = new HashMap<String, Long>();
        
        try {
            if (args[0].equals("-i")) {
                File jacocoExecFile = new File(args[1]);
                convert(jacocoExecFile, crcCache);
            } else if (args[0].equals("--scan")) {
                File scanDir = new File(args[1]);

                List<File[]> testFileSets = new ArrayList<File[]>();

                System.out.println("[STATUS] Scanning for JaCoCo test data files.");
                
                // Each File[] added to testFileSets becomes one unit for convertTests: all files
                // in it are merged and produce a single output file.
                TranslateUtil.scanForFiles(scanDir, "test", ".exec", testFileSets);
                convertTests(testFileSets, crcCache);
            } else {
                throw new RuntimeException("Unsupported invocation mode");
            }
        } catch(Throwable t) {
            taLog.log(t);
            System.exit(1);
        }
    }

    /**
     * The file is wrapped as a one-element set, so its output goes to the file's own parent
     * directory; if the path has no parent, that is null and File.createTempFile then falls back
     * to the default temporary directory.
     */
    private static void convert(File jacocoExecFile, Map<String, Long> crcCache) throws IOException {
        convertTests(Collections.singletonList(new File[] { jacocoExecFile }), crcCache);
    }
    
    private static void convertTests(List<File[]> testFileSets, Map<String, Long> crcCache) throws IOException {
        
        // The class list turns slash-separated class names into source paths; classes it cannot
        // resolve are left out of the output.
        TAClassList classList = taConfig.createClassList(taLog);
        
        /**
         * Unzip all drarinex_ac*.jar files found in the bytecode directory
         * and delete them, so that coverage can be built for the classes
         * contained therein.
         */
        File byteCodeDir = taConfig.getByteCodeDir();
        // Extraction happens once per convertTests call and before any set is analyzed, so the
        // classes from the archives are already on disk as plain files when analyzeAll walks the
        // bytecode directory.
        if (byteCodeDir != null) {
            List<File[]> jarFileList = new ArrayList<File[]>();
            TranslateUtil.scanForFiles(byteCodeDir, "drarinex_ac", ".jar", jarFileList, true);
            for (File[] jarFiles : jarFileList) {
                for (File jarFile : jarFiles) {
                    unzipFile(jarFile, jarFile.getParentFile());
                    // A failed delete is only logged at debug level; the jar stays in place and
                    // conversion carries on.
                    if (!jarFile.delete()) {
                        taLog.logDebug(String.format("WARNING: Unable to delete jar file %s", jarFile.getAbsolutePath()));
                    }
                }
            }
        }
        
        // The file total is used only in the status message, while the ticker counts sets: sets of
        // 3 and 2 files print "5 files" and need 2 ticks.
        int numFiles = 0;
        for (File[] testFiles : testFileSets) {
            numFiles += testFiles.length;
        }
        
        final TextTicker convertTicker =
            new TextTicker(System.out, 
                    String.format("[STATUS] Converting JaCoCo coverage data for %d files.", numFiles),
                    testFileSets.size());
        convertTicker.start();
        // With no sets the loop never increments, so the ticker is completed here to avoid leaving
        // it unfinished.
        if(convertTicker.getMaxTicks() == 0) {
            convertTicker.complete();
        }
        
        for (File[] testFiles : testFileSets) {
            // A null store happens only for an empty file array; a file that fails to read throws
            // instead, which ends the whole run through main.
            ExecutionDataStore executionDataStore = mergeExecutionData(testFiles);
            if (executionDataStore != null) {
                generateCoverageForTest(classList, 
                                        testFiles[0].getParentFile(), 
                                        executionDataStore, 
                                        crcCache);
            }
            // The tick is counted for skipped sets too, so the ticker still reaches its maximum.
            convertTicker.increment();
        }
        
        convertTicker.stop();
    }

    private static void logFileException(Throwable e, File file) {
        taLog.log(e.getMessage());
        taLog.log("When loading: " + file.toString());
    }
    
    /**
     * Reads every file of the set in order into one shared store, so records for the same class
     * from several files are combined by ExecutionDataStore.visitClassExecution. Both stores are
     * created lazily on the first file, which is how an empty array yields null.
     */
    private static ExecutionDataStore mergeExecutionData(File[] testFiles) throws IOException {
        
        TAJaCoCoExecutionDataStore executionDataStore = null;
        SessionInfoStore sessionInfoStore = null;
        
        for (File testFile : testFiles) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(testFile);
                ExecutionDataReader executionDataReader = new ExecutionDataReader(fis);
                if (executionDataStore == null) {
                    executionDataStore = new TAJaCoCoExecutionDataStore();
                }
                if (sessionInfoStore == null) {
                    sessionInfoStore = new SessionInfoStore();
                }
                // Registering both visitors before the read loop matters: each read() call
                // dispatches the next block of records to them and returns false at the end of the
                // stream.
                executionDataReader.setExecutionDataVisitor(executionDataStore);
                executionDataReader.setSessionInfoVisitor(sessionInfoStore);
                while(executionDataReader.read());
            } catch (RuntimeException e) {
                logFileException(e, testFile);
                throw e;
            } catch (IOException e) {
                logFileException(e, testFile);
                throw e;
            } finally {
                // The stream is closed on both paths; a failure is logged together with the file
                // name and then rethrown, so later files in the set are not read.
                if (fis != null)
                    fis.close();
            }
        }
        
        // The wrapper is only a logging shim, so callers receive the plain store it filled.
        return executionDataStore != null ? executionDataStore.getExecutionDataStore() : null;
    }
    
    /**
     * A fresh coverage builder is used for each set, so coverage from one set never leaks into
     * another set's output file.
     */
    private static void generateCoverageForTest(TAClassList classList, 
                                                File outputDir, 
                                                ExecutionDataStore executionDataStore,
                                                Map<String, Long> crcCache) throws IOException {
        FileOutputStream fos = null;
                
        try {
            TAJaCoCoCoverageBuilder coverageBuilder = new TAJaCoCoCoverageBuilder();
            final TAJaCoCoAnalyzer analyzer =
                    new TAJaCoCoAnalyzer(executionDataStore, coverageBuilder, crcCache);
            
            File byteCodeDir = taConfig.getByteCodeDir();
            if (byteCodeDir != null) {
                // analyzeAll walks the bytecode directory and passes each class it finds to the
                // overridden analyzeClass below, which feeds accepted results into
                // coverageBuilder.
                analyzer.analyzeAll(byteCodeDir);
                
                if (coverageBuilder.getClasses().size() == 0) {
                    taLog.logDebug("WARNING: No classes found in coverage data.");
                }
                
                // createTempFile adds a unique random part to the name, so several sets whose
                // first files share a directory each get a separate coverage_*.gcov instead of
                // overwriting one another.
                File gcovFile = File.createTempFile("coverage_", ".gcov", outputDir);
                fos = new FileOutputStream(gcovFile);
                                
                for (final IClassCoverage classCoverage : coverageBuilder.getClasses()) {
                    // JaCoCo class names are slash-separated, which matches the form the class
                    // list expects, so no conversion is needed before the lookup.
                    String sourcePath = classList.getSourcePath(classCoverage.getName());
                    if (sourcePath != null) {
                        String gcov = generateGcov(classCoverage, sourcePath);
                        if (gcov != null) {
                            // Each class's block is appended to the same stream, so the file is a
                            // plain concatenation of per-class sections.
                            fos.write(gcov.getBytes("UTF-8"));
                        }
                    }
                }
            } else {
                // Without a bytecode directory there are no classes to analyze, so no output file
                // is created for this set.
                taLog.log("WARNING: DRARINEX_BYTECODE_DIR" + 
                          " environment variable not set. " +
                          "This environment variable must be set in order for JaCoCo coverage data to be added to the emit.");
            }            
        } finally {
            if (fos != null)
                fos.close();
        }
        
    }

    private static String generateGcov(IClassCoverage coverage, String sourcePath) {
        if (coverage.getFirstLine() == ISourceNode.UNKNOWN_LINE) {
            /**
             * Class has no line information, so there is nothing to report.
             */
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("-:0:Source:").append(sourcePath).append("\n");
        // Every number in the inclusive first-to-last range is visited; numbers without code are
        // filtered out by the EMPTY check.
        for (int i = coverage.getFirstLine(); i <= coverage.getLastLine(); i++) {
            ILine line = coverage.getLine(i);
            // JaCoCo gives an EMPTY line, not null, for a line without code.
            if (line != null && line.getStatus() != ICounter.EMPTY) {
                int status = line.getStatus();
                switch (status) {
                case ICounter.NOT_COVERED:
                    builder.append("#####:");
                    break;
                case ICounter.PARTLY_COVERED:
                // Partly and fully covered lines both map to a count of 1 because the status
                // carries no hit count.
                case ICounter.FULLY_COVERED:
                    builder.append("1:"); // we don't have the actual number
                    break;
                }
                builder.append(" ");
                builder.append(i);
                builder.append(":\n");
            }
        }
        return builder.toString();
    }

    /**
     * Logs each class record as it arrives, with the class ID in hex, before forwarding it to the
     * wrapped store that does the actual merging.
     */
    private static class TAJaCoCoExecutionDataStore implements IExecutionDataVisitor {
        
        private ExecutionDataStore executionDataStore;
        
        public TAJaCoCoExecutionDataStore() {
            executionDataStore = new ExecutionDataStore();
        }

        public void visitClassExecution(ExecutionData data) {
            taLog.logDebug(String.format("Merging execution data for class %s (classid=%x) from coverage file.", 
                                         data.getName(), 
                                         data.getId()));
            executionDataStore.visitClassExecution(data);
        }
        
        public ExecutionDataStore getExecutionDataStore() {
            return executionDataStore;
        }
    }
    
    /**
     * Replaces per-class analysis so that checksums come from the shared name-keyed cache and
     * classes with no matching execution record are skipped; such classes never reach the coverage
     * builder and so add no lines to the gcov output.
     */
    private static class TAJaCoCoAnalyzer extends Analyzer {

        private final ExecutionDataStore executionData;
        private final ICoverageVisitor coverageVisitor;
        private final StringPool stringPool;
        private final Map<String, Long> crcCache;

        public TAJaCoCoAnalyzer(final ExecutionDataStore executionData,
                                final ICoverageVisitor coverageVisitor,
                                final Map<String, Long> crcCache) {
            super(executionData, coverageVisitor);
            this.executionData = executionData;
            this.coverageVisitor = coverageVisitor;
            this.stringPool = new StringPool();
            this.crcCache = crcCache;
        }
        
        public void analyzeClass(final InputStream input, final String name) throws IOException {
            try {
                final ClassReader classReader = new ClassReader(input);
                // The class ID is the CRC64 of the raw class bytes (classReader.b); a cache hit
                // skips recomputing it, and the ID must equal the one recorded at runtime for a
                // record to match.
                Long classid = crcCache.get(name);
                if (classid == null) {
                    classid = CRC64.checksum(classReader.b);
                    crcCache.put(name, classid);
                }
                final ExecutionData data = executionData.get(classid);
                if (data != null) {
                    final boolean[] probes = data.getProbes();
                    taLog.logDebug(String.format("Analyzing execution data for class %s (classid=%x).",
                                                 name,
                                                 classid));
                    final ClassVisitor visitor =
                            createAnalyzingVisitor(classid, executionData.contains(name), probes);
                    // Reading the class through the analyzing visitor fires visitEnd when the
                    // class is finished, which is where coverage is handed to the builder.
                    classReader.accept(visitor, 0);
                } else {
                    taLog.logDebug(String.format("No execution data found for class %s (classid=%x); skipping it.",
                                                 name,
                                                 classid));
                }
            } catch (final RuntimeException e) {
                // Runtime failures are rewrapped as an IOException naming the class, with the
                // original as cause; this propagates out of generateCoverageForTest and stops the
                // run.
                final IOException ioe = new IOException(String.format("Error while analyzing class %s.", name));
                ioe.initCause(e);
                throw ioe;
            }
        }

        private ClassVisitor createAnalyzingVisitor(final long classid,
                                                    final boolean noMatch, final boolean[] probes) {
            // The anonymous subclass exists only to forward the finished class coverage to
            // coverageVisitor once the class has been fully visited.
            final ClassAnalyzer analyzer =
                    new ClassAnalyzer(classid, noMatch, probes, stringPool) {
                        public void visitEnd() {
                            super.visitEnd();
                            coverageVisitor.visitCoverage(getCoverage());
                        }
                    };
            return new ClassProbesAdapter(analyzer, false);
        }
    }
    
    /**
     * Swallowing IllegalStateException drops only the class that was rejected, so one conflicting
     * class does not abort coverage for the remaining classes of the set.
     */
    private static class TAJaCoCoCoverageBuilder extends CoverageBuilder {

        @Override
        public void visitCoverage(IClassCoverage coverage) {
            try {
                super.visitCoverage(coverage);
            } catch (IllegalStateException e) {
                /*
                 * Ignore classes the coverage builder rejects, thus letting
                 * the remaining classes be added to the coverage builder.
                 */
            }
        }
    }

    /**
     * Extracts every entry under destDir and creates parent directories as needed. A directory
     * entry creates only its parent; the directory itself appears when a file inside it is
     * written. An entry that resolves outside destDir throws, stopping extraction and leaving
     * earlier entries on disk.
     */
    private static void unzipFile(File file, File destDir) throws ZipException,
    IOException {
    FileInputStream fileInputStream = new FileInputStream(file);
    ZipInputStream zipInputStream = new ZipInputStream(
            new BufferedInputStream(fileInputStream));
    try {
        String destDirPath = destDir.getCanonicalPath();
        // The trailing separator keeps sibling paths out: with destDir "/out", a resolved path
        // "/outside/x" passes a plain "/out" prefix test but fails "/out/".
        String destDirPrefix = destDirPath.endsWith(File.separator) ?
                destDirPath : destDirPath + File.separator;
        ZipEntry zipEntry = null;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            final File destFile = new File(destDir, zipEntry.getName());
            String destFilePath = destFile.getCanonicalPath();
            // The equality test admits entries that resolve to destDir itself, such as "./".
            if (!destFilePath.equals(destDirPath) && !destFilePath.startsWith(destDirPrefix)) {
                throw new IOException(String.format("Zip entry %s is outside of the target directory %s", zipEntry.getName(), destDirPath));
            }
            File dir = destFile.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException(String.format("Unable to create directory %s", dir.getAbsolutePath()));
            }
            if (!zipEntry.isDirectory()) {
                byte[] buf = new byte[8192];
                BufferedOutputStream buffOutputStream = null;
                try {
                    final FileOutputStream outputStream =
                            new FileOutputStream(destFile);
                    buffOutputStream =
                            new BufferedOutputStream(outputStream,
                                    buf.length);
                    int count = 0;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies exactly one entry before getNextEntry moves on.
                    while ((count = zipInputStream.read(buf)) > -1) {
                        buffOutputStream.write(buf, 0, count);
                    }
                    buffOutputStream.flush();
                } finally {
                    if (buffOutputStream != null) {
                        buffOutputStream.close();
                    }
                }
            }
        }
    } finally {
        // Closing the zip stream also closes the wrapped buffered and file streams.
        zipInputStream.close();
    }
}

}

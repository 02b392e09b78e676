package com.drarinex.capture.ta.translate;

import com.drarinex.capture.cobertura.coveragedata.ClassData;
import com.drarinex.capture.cobertura.coveragedata.CoverageData;
import com.drarinex.capture.cobertura.coveragedata.LineData;
import com.drarinex.capture.cobertura.coveragedata.ProjectData;
import com.drarinex.capture.ta.rt.TAClassList;
import com.drarinex.capture.ta.rt.TAConfig;
import com.drarinex.capture.ta.rt.TAConfigImpl;
import com.drarinex.capture.ta.rt.TALogImpl;
import com.drarinex.util.Log;
import com.drarinex.util.TextTicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

/**
 * Translates Cobertura coverage data into gcov format, outputting to a tempfile
 * in the given outputdir. 
 */
public class CoberturaTranslate {

    private static TAConfig taConfig;
    private static Log taLog;

    /**
     * Indicates whether we hit an error initializing the coverage data, in
     * which case the results will be incomplete.
     */
    private static boolean error_initializing_coverage_data = false;

    /**
     * Exits with status 1 on any thrown error, including a missing argument. It also exits with
     * status 1 after a run that finished but loaded only part of the data.
     */
    public static void main(String[] args) {
        taConfig = new TAConfigImpl();
        taLog = new TALogImpl(taConfig);
        try {
            // With -i, a data file and a directory are given. With --scan, a directory to search
            // and a metadata file are given, and the metadata is merged into every set found.
            if (args[0].equals("-i")) {
                File coberturaSerFile = new File(args[1]);
                File outputDir = new File(args[2]);
                convert(coberturaSerFile, outputDir);
            } else if (args[0].equals("--scan")) {
                File scanDir = new File(args[1]);
                File metaFile = new File(args[2]);
                
                List<File[]> testFileSets = new ArrayList<File[]>();
                
                System.out.println("[STATUS] Scanning for cobertura test data files.");
                scanConvert(scanDir, testFileSets);

                convertTests(testFileSets, metaFile, null);
            } else {
                throw new RuntimeException("Unsupported invocation mode");
            }
        } catch(Throwable t) {
            taLog.log(t);
            System.exit(1);
        }
        // Checked only after the conversion has completed, because any thrown error has already
        // exited above.
        if (error_initializing_coverage_data) {
            taLog.log("WARNING: Unable to convert all cobertura data. Coverage may be incomplete.");
            System.exit(1);
        }
    }

    private static void logFileException(Throwable e, File file) {
        taLog.log(e.getMessage());
        taLog.log("When loading: " + file.toString());
    }
    
    /**
     * Logs the file name before rethrowing, so the report shows which file failed. readObject may
     * yield null, which callers count as no data.
     */
    private static ProjectData loadProjectData(File file) throws IOException, ClassNotFoundException {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            return (ProjectData)ois.readObject();
        } catch (RuntimeException e) {
            logFileException(e, file);
            throw e;
        } catch (IOException e) {
            logFileException(e, file);
            throw e;
        } catch (ClassNotFoundException e) {
            logFileException(e, file);
            throw e;
        } finally {
            if (ois != null) 
                ois.close();
            if (fis != null)
                fis.close();        
        }
        
    }
    
    /**
     * Loads the coverage data from the given cobertura data files and merges it.
     * 
     * @param coverageFiles The cobertura data files to load
     * @param metaFile For rescan mode, the file containing the coverage
     * metadata. This file is optional and can be null.
     * @return the merged coverage data, or null if none could be loaded
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private static ProjectData initCoverageData(File[] coverageFiles, File metaFile) throws IOException, ClassNotFoundException {
        
        /*
         * Merge the data of all given coverage files.
         */
        ProjectData pd = null;
        // The first file that loads becomes the merge target and later ones merge into it, so a
        // failed first file does not lose the rest. Only IOException is tolerated here.
        // ClassNotFoundException and runtime errors propagate and end the run.
        for (File f : coverageFiles) {
            
            ProjectData pdf = null;
            try {
                taLog.logDebug("Loading coverage data from " + f);
                pdf = loadProjectData(f);
                int size = (pdf != null) ?
                        pdf.getClasses().size() :
                        0;
                taLog.logDebug("Loaded coverage data for " + size + " classes");
                            
            } catch (IOException e) {
                taLog.log("WARNING: Failed to load coverage data from " + f);
                taLog.log(e);
                error_initializing_coverage_data = true;
            }
            
            if (pd == null) {
                pd = pdf;
            } else if (pdf != null) {
                pd.merge(pdf);
            }
        }        

                
        // Metadata is merged only into classes already present in the coverage data. Classes found
        // only in the metadata are not added, and nothing is merged when no coverage file loaded.
        if (metaFile != null) {
            /*
             * If we're doing the rescan, we need to load the metadata
             * and merge with the one retrieved from coverage data.
             */
            ProjectData pdMeta = null;
            try {
                taLog.logDebug("Loading coverage metadata from " + metaFile);
                pdMeta = loadProjectData(metaFile);
                    
                int size = (pdMeta != null) ?
                        pdMeta.getClasses().size() :
                        0;
                taLog.logDebug("Loaded coverage metadata for " + size + " classes");
                        
            } catch (IOException e) {
                taLog.log("WARNING: Failed to load coverage metadata from " + metaFile);
                taLog.log(e);
                error_initializing_coverage_data = true;
            }                
           
            if (pdMeta != null && pd != null) {
                for (ClassData cd : (Collection<ClassData>) pd.getClasses()) {
                    ClassData other = pdMeta.getClassData(cd.getName());
                    if (other != null) {
                        cd.merge(other);
                    }
                }
            }
        }
        
        // Null when every file failed or held null.
        return pd;
    }
    
    /**
     * Scan the given directory structure for Cobertura test*.ser files.
     * Each non-empty set of such files in a directory is added to
     * testFileSets. This may be called recursively.
     * 
     * @param scanDir
     * @param testFileSets
     */
    private static void scanConvert(File scanDir, List<File[]> testFileSets) {

        // Only subdirectories of scanDir are searched, so test*.ser files lying directly in
        // scanDir are not collected.
        File[] testDirs = scanDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                File f = new File(dir, name);
                return f.isDirectory();
            }
        });
        
        if (testDirs != null) {
            for (File testDir : testDirs) {
                File[] srcFiles = testDir.listFiles(new FilenameFilter() {
                 public boolean accept(File dir, String name) {
                     File f = new File(dir, name);
                     return f.isFile() &&
                            name.startsWith("test") &&
                            name.endsWith(".ser");
                 }   
                });
    
                // listFiles returns null on an I/O error or when testDir is no longer a directory.
                // Such a directory is logged and is neither collected nor descended into.
                if (srcFiles != null) {
                    if (srcFiles.length > 0) {
                        /*
                         * Found cobertura data to convert.
                         */
                        testFileSets.add(srcFiles);
                    }
                    /*
                     * However, we still want to recurse over this directory,
                     * since traces results can occur at any level of the
                     * directory structure.
                     */
                    scanConvert(testDir, testFileSets);
                } else {
                    taLog.log("[ERROR] Unknown error occurred when scanning " +
                        testDir + " for files. Skipping conversion of any files it might contain.");
                }
            }
        }
    }

                
                        
    /**
     * If given an individual file, generate coverage data for only that file.
     * 
     * @param srcFile
     * @param targetDir
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private static void convert(File srcFile, File targetDir) throws IOException, ClassNotFoundException {
        // Output goes to targetDir, and no metadata is merged.
        convertTests(Collections.singletonList(new File[] { srcFile }), null, targetDir);
    }
    
    /**
     * Generate coverage data for multiple tests.
     * 
     * @param testFileSets
     * @param metaFile The cobertura file containing metadata, or null.
     * @param targetDir The directory for every output file, or null for the directory of each
     * set's first file.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private static void convertTests(
            List<File[]> testFileSets, File metaFile, File targetDir) 
            throws IOException, ClassNotFoundException {

        TAClassList classList = taConfig.createClassList(taLog);
        
        int numFiles = 0;
        for (File[] testFiles : testFileSets) {
            numFiles += testFiles.length;
        }
        
        final TextTicker convertTicker =
            new TextTicker(System.out, 
                    String.format("[STATUS] Converting cobertura coverage data for %d files.", numFiles),
                    testFileSets.size());
        convertTicker.start();
        // The maximum equals the number of sets. With no sets, the ticker is completed at once.
        if (convertTicker.getMaxTicks() == 0) {
            convertTicker.complete();
        }
        
        for (File[] testFiles : testFileSets) {
            // Each set is merged on its own and produces its own output file, by default in the
            // directory of its first file.
            ProjectData pd = initCoverageData(testFiles, metaFile);
            if (pd == null) {
                /*
                 * Skip tests whose coverage data could not be loaded.
                 */
                convertTicker.increment();
                continue;
            }
            generateCoverageForTest(pd, classList, targetDir != null ? targetDir : testFiles[0].getParentFile());
            convertTicker.increment();
        }        
        
        convertTicker.stop();
    }
    
    /**
     * Determines platform-dependent executable extension, based on the file
     * separator character. 
     *
     * @return "" for *nix, ".exe" for Windows
     */
    private static String getPlatformExtensionExe() {
        return (File.separatorChar == '/' ? "" : ".exe");
    }
    
    private static void generateCoverageForTest(ProjectData pd, TAClassList sourcePaths, File outputDir) throws IOException {
        FileOutputStream fos = null;
        try {
            // The temp file gets a unique name, so each call adds a new file instead of
            // overwriting an earlier one.
            File gcovFile = File.createTempFile("coverage_", ".gcov", outputDir);
            fos = new FileOutputStream(gcovFile);
            
            Collection<ClassData> classes = pd.getClasses();
            if (classes.isEmpty()) {
                taLog.logDebug("WARNING: No classes found in coverage data");
            }
            
            for (ClassData cd : classes) {        
                
                /*
                 * Convert the dotted class name to the slash-separated form
                 * used for lookup with @see TAClassList.
                 */
                String className = cd.getName();
                // For example, "a.b.C" becomes "a/b/C".
                String classBinName = className.replace('.', '/');
                String sourcePath = sourcePaths.getSourcePath(classBinName);
                
                // Classes without line data contribute nothing. The rest are appended in iteration
                // order, UTF-8 encoded, to the one file.
                StringBuilder buff = generateGcov(cd, sourcePath);
                if (buff != null) {
                    fos.write(buff.toString().getBytes("UTF-8"));
                }
            }
        } finally {
            if (fos != null)
                fos.close();
        }
        
    }  
    
    /**
     * Builds one gcov-style block: a "-:0:Source:" header, then "<hits>: <line>:" for each line,
     * with "#####" for zero hits. For example, 3 hits on line 12 gives "3: 12:", and none on line
     * 14 gives "#####: 14:". Returns null when the class has no lines.
     */
    private static StringBuilder generateGcov(ClassData classData, String sourcePath) {
        SortedSet<CoverageData> lineData = classData.getLines();
        
        if (lineData.isEmpty()) {
            return null; /* no line data for this class */
        }
        StringBuilder sb = new StringBuilder();
        sb.append("-:0:Source:").append(sourcePath).append("\n");
        for (CoverageData d : lineData) {
            LineData ld = (LineData) d;
            long totalNumberOfHits = ld.getHits();
            sb.append((totalNumberOfHits == 0) ? "#####:" : totalNumberOfHits + ":");
            sb.append(" ").append(ld.getLineNumber()).append(":\n");
        }
        return sb;
    }
}

/*
 * Intercepts one Java or Scala compiler call and runs an external analysis frontend in two halves
 * around it. preCompile parses the compiler arguments into the instance fields and snapshots the
 * compiler outputs that already exist. It registers a shutdown hook and then either launches the
 * first half at once or records a timestamp so the first half runs later. postCompile, normally
 * run from that hook, launches any deferred first half, then the second half with the new class or
 * dex files and the invocation id the first half wrote. launchCovEmitJava is the one place that
 * starts the external process: it writes a response file, runs the binary and copies its output
 * into the build log.
 */
package com.drarinex.capture.inst.sun;

import com.drarinex.capture.Version;
import com.drarinex.capture.inst.APIOptions;
import com.drarinex.capture.inst.CompilerInstrumentation;
import com.drarinex.capture.inst.Timestamp;
import com.drarinex.capture.sandbox.InstrumentationSandbox;
import com.drarinex.util.LoadProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class SunJavac extends CompilerInstrumentation {

	/**
	 * Set only by -d or --output-dex; while it is null, getChanges scans the source files'
	 * directories and the source path instead of a single output directory.
	 */
	private String outputDir;
	
	//The real target directory is stored here. An empty target has the special meaning that the output
	//directory is the input directory.
	private String targetDir = "";

	/**
	 * Starts as the JVM's file.encoding, is overridden by -encoding, and is then normalized to the
	 * charset's canonical name before being passed to the frontend.
	 */
	private String encoding;

	/**
	 * Parsed from java.version, falling back on java.runtime.version; stays null if neither parses
	 * as a Version.
	 */
	private Version jdkVersion;
	private String jackVersion;
	/**
	 * Set by -source or --release, whichever comes last; when neither is given it defaults to
	 * jdkVersion.
	 */
	private Version sourceVersion;
	/**
	 * The id file's name up to its first '-', for example "cej123-id.txt" gives "cej123".
	 */
	private String tempFilePrefix;
	/**
	 * Only files ending in this extension count as compiler outputs in findNewFiles; -jack
	 * switches it to ".dex".
	 */
	private String compilerOutputExtension = ".class";
	
	private ArrayList<String> sourcepath;
	private ArrayList<String> classpath;
	private ArrayList<String> sourcefiles;
	
	/**
	 * Entries from -Xbootclasspath/p: and -Xbootclasspath/a:, which constructBootClassPath puts
	 * before and after the base boot class path.
	 */
	private ArrayList<String> pre_bootclasspath; 
	private ArrayList<String> bootclasspath;
	private ArrayList<String> post_bootclasspath;
	
	/**
	 * Null means the option was not given; preCompile then fills these from system properties.
	 * importedlibs stays null unless --import-libraries is seen.
	 */
	private ArrayList<String> extdirs;
	private ArrayList<String> endorseddirs;
	private ArrayList<String> importedlibs;

	private ArrayList<String> add_modules;
	private String limit_modules;
	private String modules;
	private String module_path;
	private String module_source_path;
	private String system;
	private String upgrade_module_path;
	private ArrayList<String> add_exports;
	private ArrayList<String> add_reads;
	private ArrayList<String> patch_modules;
			
	/**
	 * The "tmp" directory beside the build log, holding the id file and the response files.
	 */
	private File temp_dir;
	/**
	 * The invocation id read back from the first half's id file; null means the second half is
	 * never launched.
	 */
	private Integer cej_invoc_id = null;
	/**
	 * Directory containing capture-compilers.jar; jars in it are dropped from class paths, and the
	 * frontend binaries are looked up in its sibling "bin" directory.
	 */
	private File jar_dir;

	private Boolean use_cov_translate;
	
	private Boolean isJackCompilation;
	private Boolean isScalaCompilation;
	private String scalaVersion;
	private Boolean experimental;
	private Boolean future;
	private ArrayList<String> macroSettings;
	private ArrayList<String> plugins;
	private ArrayList<String> disabledPlugins;
	private ArrayList<String> pluginsDirs;
	private String scalaScript;
	private String scalaSourceVersion;
	private ArrayList<String> scalaLanguageFeatures;
	private Boolean overrideObjects;
	private Boolean overrideVars;
	private Boolean partialUnification;
	private String annotationProcessingDir;

	/**
	 * ranPostCompile makes the second half run at most once; ranPreCompile is set when the first
	 * half starts, so postCompile does not launch a deferred first half twice.
	 */
	private boolean ranPostCompile = false;
	private boolean ranPreCompile = false;
	/**
	 * Guards postCompile, which may be reached both from the shutdown hook and from a direct call.
	 */
	private Object postCompileLock = new Object();
	private File logDir;
	private PrintStream log;

	private final static Set<FileModified> EMPTY_SET = Collections
			.unmodifiableSet(new HashSet<FileModified>());
	/**
	 * Outputs present before compiling, captured in preCompile; postCompile treats only files
	 * absent from this set, or changed since, as new.
	 */
	private Set<FileModified> existing = EMPTY_SET;

	public static final String UTF8 = "UTF-8";
	
	private boolean keepTemporaryFiles = false;
	private boolean enablePerClassErrorRecovery = false;
	
	/**
	 * True unless COV_EMIT_EDG_JFE is set to a non-empty value; when true, the first half is
	 * deferred to postCompile except for Scala.
	 */
	private boolean useEclipseFE = true;
	
	/**
	 * Seconds since the epoch, taken just before the native compiler runs; zero means the first
	 * half was not deferred.
	 */
	private		long	timeStampBeforeNativeRun = 0;
	
	private final APIOptions options;
	
	public SunJavac(String captureArgs, APIOptions options) {
		super(captureArgs, options);
		this.options = options;
		
		LoadProperties.load();
		// The build log path defaults to build-log.txt in the working directory, and its parent
		// directory also becomes logDir for the temporary frontend logs.
		String output = System.getProperty("drarinex.build_log",
				"build-log.txt");

		// Re-encode the build-log path to match the System encoding.
	    try {
	        // Takes the path's bytes as ISO-8859-1 and decodes them with the platform default
	        // charset; if that charset name is rejected, the path is kept unchanged.
	        output = new String( output.getBytes( "ISO-8859-1" ) ); 
	    } catch (UnsupportedEncodingException e) {
	        System.out.println("[WARNING] Cannot re-encode build log path in system default encoding.");
	    }
	    
		
		try {
			File oFile = new File(output);
			logDir = oFile.getParentFile();
			OutputStream logStream = new BufferedOutputStream(
					new FileOutputStream(oFile, /* append */true));
			log = new PrintStream(logStream, /* autoflush */true, Charset
					.defaultCharset().name());
			options.setLogger(log);
			use_cov_translate = true;
			
		    // Allow cov-translate to be bypassed via an environment variable,
		    // in which case cov-emit-java is run directly.
			String bypass_cov_translate_env_var = System.getenv("DRARINEX_JAVA_CAPTURE_BYPASS_COV_TRANSLATE");
			// Only the variable's presence matters, so even an empty value switches to the direct
			// emitter.
			if (bypass_cov_translate_env_var != null)
			{
				use_cov_translate = false;
			}
			
			useEclipseFE = emptyOrNull(System.getenv("COV_EMIT_EDG_JFE"));
		} catch (IOException t) {
			System.out.println("[ERROR] cov-build cannot open build log "
					+ output);
			// Without a log every later step has nowhere to report, so a log that cannot be opened
			// aborts construction with an Error.
			throw new Error(t);
		}
	}
	
	/**
	 * Used only in log messages, so the messages match the binary actually chosen by
	 * use_cov_translate.
	 */
	private String getFrontendName() {
		return use_cov_translate ? "cov-translate" : "cov-emit-java";
	}
	
	@Override
	public String[] preCompile(String[] args, String[] additionalFiles) {
		String jvmClassPath = System.getProperty("java.class.path");
		log.println("Intercepted JVM info: " +
			"Vendor=" + System.getProperty("java.vendor") + ", " +
			"version=" + System.getProperty("java.version") + ", " +
			"runtime=" + System.getProperty("java.runtime.version") + ", " +
			"platform=" + System.getProperty("os.name") + ", " +
			"architecture=" + System.getProperty("os.arch") + ", " +
			"classpath=" + jvmClassPath);
		
		log.println("Java compiler call stack:");
		// The exception is never thrown; it only captures the current stack, which is logged here
		// and later used to tell whether the compiler was started from its own main class.
		Exception e = new Exception();
		e.fillInStackTrace();
		StackTraceElement[] stes = e.getStackTrace();
		// Frames before and including the sandbox frame are skipped, so the log shows the
		// compiler's callers; if no sandbox frame is present the whole stack is printed.
		int firstStackFrame = getCompilerStackFrame(stes);
		for (int i = firstStackFrame; i < stes.length; i++) {
			StackTraceElement ste = stes[i];
			log.println(" " + ste.getClassName() + "." + ste.getMethodName());
		}
		
		log.print("Saw java compiler invocation with args: ");
		log.println(getArgsForLog(args,additionalFiles,0));
		log.println("and envvars: " + getEnvVarForLog("CLASSPATH") + " " + getEnvVarForLog("JAVA_HOME"));
		try{
			jar_dir = getJarDirectory();
			outputDir = null;
			boolean debugSetOn = false;
			String captArgs = getCaptureArgs();
			String forceDebug = System.getProperty("drarinex.force.debug","false");
			// The debug option can be forced by a system property or by the capture arguments.
			// DRARINEX_FORCE_DEBUG_OFF, set to any value, overrides both.
			boolean forceDebugOn =  forceDebug.equals("true") 
			    || (null != captArgs && -1 != captArgs.indexOf("drarinex.force.debug=true"));
			if(System.getenv("DRARINEX_FORCE_DEBUG_OFF") != null){
			  forceDebugOn = false;
			}
 		
			encoding = System.getProperty("file.encoding");
			jdkVersion = extractJdkVersion(System.getProperty("java.version"));
			if(jdkVersion == null){
				jdkVersion = extractJdkVersion(System.getProperty("java.runtime.version"));
			}
			// Every collection is reset, so the fields describe only this invocation; extdirs,
			// endorseddirs and importedlibs are set to null so the code below can tell whether the
			// option was given.
			sourcepath = new ArrayList<String>();
			classpath = new ArrayList<String>();
			sourcefiles = new ArrayList<String>();
			pre_bootclasspath = new ArrayList<String>();
			bootclasspath = new ArrayList<String>();
			post_bootclasspath = new ArrayList<String>();
			add_modules = new ArrayList<String>();
			limit_modules = null;
			modules = null;
			module_path = null;
			module_source_path = null;
			system = null;
			upgrade_module_path = null;
			add_exports = new ArrayList<String>();
			add_reads = new ArrayList<String>();
			patch_modules = new ArrayList<String>();
			extdirs = null;
			endorseddirs = null;
			importedlibs = null; 
			isJackCompilation = false;
			isScalaCompilation = false;
			experimental = false;
			future = false;
			macroSettings = new ArrayList<String>();
			plugins = new ArrayList<String>();
			disabledPlugins = new ArrayList<String>();
			pluginsDirs = new ArrayList<String>();
			scalaLanguageFeatures = new ArrayList<String>();
			overrideObjects = false;
			overrideVars = false;
			partialUnification = false;
			annotationProcessingDir = null;
			
		    // @argfile references are replaced by their contents first, so options inside argument
		    // files are parsed like inline ones.
		    args = expandArgfiles(args);
		    args = options.normalizeArgumentAttachment(args);
			// Each option that takes a value advances i past that value, even options that are
			// then ignored, so the value is never mistaken for a source file.
			for(int i=0; i<args.length; i++){
				String a = args[i];
				if(a.equals("-classpath") || a.equals("-cp") || a.equals("--class-path")){
					i++;
					options.addAll(args[i], classpath);
				} else if(a.equals("-extdirs")){
					extdirs = new ArrayList<String>();
					i++;
					options.addAll(args[i], extdirs);					
				} else if (a.startsWith("-Djava.ext.dirs=")) {
					extdirs = new ArrayList<String>();
					options.addAll(args[i].substring(16), extdirs);
				} else if(a.equals("-endorseddirs")){
					endorseddirs = new ArrayList<String>();
					i++;
					options.addAll(args[i], endorseddirs);					
				} else if(a.startsWith("-Djava.endorsed.dirs=")) {
					endorseddirs = new ArrayList<String>();
					options.addAll(args[i].substring(21), endorseddirs);
				} else if(a.equals("-sourcepath") || a.equals("--source-path")) {
					i++;
					options.addAll(args[i], sourcepath);
				} else if(a.equals("-s")){
					i++;
					annotationProcessingDir = args[i];
				} else if(a.startsWith("-Xbootclasspath/p:")){
					options.addAll(args[i].substring(18), pre_bootclasspath);
				} else if(a.equals("-bootclasspath") || a.equals("--boot-class-path")){
					i++;
					options.addAll(args[i], bootclasspath);
				} else if(a.startsWith("-Xbootclasspath:")){
					options.addAll(args[i].substring(16), bootclasspath);
				} else if(a.startsWith("-Xbootclasspath/a:")){
					options.addAll(args[i].substring(18), post_bootclasspath);
				} else if(a.equals("-endorsedirs")){
					i++;
				} else if(a.equals("-d")){
					i++;
					this.outputDir = args[i];
					this.targetDir = args[i];
				} else if(a.equals("-encoding")){
					i++;
					encoding = args[i];
				} else if(a.equals("-source")){
					i++;
					sourceVersion = new Version(args[i]);
				} else if(a.equals("-target")){
					i++;
				} else if(a.equals("-Xprint")) {
					log.println("Encountered -Xprint. Terminating argument processing.");
					return args;
				} else if(a.equals("-proc:only")) {
					log.println("Encountered -proc:only. Terminating argument processing.");
					return args;
				} else if (a.equals("-log")) {
					i++;
				} else if((a.equals("-Xmaxerrs")) ||
					  (a.equals("-Xmaxwarns")) ||
					  (a.equals("-Xstdout"))) {
					i++;
				} else if (a.equals("--add-modules")) {
					i++;
					// A comma list such as "a,b" adds two modules; join later rebuilds it as "a,b"
					// for the frontend.
					add_modules.addAll(Arrays.asList(args[i].split(",")));
				} else if (a.equals("--limit-modules")) {
					i++;
					limit_modules = args[i];
				} else if (a.equals("-m") || a.equals("--module")) {
					i++;
					modules = args[i];
				} else if (a.equals("-p") || a.equals("--module-path")) {
					i++;
					module_path = args[i];
				} else if (a.equals("--module-source-path")) {
					i++;
					module_source_path = args[i];
				} else if (a.equals("--module-version")) {
					i++;
				} else if (a.equals("-processor") || a.equals("--processor-module-path")
					|| a.equals("-processorpath") || a.equals("--processor-path")) {
					i++;
				} else if (a.equals("--release")) {
					i++;
					sourceVersion = new Version(args[i]);
				} else if (a.equals("--system")) {
					i++;
					system = args[i];
				} else if (a.equals("--upgrade-module-path")) {
					i++;
					upgrade_module_path = args[i];
				} else if (a.equals("--add-exports")) {
					i++;
					add_exports.add(args[i]);
				} else if (a.equals("--add-reads")) {
					i++;
					add_reads.add(args[i]);
				} else if (a.equals("--patch-module")) {
					i++;
					patch_modules.add(args[i]);
				} else if(a.equals("-profile")){	
					i++;
				} else if(a.equals("-jack")){
					// The Jack mode also changes the output extension, so the output scan looks
					// for .dex files instead of .class files.
					isJackCompilation = true;
					compilerOutputExtension = ".dex";
				} else if(a.equals("-scala")){
					isScalaCompilation = true;
				} else if(a.equals("-Yoverride-objects")) {
					overrideObjects = true;
				} else if(a.equals("-Yoverride-vars")) {
					overrideVars = true;
				} else if(a.equals("-Ypartial-unification")) {
					partialUnification = true;
				} else if(a.equals("-scala-version")) {
					i++;
					scalaVersion = args[i];
				} else if(a.equals("-Xexperimental")) {
					experimental = true;
				} else if(a.equals("-Xfuture")) {
					future = true;
				} else if(a.startsWith("-Xmacro-settings:")) {
					// The prefix lengths here are 17 for "-Xmacro-settings:" and
					// "-Xplugin-disable:", 9 for "-Xplugin:" and "-Xsource:", and 10 for
					// "-language:".
					macroSettings.add(a.substring(17));
				} else if(a.startsWith("-Xplugin:")) {
					plugins.add(a.substring(9));
				} else if(a.startsWith("-Xplugin-disable:")) {
					disabledPlugins.add(a.substring(17));
				} else if(a.equals("-Xpluginsdir")) {
					i++;
					pluginsDirs.add(args[i]);				
				} else if(a.startsWith("-language:")) {
					scalaLanguageFeatures.add(a.substring(10));
				} else if(a.equals("-Xscript")) {
					i++;
					scalaScript = args[i];
				} else if(a.startsWith("-Xsource:")) {
					scalaSourceVersion = a.substring(9);
				} else if(a.equals("--output-dex")){
					i++;
					this.outputDir = args[i];
					this.targetDir = args[i];				
				} else if(a.equals("--import-libraries")){
					importedlibs = new ArrayList<String>();
					i++;
					options.addAll(args[i], importedlibs);
				} else if(a.equals("--jack-version")){
					i++;
					jackVersion = args[i];
				} else if(a.equals("-src")){
					i++;
					ArrayList<String> srcdirs = new ArrayList<String>();
					options.addAll(args[i], srcdirs);
					// Each directory in the -src list is expanded recursively into the .java and
					// .scala files it contains.
					for (String srcdir : srcdirs) {
						addToSourceFiles(srcdir);
					}
				} else if (a.equals("-x")) {
					i++;
				} else if(a.equals("-i")){
					i++;
				} else if(a.equals("-tr")){	
					i++;					
				} else if(a.equals("-copy")){
					i++;					
				} else if(a.equals("-j")){
					i++;					
				} else if(a.equals("--compare-found-sources")){
					i++;					
				} else if(a.equals("-h")){
					i++;					
				} else {
					// A bare argument is a source file or a directory; addToSourceFiles keeps only
					// directories and files with a source extension, so other plain arguments are
					// dropped.
					if(!a.startsWith("-")) { //all other options are assumed to not take a parameter
						addToSourceFiles(a);
					}
				}
			}
			// Files handed over by the caller bypass option parsing but pass through the same
			// source filter.
			if (additionalFiles != null) {
				for (String path : additionalFiles) {
					addToSourceFiles(path);
				}
			}
			
			boolean isDirectCompilerInvocation = false;
			if (stes.length > 0) {
				// The last frame is the bottom of the stack, that is, the thread's entry point; a
				// javac or scalac main class there means the compiler was started from the command
				// line.
				StackTraceElement entryElement = stes[stes.length-1];
				isDirectCompilerInvocation = 
					entryElement.getClassName().startsWith("com.sun.tools.javac.Main") ||
					entryElement.getClassName().startsWith("scala.tools.nsc.Main");
			}
			
			// Filtering first means that a class path made only of missing or capture jars counts
			// as empty and takes the fallbacks below.
			classpath = removeDrarinexJarsFromClassPaths(classpath);
			classpath = removeNonexistentEntriesFromClassPaths(classpath);
			if (classpath.isEmpty()) {
				if (isDirectCompilerInvocation) {
					//Classpath was not explicitly set for this compiler call, so fall back on CLASSPATH
					String envClassPath = System.getenv("CLASSPATH");
					// This mirrors the command-line compiler, which reads CLASSPATH when no class
					// path option is given; a compiler embedded in another tool instead inherits
					// the JVM's own class path.
					if (envClassPath != null) {
						options.addAll(envClassPath, classpath);
					}
					if (isScalaCompilation) {
						//For Scala, the JVM classpath is appended to the post bootclasspath.
						options.addAll(jvmClassPath, post_bootclasspath);
					}
				} else if (jvmClassPath != null) {
					//Otherwise fall back on the java.class.path system property.
					options.addAll(jvmClassPath, classpath);
				}
			}
			// A module build passes -m without file names, so it proceeds even when no source
			// files were found.
			if(sourcefiles.isEmpty() && modules == null){
				log.println(String.format("No source files appear to be associated with this compiler invocation; not running %s.", getFrontendName()));
				return args;
			}
			if (encoding != null) {
				// Normalizes aliases to the canonical name, for example "utf8" becomes "UTF-8"; an
				// unknown name throws and is reported as an argument parsing error.
				encoding = Charset.forName(encoding).displayName();
			}
			if(sourceVersion == null){
				sourceVersion = jdkVersion;
			}
			args = InstrumentationSandbox.forceDebugArg(args,forceDebugOn,log);

			// After filtering, an empty class path defaults to the canonical current directory,
			// and an empty source path then copies the class path.
			classpath = removeDrarinexJarsFromClassPaths(classpath);
			classpath = removeNonexistentEntriesFromClassPaths(classpath);
			if (classpath.isEmpty()) {
				classpath.add((new File(".")).getCanonicalPath());
			}
			if (sourcepath.isEmpty()) {
				sourcepath.addAll(classpath);
			}
			
			/*
			 * If ext and endorsed directories were not set explicitly,
			 * pick them up from the system properties.
			 */
			
			if (extdirs == null) {
				extdirs = new ArrayList<String>();
				String extdirsProp = System.getProperty("java.ext.dirs");
				if (extdirsProp != null) {
					options.addAll(extdirsProp, extdirs);
				}
			}
			if (endorseddirs == null) {
				endorseddirs = new ArrayList<String>();
				String enddirsProp = System.getProperty("java.endorsed.dirs");
				if (enddirsProp != null) {
					options.addAll(enddirsProp, endorseddirs);
				}
			}
        	// Records every output that already exists, so postCompile can report only what the
        	// compiler produces.
        	Set<FileModified> ex = new HashSet<FileModified>();
			getChanges(EMPTY_SET, ex);
			existing = ex;

		} catch(Throwable t){
			log.println("Error parsing arguments");
			t.printStackTrace(log);
		}

		synchronized (postCompileLock) {
			// The hook makes sure postCompile runs when the compiler's JVM exits, even if the
			// caller never calls postCompile itself.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					postCompile();
				}
			});
		}

		// Parse error recovery alone also turns on per-class recovery, but only with the other
		// front end; with ECJ the per-class request is refused with a warning.
		boolean perClassExplicitlyEnabled = !emptyOrNull(System.getenv("DRARINEX_ENABLE_CEJ_PER_CLASS_ERROR_RECOVERY"));
		boolean parseRecoveryEnabled = !emptyOrNull(System.getenv("DRARINEX_ENABLE_JAVA_PARSE_ERROR_RECOVERY"));
		if (useEclipseFE && perClassExplicitlyEnabled) {
			System.out.println("[WARNING] Per-class error recovery disabled. The ECJ FE does not support this recovery mode.");
		}
		if ((perClassExplicitlyEnabled || parseRecoveryEnabled) && !useEclipseFE) {
			enablePerClassErrorRecovery = true;
		}

		// The first half runs now only for Scala, or when neither ECJ nor per-class recovery is
		// active; otherwise the timestamp is taken and the first half waits for postCompile. For
		// example, with ECJ and no Scala, nothing runs here and timeStampBeforeNativeRun becomes
		// the current second.
		if ((!enablePerClassErrorRecovery && !useEclipseFE) || isScalaCompilation) {
			launchCovEmitJavaPreCompile();
		} else {
			// Classes that are compiled after this point in time will be captured.
			timeStampBeforeNativeRun = System.currentTimeMillis() / 1000;
		}
		
		return args;
	}
	
	/**
	 * Returns the index just after the sandbox frame, or 0 when no such frame exists.
	 */
	private int getCompilerStackFrame(StackTraceElement[] stes){
		int i = 0;
		for(StackTraceElement ste : stes){
			if("com.drarinex.capture.sandbox.InstrumentationSandbox".equals(ste.getClassName())){
				return i + 1;
			}
			i++;
		}
		//This shouldn't happen
		return 0;
	}
	
	private static final boolean emptyOrNull(String s) {
		return (null == s || 0 == s.length());
        }
	private Version extractJdkVersion(String fullVersionString){
		// Returns null instead of throwing, so preCompile can try the next version property.
		try{
			return new Version(fullVersionString);
        	}
        	catch(IllegalArgumentException ex){
			return null;
        	}
	}

	/**
	 * The parent directory of the drarinex.emit property's path, else the canonical current
	 * directory.
	 */
	private String getIdir() throws IOException {
		// For example, drarinex.emit "/w/emit/db" gives "/w/emit"; a bare "db" has no parent, so
		// the current directory is used.
		String emit = System.getProperty("drarinex.emit");
		String defaultIdir = (new File(".")).getCanonicalPath();

		if (emit != null) {
			File parentFile = new File(emit).getParentFile();
			if (parentFile != null) {
				return parentFile.getCanonicalPath();
			}
		}
		return defaultIdir;
	}

	/**
	 * Builds one argument list in a fixed order: the command prefix, language and version flags,
	 * output and encoding flags, environment-driven switches, the id file, paths and modules, and
	 * then the distinct source files last. Every failure is logged and swallowed, leaving
	 * cej_invoc_id null so no second half follows.
	 */
	void launchCovEmitJavaPreCompile() {
		/*  Run the first half of the frontend:
			A temporary invocation-id file is created and passed via '--invocid-file [path]' together with the arguments
			of the intercepted java compiler. The frontend writes an invocation id into that file, which is stored in
			cej_invoc_id to be used in postCompile.
		*/
		try {
			this.ranPreCompile = true;
			temp_dir = new File(logDir, "tmp");
			// mkdir is not checked here; if it fails, createTempFile below throws and the whole
			// launch is reported as failed.
			if (!temp_dir.exists()) {
				temp_dir.mkdir();
			}

			// The frontend writes its invocation id into this file, which is read back after a
			// successful run.
			File covEmitJavaInvocId = File.createTempFile("cej",
					"-id.txt", temp_dir);
			this.tempFilePrefix = covEmitJavaInvocId.getName();
			this.tempFilePrefix = tempFilePrefix.substring(0,
					tempFilePrefix.indexOf('-'));

			// DRARINEX_EMIT_JAVA_ORIG_SOURCE and DRARINEX_EMIT_JAVA_NEW_SOURCE
			// are used to replace the source code of the javac call with other
			// files.
			// This allows users to do some pre-processing on the source code
			// before
			// cov-emit-java is run, while still showing the original file
			// names.
			HashMap<String, String> sourceSubstitutionMap = new HashMap<String, String>();
			String origFilesList = System
					.getenv("DRARINEX_EMIT_JAVA_ORIG_SOURCE");
			// Both variables list paths separated by File.pathSeparator and are paired by
			// position, so the i-th original file maps to the i-th new file by canonical path.
			if (!emptyOrNull(origFilesList)) {
				String[] origFiles = origFilesList.split(File.pathSeparator);
				String newFileList = System
						.getenv("DRARINEX_EMIT_JAVA_NEW_SOURCE");
				String[] newFiles = new String[] {};
				if (!emptyOrNull(newFileList)) {
					newFiles = newFileList.split(File.pathSeparator);
				}
				// For example, two original names and one new name give counts 2 and 1, so no
				// substitution is made at all.
				if (origFiles.length != newFiles.length) {
					log
							.println("Warning: source files will not be substituted, as there are different counts of original and new file names");
				} else {
					for (int i = 0; i < origFiles.length; i++) {
						String fullOrigPath = (new File(origFiles[i]))
								.getCanonicalPath();
						String fullNewPath = (new File(newFiles[i]))
								.getCanonicalPath();
						sourceSubstitutionMap.put(fullOrigPath, fullNewPath);
						log.println("Substituting " + fullNewPath + " for "
								+ fullOrigPath);
					}
				}
			}

			ArrayList<String> covEmitJavaCmdArgsList = new ArrayList<String>();
			
			if(use_cov_translate){
				covEmitJavaCmdArgsList.addAll(getCovTranslateCommand());
			}
			else{
				covEmitJavaCmdArgsList.addAll(getCovEmitJavaCommand());
			}
			
			// Scala-only options collected during parsing are forwarded with a leading "--", for
			// example -Xfuture becomes --Xfuture.
			if(isScalaCompilation){
				covEmitJavaCmdArgsList.add("--scala");
				if(scalaVersion != null){
					covEmitJavaCmdArgsList.add("--scala-version");
					covEmitJavaCmdArgsList.add(scalaVersion);
				}
				if(experimental) {
					covEmitJavaCmdArgsList.add("--Xexperimental");
				}
				if(future) {
					covEmitJavaCmdArgsList.add("--Xfuture");
				}
				if(overrideObjects) {
					covEmitJavaCmdArgsList.add("--Yoverride-objects");
				}
				if(overrideVars) {
					covEmitJavaCmdArgsList.add("--Yoverride-vars");
				}
				if(partialUnification) {
					covEmitJavaCmdArgsList.add("--Ypartial-unification");
				}
				for(String macroSetting : macroSettings) {
					covEmitJavaCmdArgsList.add("--Xmacro-settings");
					covEmitJavaCmdArgsList.add(macroSetting);
				}
				for(String plugin : plugins) {
					covEmitJavaCmdArgsList.add("--Xplugin");
					covEmitJavaCmdArgsList.add(plugin);
				}
				for(String disabledPlugin : disabledPlugins) {
					covEmitJavaCmdArgsList.add("--Xplugin-disable");
					covEmitJavaCmdArgsList.add(disabledPlugin);
				}
				for(String pluginsDir : pluginsDirs) {
					covEmitJavaCmdArgsList.add("--Xpluginsdir");
					covEmitJavaCmdArgsList.add(pluginsDir);
				}
				for(String feature : scalaLanguageFeatures) {
					covEmitJavaCmdArgsList.add("--language");
					covEmitJavaCmdArgsList.add(feature);
				}
				if(scalaScript != null){
					covEmitJavaCmdArgsList.add("--Xscript");
					covEmitJavaCmdArgsList.add(scalaScript);
				}
				if(scalaSourceVersion != null){
					covEmitJavaCmdArgsList.add("--Xsource");
					covEmitJavaCmdArgsList.add(scalaSourceVersion);
				}
			}
				
			if (isJackCompilation) 
			{
				covEmitJavaCmdArgsList.add("--jack");
				if (importedlibs != null) {
					covEmitJavaCmdArgsList.add("--import-libraries");
					covEmitJavaCmdArgsList.add(getArrayListString(
							importedlibs, File.pathSeparator, false));
				}
				if(jackVersion != null){
					covEmitJavaCmdArgsList.add("--jack-version");
					covEmitJavaCmdArgsList.add(jackVersion);
				}
			} 
			else 
			{
				// Versions below Version.JAVA2 are sent as "1.2"; all others as their major
				// version string.
				if (sourceVersion != null) {
					covEmitJavaCmdArgsList.add("--source");
					if (sourceVersion.lessThan(Version.JAVA2)) {
						covEmitJavaCmdArgsList.add("1.2");
					} else {
						covEmitJavaCmdArgsList.add(sourceVersion
								.toMajorVersionString());
					}
				}
				covEmitJavaCmdArgsList.add("--javac-version");
				// The drarinex.javac.version property overrides the detected JDK version.
				Version javacVersion = new Version(System.getProperty("drarinex.javac.version", jdkVersion.toString()));
				if(javacVersion.lessThan(Version.JAVA2)){
					covEmitJavaCmdArgsList.add("1.2");					
				}
				else{
					covEmitJavaCmdArgsList.add(javacVersion.toMajorVersionString());
				}
			}
			covEmitJavaCmdArgsList.add("--no-compiler-outputs");
			// An empty targetDir means no -d or --output-dex was given, so no --output-dir is
			// passed.
			if (targetDir.compareTo("") != 0) 
			{
				covEmitJavaCmdArgsList.add("--output-dir");
				covEmitJavaCmdArgsList.add(targetDir);
			}
                       if(annotationProcessingDir != null){
				covEmitJavaCmdArgsList.add("--annotation-processing-dir");
				covEmitJavaCmdArgsList.add(annotationProcessingDir);
                       }

			covEmitJavaCmdArgsList.add("--encoding");
			covEmitJavaCmdArgsList.add(encoding);
			covEmitJavaCmdArgsList.add("--unsupported-encoding-warning");
			

			if (!emptyOrNull(System
					.getenv("DRARINEX_ENABLE_DECOMP"))) {
				covEmitJavaCmdArgsList.add("--enable-decomp");
			}
			if (!emptyOrNull(System
					.getenv("DRARINEX_DISABLE_DECOMP"))) {
				covEmitJavaCmdArgsList.add("--disable-decomp");
			}
			if (!emptyOrNull(System
					.getenv("DRARINEX_ENABLE_DECOMP_BODIES"))) {
				covEmitJavaCmdArgsList.add("--enable-decomp-bodies");
			}
			if (!emptyOrNull(System
					.getenv("DRARINEX_DISABLE_DECOMP_BODIES"))) {
				covEmitJavaCmdArgsList.add("--disable-decomp-bodies");
			}

			if (!emptyOrNull(System
					.getenv("DRARINEX_FAIL_ON_RECOVERABLE_ERROR"))) {
				covEmitJavaCmdArgsList.add("--fail-on-recoverable-error");
			}

			if (!emptyOrNull(System
					.getenv("DRARINEX_ISSUE_RECOVERABLE_ERROR"))) {
				covEmitJavaCmdArgsList.add("--issue-recoverable-error");
			}
			
			if (!emptyOrNull(System
					.getenv("DRARINEX_SKIP_TO_WATCHDOG_RECOVERY"))) {
				covEmitJavaCmdArgsList.add("--skip-to-watchdog-recovery");
			}
			if (!emptyOrNull(System
					.getenv("DRARINEX_SKIP_EMIT_BOOTCLASSPATH"))) {
				covEmitJavaCmdArgsList.add("--skip-emit-bootclasspath");
			}

			if (!emptyOrNull(System.getenv("DRARINEX_KEEP_TEMPORARY_FILES"))) {
				this.keepTemporaryFiles = true;
			}
			
			// The frontend gets the deferral timestamp whenever ECJ or per-class recovery is on;
			// in the Scala case the first half runs from preCompile, so the value passed is still
			// 0.
			if (this.enablePerClassErrorRecovery || this.useEclipseFE) {
				covEmitJavaCmdArgsList.add("--timestamp-before-native-run");
				covEmitJavaCmdArgsList.add(Long.toString(this.timeStampBeforeNativeRun));
			}
			//  Tolerate missing jars.
			covEmitJavaCmdArgsList.add("--tolerate-missing-jars");
			// The canonical path is passed so the frontend writes to the same file this method
			// reads, whatever its working directory.
			covEmitJavaCmdArgsList.add("--invocid-file");
			covEmitJavaCmdArgsList
					.add(covEmitJavaInvocId
							.getCanonicalPath());

			// Support annotation processing frameworks: look for the Lombok jar on the classpath
			String frameworkSupport = System.getenv("DRARINEX_ENABLE_JAVA_ANNOTATION_FRAMEWORK_SUPPORT");
			// The feature is active only when the variable is exactly "1".
			if (!emptyOrNull(frameworkSupport) && frameworkSupport.equals("1")) {
				JarFile jarFile = null;
				for (String cpentry : classpath) {
					try {
						// Entries that are directories or not jars throw here; that is logged only
						// when DRARINEX_DEBUG is set and the scan moves on to the next entry.
						jarFile = new JarFile(cpentry);
						Manifest manifest = jarFile.getManifest();
						Attributes mainAttrs = null;
						String agentClassValue = null;
						if (manifest != null)
							mainAttrs = manifest.getMainAttributes();
						if (mainAttrs != null)
							agentClassValue = mainAttrs.getValue("Agent-Class");
						
						// The Lombok jar is recognized by its Agent-Class.
						if (agentClassValue != null && agentClassValue.equals("lombok.launch.Agent")) {
							// Only the first matching jar is passed, because the loop breaks after
							// it.
							covEmitJavaCmdArgsList.add("--lombok-jar");
							covEmitJavaCmdArgsList.add(cpentry);
							break;
						}
					} catch (IOException e) {
						if (System.getenv("DRARINEX_DEBUG") != null) {
							log.println("WARNING: while attempting to read " + cpentry + " while searching for lombok jar");
							log.println(e);
						}
					} finally {
						if (jarFile != null) {
							try {
								jarFile.close();
							} catch (IOException e) {
								// Lombok jar processing is best effort. We want to move on.
							}
						}
					}
				}			
			}
			
			// Filtered again because the fields may have been changed since preCompile when this
			// runs deferred from postCompile.
			classpath = removeDrarinexJarsFromClassPaths(classpath);
			classpath = removeNonexistentEntriesFromClassPaths(classpath);

			covEmitJavaCmdArgsList.add("--classpath");
			covEmitJavaCmdArgsList.add(getArrayListString(classpath, File.pathSeparator, false));

			covEmitJavaCmdArgsList.add("--sourcepath");
			// Empty source path entries are dropped here but not from the class path, so "a::b" on
			// the source path becomes "a:b" on Unix.
			covEmitJavaCmdArgsList.add(getArrayListString(sourcepath, File.pathSeparator, true));
						
			if(!isJackCompilation){
	
				ArrayList<String> bootclasspath = getBootClassPathArg();
				ArrayList<String> filtered = removeNonexistentEntriesFromClassPaths(bootclasspath);
				// Three cases follow: some boot entries exist, so they are passed; the computed
				// list was empty, so from Java 9 on the system image (--system, or java.home) is
				// passed; or entries were computed but none exists, in which case no boot option
				// is sent.
				if (!filtered.isEmpty()) {
					covEmitJavaCmdArgsList.add("--bootclasspath");
					covEmitJavaCmdArgsList.add(getArrayListString(filtered, File.pathSeparator, false));
				} else { // if bootclasspath is empty
					if (bootclasspath.isEmpty()) {
						if (!jdkVersion.lessThan(Version.JAVA9)) {
							system = ((system != null) ? system : System.getProperty("java.home"));
							covEmitJavaCmdArgsList.add("--system");
							covEmitJavaCmdArgsList.add(system);
						} else {
							log.println("WARNING: unexpectedly encountered an empty bootclasspath in a Java compiler invocation. Will attempt to proceed.");
						}
					}
				}
			}
			
			if (!add_modules.isEmpty()) {
				covEmitJavaCmdArgsList.add("--add-modules");
				covEmitJavaCmdArgsList.add(join(add_modules, ","));
			}
			
			if (limit_modules != null) {
				covEmitJavaCmdArgsList.add("--limit-modules");
				covEmitJavaCmdArgsList.add(limit_modules);
			}
			
			if (modules != null) {
				covEmitJavaCmdArgsList.add("--module");
				covEmitJavaCmdArgsList.add(modules);				
			}
			
			if (module_path != null) {
				covEmitJavaCmdArgsList.add("--module-path");
				covEmitJavaCmdArgsList.add(module_path);				
			}

			if (module_source_path != null) {
				covEmitJavaCmdArgsList.add("--module-source-path");
				covEmitJavaCmdArgsList.add(module_source_path);
			}
			
			if (upgrade_module_path != null) {
				covEmitJavaCmdArgsList.add("--upgrade-module-path");
				covEmitJavaCmdArgsList.add(upgrade_module_path);
			}
			
			for (String export : add_exports) {
				covEmitJavaCmdArgsList.add("--add-exports");
				covEmitJavaCmdArgsList.add(export);				
			}
			
			for (String read : add_reads) {
				covEmitJavaCmdArgsList.add("--add-reads");
				covEmitJavaCmdArgsList.add(read);				
			}
			
			for (String patch_module : patch_modules) {
				covEmitJavaCmdArgsList.add("--patch-module");
				covEmitJavaCmdArgsList.add(patch_module);				
			}
			
			// Marks where the source files begin, so a failure rerun can insert its flag before
			// them.
			int preSourceLength = covEmitJavaCmdArgsList.size();
			// Append each distinct source file argument
			HashSet<String> sourceFileSet = new HashSet<String>();
			for (Iterator<String> it = sourcefiles.iterator(); it.hasNext();) {
				String original_entry = it.next();
				String absolute_entry = (new File(original_entry)).getAbsolutePath();
				String canonical_entry = substituteSourceFile(original_entry,
						sourceSubstitutionMap);
				// Duplicates are detected by canonical path after substitution. The first spelling
				// seen is passed on as its absolute path, or a substituted file as its new path.
				if (!sourceFileSet.add(canonical_entry)) {
					continue;
				} else {
					covEmitJavaCmdArgsList.add(sourceSubstitutionMap.containsValue(canonical_entry) ? canonical_entry : absolute_entry);
				}
			}
			log.println(String.format("Running first half %s with arguments: %s", getFrontendName(), getArgsForLog(covEmitJavaCmdArgsList.toArray(), null, 1)));
			// Only the first listed file's name is logged, or "No Files" when the list is empty.
			String firstFile = "No Files";
			for (Iterator<String> it = sourcefiles.iterator(); it.hasNext();) {
				firstFile = (new File(it.next())).getName();
				break;
			}
			log.printf(
					"[STATUS] Compiling %d Java source files including %s.%n",
					sourceFileSet.size(), firstFile);
			int exit_code = launchCovEmitJava(covEmitJavaCmdArgsList);
			if (exit_code == 0) {
				log.println(String.format("First half %s exited with code 0.", getFrontendName()));
				InputStream fis = null;
				try {
					fis = new FileInputStream(covEmitJavaInvocId);
					BufferedReader idReader = new BufferedReader(
							new InputStreamReader(fis, UTF8));
					// Only the first line is read and parsed as an integer; an empty file, bad
					// number or read error leaves cej_invoc_id null, which disables the second
					// half.
					String line = idReader.readLine();
					if (line == null) {
						throw new IOException(
								"Invocation-id file was empty. Cannot proceed.");
					} else {
						cej_invoc_id = Integer.valueOf(line);
					}
				} catch (Throwable t) {
					cej_invoc_id = null;
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							// Ignore
						}
					}
				}
			} else if(!use_cov_translate) {
				// On a non-zero exit code, rerun cov-emit-java with the failure exit code
				// so that it terminates with the appropriate error code.

				covEmitJavaCmdArgsList.add(preSourceLength,
						"--failure-exit-code");
				covEmitJavaCmdArgsList.add(preSourceLength + 1,
						Integer.toString(exit_code));
				// The flag pair goes in at preSourceLength, so for a list of 40 arguments before
				// the sources the flag lands at index 40 and its value at 41, ahead of every file
				// name.
				launchCovEmitJava(covEmitJavaCmdArgsList);
			}
			if (!keepTemporaryFiles) {
				// The id file is deleted on every path through this method, unless
				// DRARINEX_KEEP_TEMPORARY_FILES is set.
				covEmitJavaInvocId.delete();
			}
		} catch (Throwable t) {
			log.println(String.format("Error launching %s", getFrontendName()));
			t.printStackTrace(log);
		}
	}
	
	/**
	 * For example, ["a","b"] with "," gives "a,b"; an empty list gives "".
	 */
	private String join(ArrayList<String> strings, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strings.size(); i++) {
			sb.append(strings.get(i));
			if (i != strings.size() - 1) {
				sb.append(sep);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Precedence: an explicit -bootclasspath or -Xbootclasspath, then sun.boot.class.path, then
	 * java.boot.class.path, then, before Java 9 only, DRARINEX_EMIT_JAVA_BOOTCLASSPATH. If that
	 * variable is empty the method throws. From Java 9 on, with none of these set, it returns an
	 * empty list.
	 */
	private ArrayList<String> getBootClassPathArg() throws Exception {
		ArrayList<String> result = new ArrayList<String>();
		if (!bootclasspath.isEmpty()) {
			// If the user had set a bootclasspath, we interpret that as if
			// they were setting the default for their environment.
			bootclasspath = constructBootClassPath(bootclasspath, extdirs,
					endorseddirs, pre_bootclasspath, post_bootclasspath);
			// The field itself is replaced with the expanded list, which constructBootClassPath
			// built by modifying the list passed in.
			result = bootclasspath;
		} else {
			String sbcp = System.getProperty("sun.boot.class.path");
			if (sbcp != null && sbcp.length()>0) {
				result = constructBootClassPath(sbcp,
						extdirs, endorseddirs, pre_bootclasspath,
						post_bootclasspath);
			} else {
				String jbcp = System.getProperty("java.boot.class.path");
				if (jbcp != null && jbcp.length()>0) {
					result = constructBootClassPath(jbcp,
							extdirs, endorseddirs, pre_bootclasspath,
							post_bootclasspath);
				} else {
					// From Java 9 on, this branch adds nothing, so the caller receives an empty
					// list and falls back on --system.
					if (jdkVersion.lessThan(Version.JAVA9)) {
						// Neither 'sun.boot.class.path' nor 'java.boot.class.path' is set,
						// so fall back on the environment variable.
						log.println("WARNING: Unable to determine bootclasspath. Falling back on DRARINEX_EMIT_JAVA_BOOTCLASSPATH environment variable.");
						String bootclasspath_env = System.getenv("DRARINEX_EMIT_JAVA_BOOTCLASSPATH");
						if (bootclasspath_env == null || bootclasspath_env.length() == 0) {
							log.println("ERROR: Environment variable DRARINEX_EMIT_JAVA_BOOTCLASSPATH must be a classpathpath to a Java runtime.");
							throw new Exception("Need to define DRARINEX_EMIT_JAVA_BOOTCLASSPATH env variable with path to rt.jar");
						}
						result = constructBootClassPath(bootclasspath_env,
									extdirs, endorseddirs, pre_bootclasspath,
									post_bootclasspath);
					}
				}
			}
		}
		return result;
	}
	
	private ArrayList<String> constructBootClassPath(String path,
			ArrayList<String> ext, ArrayList<String> endorsed,
			ArrayList<String> pre_path, ArrayList<String> post_path) {
		ArrayList<String> path_list = new ArrayList<String>();
		// Splits the path string into entries with options.addAll, then expands it like an
		// explicit list.
		options.addAll(path, path_list);
		return constructBootClassPath(path_list,ext,endorsed,pre_path,post_path);
	}
	
	/**
	 * Builds a boot class path by including: 
	 * 1. Prepended bootclasspaths, bootclasspaths and appended bootclasspaths 
	 * 2. Jar files present in the directories specified in endorseddirs. 
	 * 3. Jar files present in the directories specified in the extdirs. 
	 */
	private ArrayList<String> constructBootClassPath(ArrayList<String> path,
				ArrayList<String> ext, ArrayList<String> endorsed,
				ArrayList<String> pre_path, ArrayList<String> post_path) {
	    // getJarsInDirectory puts each jar found at the front. For example, path [rt.jar] with an
	    // endorsed directory listing a.jar then b.jar becomes [b.jar, a.jar, rt.jar].
	    if (!endorsed.isEmpty()) {
			for (int i = 0; i < endorsed.size(); i++) {
				String ext_dir = endorsed.get(i);
				getJarsInDirectory(new File(ext_dir), path);
			}
		}
		// Walking backwards while inserting at index 0 keeps the given order: pre [p1, p2] on [x]
		// gives [p1, p2, x].
		for (int i = pre_path.size() - 1; i >= 0; i--) {
			path.add(0, pre_path.get(i));
		}
		for (int i = 0; i < post_path.size(); i++) {
			path.add(post_path.get(i));
		}
		ArrayList<String> extJars = null;
		if(!ext.isEmpty()){
			extJars = new ArrayList<String>(ext.size());
			// Extension jars are collected separately and appended last, after the appended boot
			// entries, so they come after everything else.
			for (int i = 0; i < ext.size(); i++) {
				String ext_dir = ext.get(i);
				getJarsInDirectory(new File(ext_dir), extJars);
			}
			for(String extJar : extJars){
				path.add(extJar);
			}
		}
		return removeDrarinexJarsFromClassPaths(path);
	}

	/**
	 * Removes in place and steps i back after each removal so the entry that shifted into the slot
	 * is still checked. Only entries that exist and sit directly in jar_dir are removed, and
	 * nothing is removed when jar_dir is null.
	 */
	private ArrayList<String> removeDrarinexJarsFromClassPaths(ArrayList<String> paths) {
		if (jar_dir != null) {
			for (int i = 0; i < paths.size(); i++) {
				File entry = new File(paths.get(i));
				if (entry.exists()) {
					if (entry.getParentFile() != null &&
							entry.getParentFile().equals(jar_dir)) {
						paths.remove(i);
						i--;
					}
				}
			}
		}
		return paths;
	}
	
	/**
	 * Returns a new list; each caller must use the result, because the argument is not changed.
	 */
	private ArrayList<String> removeNonexistentEntriesFromClassPaths(ArrayList<String> paths) {
		ArrayList<String> result = new ArrayList<String>();
		for(String entry : paths) {
			File f = new File(entry);
			if(f.exists()) {
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * Writes every argument after the first few into a UTF-8 response file, one per line, so long
	 * class paths never hit command-line limits. It runs the process with its output sent to a
	 * temporary log, copies that log into the build log and returns the exit code. Both temporary
	 * files are deleted unless DRARINEX_KEEP_TEMPORARY_FILES is set.
	 */
	protected int launchCovEmitJava(ArrayList<String> covEmitJavaCmdArgsList) throws Exception {
		String[] covEmitJavaCmdArgsArray = covEmitJavaCmdArgsList.toArray(new String[0]);
		File covEmitJavaArgFile = File.createTempFile("cej", "-args.txt", temp_dir);
		File covEmitJavaLogFile = File.createTempFile("cej", "-log.txt", logDir);

		// The arguments to be sent to cov-emit-java/cov-translate are written to a response file.
		// This is to handle lengthy class paths we may encounter
		PrintWriter argsWriter = null;
		// To help with debugging, the first few arguments are not written to the response file, rather they are included directly in the generated command. 
		int num_args_before_response_file = 1;
		if(use_cov_translate){
			// getCovTranslateCommand always returns three elements (binary, --fail-stop,
			// executable name), so those stay on the command line; in direct mode only the binary
			// does, and --dir goes into the response file.
			num_args_before_response_file = getCovTranslateCommand().size();
		}
		List<String> covEmitJavaCommandLine = new LinkedList<String>();
		try {
			argsWriter = new PrintWriter(new OutputStreamWriter(
					new BufferedOutputStream(new FileOutputStream(
							covEmitJavaArgFile, false)), UTF8), true);
			for (int i = 0; i < covEmitJavaCmdArgsArray.length; i++) {
				if (i < num_args_before_response_file) {
					covEmitJavaCommandLine.add(covEmitJavaCmdArgsArray[i]);
					continue;
				} else {
					argsWriter.println(covEmitJavaCmdArgsArray[i]);
				}
			}
		} finally {
			if (argsWriter != null) {
				argsWriter.close();
			}
		}
		//For cov-translate the response file argument starts with --drarinex_resp_file, for cov-emit-java the response file is specified by using @utf8@[path]
		String responseFileSwitch = "--drarinex_resp_file=";
		if(!use_cov_translate){
			responseFileSwitch = "@utf8@";			
		}
		// For example, in direct mode the command becomes the binary followed by
		// "@utf8@/logdir/tmp/cej42-args.txt".
		covEmitJavaCommandLine.add(responseFileSwitch + covEmitJavaArgFile.getCanonicalPath());
		int result;
		try{
			long startTime = System.currentTimeMillis();
			long endTime = startTime;
			log.println(String.format("%s being launched at: %s", getFrontendName(), new Timestamp(startTime)));
			OutputStream cejLogOut = null;
			try {
				cejLogOut = new BufferedOutputStream(new FileOutputStream(covEmitJavaLogFile));
				ProcessRunner proc = new ProcessRunner(cejLogOut, covEmitJavaCommandLine.toArray(new String[0]));
				proc.start();
				// The process output goes to the file rather than the build log, so it can be
				// copied there in one piece after the process ends.
				result = proc.waitForExitCode();
				cejLogOut.flush();
				endTime = System.currentTimeMillis();
			} finally {
				if (cejLogOut != null) {
					try {
						cejLogOut.close();
					} catch (IOException e) {
						// Ignore;
					}
				}
			}
			// A non-zero exit is only logged here; callers decide what to do with the returned
			// code.
			if (result != 0) {
				log.println(String.format("ERROR: %s returned with exit code %s", getFrontendName(), result));
			}
			
			log.println(String.format("%s terminated at: %s", getFrontendName(), new Timestamp(endTime)));
			log.println(String.format("Time spent in %s: %s ms", getFrontendName(), (endTime - startTime)));
			log.println(String.format("The %s output follows:", getFrontendName()));
			InputStream cejLogIn = null;
			try {
				cejLogIn = new BufferedInputStream(new FileInputStream(covEmitJavaLogFile));
				// The frontend's output is copied into the build log after the timing lines.
				ProcessRunner.StreamDrainer drainer = new ProcessRunner.StreamDrainer(cejLogIn, log);
				drainer.drain();
			} finally {
				if (cejLogIn != null) {
					try {
						cejLogIn.close();
					} catch (IOException e1) {
						// Ignore
					}
				}
			}

			if (!keepTemporaryFiles) {
				covEmitJavaLogFile.delete();
			}
		} finally{
			if (!keepTemporaryFiles) {
				covEmitJavaArgFile.delete();
			}
		}
		return result;
	}
	
	private File getJarDirectory() throws Exception{
		// Only a URLClassLoader exposes its URLs, so under any other loader jar_dir is null: no
		// capture jars are filtered and both binary lookups return null.
		ClassLoader cl = getClass().getClassLoader();
		if (cl instanceof URLClassLoader) {
			URLClassLoader ucl = (URLClassLoader)cl;
			URL[] urls = ucl.getURLs();
			for (int i=0; i<urls.length; i++) {
				URL u = urls[i];
				String path = u.getPath();
				if (path.endsWith("capture-compilers.jar")) {
					return new File(u.toURI()).getParentFile();
				}
			}
		}
		return null;
	}
	
	private String getPathToBinary(File bin_dir, String name, String fallback_env_var) throws Exception{
		List<File> files = new LinkedList<File>();
		// The plain name is checked before the ".exe" name, so the plain file wins when both
		// exist.
		File[] possibleFiles = {new File(bin_dir,name), new File(bin_dir,name+".exe")};
		for(File possibleFile : possibleFiles) {
			if(possibleFile.isFile()){
				files.add(possibleFile);
			}
		}
		
		String result = null;
		if(!files.isEmpty()){
			result = files.get(0).getAbsolutePath();
		}
		
		if(result == null) {
			  log.println("WARNING: Unable to find " + name +
					         " executable. Falling back on " + fallback_env_var +
					         " environment variable.");
			  // The environment variable is used only when neither file exists; an unset or empty
			  // value throws, and the launch is logged as failed.
			  result = System.getenv(fallback_env_var);
			  if (emptyOrNull(result)) {
				  log.println("ERROR: Environment variable " + fallback_env_var +
							           " must be a path to the " + name + " executable.");
				  throw new Exception("Need to define " + fallback_env_var + " env variable with path to " + name);
			  }
		}
		return result;
	}
	
	private String getCovTranslateBin() throws Exception {
		String covTranslate = null;
		if (jar_dir != null) {
			// The binaries live in "bin" beside the directory holding capture-compilers.jar.
			covTranslate = getPathToBinary(new File(jar_dir.getParentFile(),"bin"), "cov-translate", "DRARINEX_TRANSLATE_BIN");
		}
		return covTranslate;
	}

	private String getCovEmitJavaBin() throws Exception {
		String covEmitJava = null;
		if (jar_dir != null) {
			covEmitJava = getPathToBinary(new File(jar_dir.getParentFile(),"bin"), "cov-emit-java", "DRARINEX_EMIT_JAVA_BIN");
		}
		return covEmitJava;
	}
	
	private ArrayList<String> getCovTranslateCommand() throws Exception{
		ArrayList<String> results = new ArrayList<String>();

		results.add(getCovTranslateBin());
		results.add("--fail-stop");
		String javaExecutable = System.getProperty("drarinex.executable_name","javac");
		// Reinterprets the property's bytes in the default charset, as is done for the build log
		// path; Scala builds always pass "scala" instead.
		javaExecutable = new String( javaExecutable.getBytes( "ISO-8859-1" ) );
		if(isScalaCompilation){
			javaExecutable = "scala";
		}
		results.add(javaExecutable);
		return results;
	}
	
	private ArrayList<String> getCovEmitJavaCommand() throws Exception{
		ArrayList<String> results = new ArrayList<String>();

		results.add(getCovEmitJavaBin());
		results.add("--dir");
		// The emitter's output directory is derived from drarinex.emit by getIdir.
		results.add(getIdir());
		return results;
	}
	
	private static String substituteSourceFile(String filename,
			HashMap<String, String> modifiedSourceMap) {
		try {
			// Canonicalizing first lets the map keys, which are canonical, match however the file
			// was named; if canonicalization fails the original spelling is returned unchanged.
			filename = (new File(filename)).getCanonicalPath();
		} catch (IOException e) {
			return filename;
		}
		String newFile = modifiedSourceMap.get(filename);
		if (newFile != null) {
			return newFile;
		} else {
			return filename;
		}
	}

	/**
	 * For example, ["a","","b"] with ":" gives "a:b" when discard_empty is true and "a::b" when it
	 * is false.
	 */
	private String getArrayListString(ArrayList<String> list, String sep, boolean discard_empty) {
		StringBuffer output = new StringBuffer();
		boolean has_written = false;
		for (Iterator<String> it = list.iterator(); it.hasNext();) {
			String entry = it.next();
			if(discard_empty && entry.length() == 0)
			{
				continue;
			}
			if(has_written){
				output.append(sep);
			}
			output.append(entry);
			has_written = true;
		}
		return output.toString();
	}

	private String getEnvVarForLog(String name) {
		StringBuffer output = new StringBuffer();
		output.append(name).append("=");
		if (System.getenv(name) != null) {
			output.append(System.getenv(name));
		} else {
			output.append("(unset)");
		}
		return output.toString();
	}
	
	/**
	 * Treats args and additionalFiles as one sequence starting at index first. For example, 3
	 * args, 2 extra files and first 1 print args[1], args[2], extra[0], extra[1]; first 1 is used
	 * to leave out the binary path.
	 */
	private String getArgsForLog(Object[] args, Object[] additionalFiles, int first) {
		int numargs = args.length + (additionalFiles != null ? additionalFiles.length : 0);
		StringBuffer output = new StringBuffer();
		for (int i = first; i < numargs; i++) {
			Object[] argset = (i < args.length ? args : additionalFiles);
			int offset = (argset == args ? 0 : args.length);
			output.append(argset[i - offset]);
			if (i != numargs - 1) {
				output.append(" ");
			}
		}
		return output.toString();
	}

	/**
	 * Recursively expands a directory tree of files into a collection of
	 * filenames
	 */
	private Collection<String> expandDir(File dir) {
		Collection<String> files = new LinkedList<String>();
		expandDirHelper(dir, files);
		return files;
	}

	public static boolean isSourceFile(File file) {
		if (file.isFile()) {
			// Locale.ENGLISH keeps the lowercasing of "I" independent of the default locale, so
			// "A.JAVA" matches everywhere.
			String name = file.getName().toLowerCase(Locale.ENGLISH);
			return name.endsWith(".java") || name.endsWith(".scala");
		} else {
			return false;
		}
	}
	
	public static final boolean isJarFile(File file) {
		if (file.isFile()) {
			String name = file.getName().toLowerCase(Locale.ENGLISH);
			return name.endsWith(".jar");
		} else {
			return false;
		}
	}

	/**
	 * Adds the jar files directly in dir, not in its subdirectories; a missing or non-directory
	 * path adds nothing.
	 */
	private void getJarsInDirectory(File dir, ArrayList<String> fileList){
		if(dir.isDirectory() && dir.exists()){
			File[] jarFiles = dir.listFiles(new FileFilter() {
	            public boolean accept(File file) { return SunJavac.isJarFile(file); }
	        });
			if(jarFiles != null){
				for (int i = 0; i < jarFiles.length; i++) {
					//Each jar found is inserted at the front of the list.
					fileList.add(0, jarFiles[i].getPath());
				}
			}
		}
	}
	
	private void expandDirHelper(File dir, Collection<String> fileCollection) {
		// Adds the source files of each directory before descending into its subdirectories; a
		// directory that cannot be listed is skipped silently.
		File[] javaFiles = dir.listFiles(new FileFilter() {
            public boolean accept(File file) { return SunJavac.isSourceFile(file); }
        });

		if (javaFiles != null) {
			for (int i = 0; i < javaFiles.length; i++) {
				fileCollection.add(javaFiles[i].getPath());
			}
		}

		File[] subDirs = dir.listFiles(new FileFilter() {
            public boolean accept(File file) { return file.isDirectory(); }
        });

		if (subDirs != null) {
			for (int i = 0; i < subDirs.length; i++) {
				expandDirHelper(subDirs[i], fileCollection);
			}
		}
	}

    private String[] expandArgfiles(String[] args) {
		List<String> ret = new LinkedList<String>();
		boolean expandedAnyFiles = false;
		for (int i=0; i<args.length; i++) {
		    String arg = args[i];
		    if (arg.startsWith("@")) {
				expandArgfile(ret, arg.substring(1));
				expandedAnyFiles = true;
		    } else {
				ret.add(arg);
		    }
		}
		if (!expandedAnyFiles) {
		    return args;
		} else {
		    return ret.toArray(new String[ret.size()]);
		}
    }
    
    /**
     * Expand the contents of the given argfile into the List toAddTo.
     * An argfile is a file containing arguments as if they had been supplied on the
     * command line.
     */
    private void expandArgfile(List<String> toAddTo, String fileName) {
		Reader reader = null;
		try {
		    FileInputStream finstr = new FileInputStream(fileName);
		    InputStreamReader instr = new InputStreamReader(
		    		finstr,Charset.defaultCharset().name());
		    reader = new BufferedReader(instr);
		    // Characters from space to U+00FF form words, control characters and space separate
		    // them, '#' starts a comment to the end of the line, and single or double quotes keep
		    // spaces inside one argument.
		    StreamTokenizer tokenizer = new StreamTokenizer(reader);
		    tokenizer.resetSyntax();
		    tokenizer.wordChars(' ','\u00FF');
		    tokenizer.whitespaceChars(0,' ');
		    tokenizer.commentChar('#');
		    tokenizer.quoteChar('"');
		    tokenizer.quoteChar('\'');
		    while (StreamTokenizer.TT_EOF != tokenizer.nextToken()) {
		    	toAddTo.add(tokenizer.sval);
		    }
		} catch (FileNotFoundException e) {
		    log.println("Unable to expand @argfile: " + fileName);
		    e.printStackTrace(log);
		} catch (IOException e) {
		    log.println("Unable to tokenize @argfile: " + fileName);
		    e.printStackTrace(log);
		} finally {
		    if (null != reader) {
				try {
				    reader.close();
				} catch (Throwable e1) {
				}
		    }
		}
    }


	/**
	 * Runs from the shutdown hook registered in preCompile and may also be called directly. The
	 * lock and ranPostCompile make the second half run at most once. The deferred first half (ECJ
	 * front end or per-class recovery) runs here after the compiler has finished, and only if
	 * preCompile deferred it and it has not already run.
	 */
	@Override
	public void postCompile() {
		synchronized (postCompileLock) {
			// The deferred first half runs only if preCompile chose to defer it (a non-zero
			// timestamp) and it has not run yet; its success then sets cej_invoc_id for the second
			// half.
			if ((enablePerClassErrorRecovery || this.useEclipseFE) && !this.ranPreCompile && timeStampBeforeNativeRun != 0){
				launchCovEmitJavaPreCompile();
			}
			if (!ranPostCompile && cej_invoc_id != null) {
				ranPostCompile = true;
				launchCovEmitJavaPostCompile();
			}
		}
	}


	private void launchCovEmitJavaPostCompile() {
		/*
		 * Run the second half of cov-emit-java: Here we pass the invocation
		 * id (which we have from the first cov-emit-java run) together with
		 * the newly generated class files to the same java frontend invoked
		 * earlier. The expectation is that there are no more compiler errors
		 * since the classes have already been compiled but there still exists
		 * a chance of things going wrong.
		 */

		Set<FileModified> newly_compiled = new HashSet<FileModified>();
		// Compares the current outputs against the snapshot from preCompile; a file that was
		// rewritten has a new modification time and so counts as new.
		getChanges(existing, newly_compiled);
		log.println("Output scan: " + existing.size()
				+ " existing classes, " + newly_compiled.size()
				+ " new classes");
		// With no new outputs the second half is skipped entirely, for example when the compiler
		// failed.
		if (newly_compiled.size() == 0) {
			log.println(String.format("Skipping second half %s invocation, no compiler outputs detected", getFrontendName()));
			return;
		}
		try{
			ArrayList<String> compiler_outputs = new ArrayList<String>();			
			for (Iterator<FileModified> it = newly_compiled.iterator(); it
					.hasNext();) {				
				compiler_outputs.add(it
						.next().getFile().getCanonicalPath());
			}
			ArrayList<String> covEmitJavaCmdArgsList = new ArrayList<String>();
			if(use_cov_translate){
				covEmitJavaCmdArgsList.addAll(getCovTranslateCommand());
			}
			else{
				covEmitJavaCmdArgsList.addAll(getCovEmitJavaCommand());
			}
			
			if(isScalaCompilation){
				covEmitJavaCmdArgsList.add("--scala");
				if(scalaVersion != null){
					covEmitJavaCmdArgsList.add("--scala-version");
					covEmitJavaCmdArgsList.add(scalaVersion);
				}
			}
			
			if (targetDir.compareTo("") != 0) 
			{
				covEmitJavaCmdArgsList.add("--output-dir");
				covEmitJavaCmdArgsList.add(targetDir);
			}
			// The id links this run to the first half's results; the files are passed by canonical
			// path, joined with File.pathSeparator.
			covEmitJavaCmdArgsList.add("--invocid");
			covEmitJavaCmdArgsList.add(cej_invoc_id
					.toString());
			covEmitJavaCmdArgsList.add("--no-source");
			covEmitJavaCmdArgsList.add("--compiler-outputs");
			covEmitJavaCmdArgsList.add(getArrayListString(
					compiler_outputs, File.pathSeparator, false));

			if (!emptyOrNull(System
					.getenv("DRARINEX_DISABLE_DECOMP"))) {
				covEmitJavaCmdArgsList.add("--disable-decomp");
			}
			
			if (!emptyOrNull(System
					.getenv("DRARINEX_SKIP_EMIT_BOOTCLASSPATH"))) {
				covEmitJavaCmdArgsList.add("--skip-emit-bootclasspath");
			}

			log.println(String.format("Running second half %s with arguments: %s", getFrontendName(), getArgsForLog(covEmitJavaCmdArgsList.toArray(), null, 1)));
			int exit_code = launchCovEmitJava(covEmitJavaCmdArgsList);
			if (exit_code == 0) {
				log.println(String.format("Second half %s exited with code 0.", getFrontendName()));
			}
		} catch(Throwable t){
			log.println(String.format("Error launching %s", getFrontendName()));
			t.printStackTrace(log);
		}
	}


	/**
	 * With an output directory, that directory is scanned up to 100 levels deep. Otherwise each
	 * source file's directory is scanned at depth -1, meaning its subdirectories are not entered,
	 * and each source path entry up to 100 levels. A directory that appears in both is scanned at
	 * 100, because source path entries are added after the source directories.
	 */
	public void getChanges(Set<FileModified> orig, Set<FileModified> changes){
		if (outputDir != null) {
			findNewFiles(orig, changes, new File(outputDir), 100, new HashSet<String>());
		} else {
			// In case no output dir is set we look for new files in the
			// source dir and the source path
			Map<File, Integer> parentFileToRecursiveDepth = new HashMap<File, Integer>();
			for (Iterator<String> it = sourcefiles.iterator(); it.hasNext();) {
				String sourcefile = it.next();
				File parent = (new File(sourcefile)).getAbsoluteFile()
						.getParentFile();
				if (parent != null) {
					parentFileToRecursiveDepth.put(parent, new Integer(-1));
				} else {
					log.println("Unable to get parent of " + sourcefile);
				}
			}
			for (Iterator<String> it = sourcepath.iterator(); it.hasNext();) {
				parentFileToRecursiveDepth.put(
						new File(it.next()), new Integer(100));
			}
			for (Iterator<Map.Entry<File, Integer>> it = parentFileToRecursiveDepth.entrySet()
					.iterator(); it.hasNext();) {
				Map.Entry<File, Integer> pair = it.next();
				File parent = pair.getKey();
				Integer depth = pair.getValue();
				findNewFiles(orig, changes, parent, depth.intValue(), new HashSet<String>());
			}
		}
	}

	/**
	 * Adds to newly every file with the output extension that is not equal to an entry in
	 * existing. seen_directories holds only the canonical paths on the current descent path, so a
	 * symbolic link cycle stops the recursion, while a directory reached again by another route is
	 * still scanned.
	 */
	public void findNewFiles(Set<FileModified> existing, Set<FileModified> newly,
			File directory, int rec_depth, HashSet<String> seen_directories) {
		if (!directory.isDirectory()) {
			log.println(directory + " is not a directory");
			return;
		}
		
		String canonical_path = null;
		try {
			canonical_path = directory.getCanonicalPath();
			boolean wasNewlyVisited = seen_directories.add(canonical_path);
			if (!wasNewlyVisited) {
				log.println(directory
						+ " appears to be part of a circular symbolic link that has already been visisted, ignoring sources therein.");
				return;
			}	
		} catch (IOException ex) {
			log.println("WARNING: Cannot get canonical path for directory " + directory + ", ignoring sources therein.");
			return;
		}
		
		File[] fa = directory.listFiles();
		if (fa != null) {
			for (int i = 0; i < fa.length; i++) {
				File f = fa[i];
				// A depth of -1 never descends; a depth of 0 logs the skipped subdirectory instead
				// of entering it; a positive depth recurses with one level less.
				if (f.isDirectory() && rec_depth > -1) {
					if (rec_depth > 0) {
						findNewFiles(existing, newly, f, rec_depth - 1, seen_directories);
					} else {
						log.println("Recursive depth reached. Not searching in: "
								+ f);
					}
				} else {
					if (f.getName().endsWith(compilerOutputExtension)) {
						FileModified fm = new FileModified(f, this.log);
						if (!existing.contains(fm)) {
							newly.add(fm);
						}
					}
				}
			}
		} else {
			log.println("Can't list contents of \"directory\": "
					+ directory);
		}
		// Removing the entry on the way out is what limits the cycle check to the current path.
		seen_directories.remove(canonical_path);
	}


	/**
	 * Identifies a file together with its modification time, so the same path written again counts
	 * as a different entry.
	 */
	public static class FileModified
	{
		private File file;

		private long last_modified;
		private PrintStream log;
		
		public FileModified(File f, PrintStream log){
			file = f;
			// The time is read once at construction; a later write to the file does not change
			// this object.
			last_modified = file.lastModified();
			this.log = log;
		}

		public File getFile() {
			return file;
		}
		
		@Override
		public boolean equals(Object obj){
			if(obj == null || (!(obj instanceof FileModified))){
				return false;
			}
			else {
				FileModified other = (FileModified) obj;
				try {
					// Equal only when the modification times match and both canonical paths match;
					// a canonical path failure is logged and treated as not equal.
					return (other.last_modified == this.last_modified && other.file.getCanonicalPath().equals(this.file.getCanonicalPath()));
				} catch (IOException e) {
					log.println(String.format("Failed to get canonical path for file %s. - %s", this.file.getAbsolutePath(), e.getMessage()));
					return false;
				}
			}
		}
		
		@Override
		public int hashCode(){
			/*
			 * Combines the file name and the modification time.
			 */
			return (file.getName().hashCode() + (int)(last_modified % 20));
		}
	}
	
	private void addToSourceFiles( String path )
	{
		File f = new File(path);
		// Directories add every .java and .scala file below them, other files are kept only with a
		// source extension, and anything else is ignored.
		if (f.isDirectory()) {
			sourcefiles.addAll(expandDir(f));
		} else if (isSourceFile(f)) {
			sourcefiles.add(path);
		}
	}
}

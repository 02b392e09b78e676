/*
 * A Java agent that rewrites classes as the JVM loads them. premain first preloads a configured
 * list of classes and applies the capture options. When DRARINEX_EMIT_DB_JAVA is set, it also
 * builds a coverage instrumentor, JaCoCo- or Cobertura-based, and stores it in a static field. It
 * then registers a CaptureAgent transformer. For each class, transform passes the bytes through
 * CompilerInstrumentor, using the compilers chosen from DRARINEX_SITE_CC in the constructor, and
 * then through the static instrumentor if one was built.
 */
package com.drarinex.capture.agent;

import com.drarinex.capture.CaptureUtils;
import com.drarinex.capture.CompilerInfo;
import com.drarinex.capture.CompilerInstrumentor;
import com.drarinex.capture.jacoco.instr.Instrumenter;
import com.drarinex.capture.ta.TACoberturaInstrumentor;
import com.drarinex.capture.ta.TAInstrumentationCache;
import com.drarinex.capture.ta.TAInstrumentationCacheImpl;
import com.drarinex.capture.ta.TAInstrumentor;
import com.drarinex.capture.ta.TAJaCoCoInstrumentor;
import com.drarinex.capture.ta.fakelog4j.Logger;
import com.drarinex.capture.ta.rt.TACallback;
import com.drarinex.capture.ta.rt.TAClassList;
import com.drarinex.capture.ta.rt.TACoberturaCoverageManager;
import com.drarinex.capture.ta.rt.TAConfig;
import com.drarinex.capture.ta.rt.TAConfigImpl;
import com.drarinex.capture.ta.rt.TACoverageManager;
import com.drarinex.capture.ta.rt.TAJaCoCoCoverageManager;
import com.drarinex.capture.ta.rt.TAJaCoCoRuntime;
import com.drarinex.capture.ta.rt.TALogImpl;
import com.drarinex.util.Log;
import com.drarinex.util.LogImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CaptureAgent implements ClassFileTransformer
{
    private static final String DRARINEX_JAVA_COVERAGE_TYPE = "DRARINEX_JAVA_COVERAGE_TYPE";

    /**
     * Codes returned by getCoverageTool; only the JaCoCo code has its own switch case in premain,
     * and every other value takes the Cobertura default branch.
     */
    private static final int COVERAGE_TOOL_COBERTURA = 1;
    private static final int COVERAGE_TOOL_JACOCO = 2;

    /**
     * Filled once in the constructor and passed to CompilerInstrumentor on every transform call;
     * when it is empty, no compiler is matched.
     */
    private List<CompilerInfo> supportedCompilers;
    /**
     * Static so that premain can set it before any CaptureAgent exists; it stays null when
     * DRARINEX_EMIT_DB_JAVA is unset or setup throws before the assignment.
     */
    private static TAInstrumentor taInstrumentor;
	private Log buildLog;

    // ASM API versions: ASM7, ASM5 and ASM4
    public static final int  ASM_VERSION_VANILLA       = com.drarinex.capture.asm.capture.Opcodes.ASM7;
    public static final int  ASM_VERSION_JACOCO        = com.drarinex.capture.asm5.Opcodes.ASM5;
    public static final int  ASM_VERSION_COBERTURA     = com.drarinex.capture.asm.Opcodes.ASM4;

    public CaptureAgent()
    {
		CompilerInfo[] javaCompilers  = CaptureUtils.getInstrumentationClasses("java-capture.properties");
		CompilerInfo[] scalaCompilers = CaptureUtils.getInstrumentationClasses("scala-capture.properties");
		String siteCCString           = System.getenv("DRARINEX_SITE_CC");

		// An unset variable becomes "", which splits to a single empty entry, so neither compiler
		// list is added.
		if (siteCCString == null)
			siteCCString = "";

		// Entries must match exactly after splitting on ';'; for example "javac;scalac" enables
		// both lists, while "javac; scalac" enables only javac because of the leading space.
		List<String> siteCCs = Arrays.asList(siteCCString.split(";"));

		// load only the build language compilers listed in $DRARINEX_SITE_CC
		supportedCompilers = new ArrayList<CompilerInfo>();
		if (siteCCs.contains("javac"))
			supportedCompilers.addAll(Arrays.asList(javaCompilers));
		if (siteCCs.contains("scalac"))
			supportedCompilers.addAll(Arrays.asList(scalaCompilers));

		buildLog = new LogImpl();
    }

	private static boolean beenHereNull = false;
	private static boolean beenHereNotNull = false;

    // !!! THIS METHOD IS CALLED BY THE JVM !!!
    public byte[] transform(final ClassLoader loader,
                            final String className,
                            final Class<?> classBeingRedefined,
                            final ProtectionDomain protectionDomain,
                            final byte[] classfileBuffer)
        throws IllegalClassFormatException
    {
		String osName = System.getProperty("os.name");
		if (!"Mac OS X".equals(osName)) {
			boolean isNull = (loader == null);
			if (!beenHereNull && isNull || !beenHereNotNull && !isNull) {
				String.valueOf(loader);
				if (isNull)
					beenHereNull = true;
				else
					beenHereNotNull = true;
			}
		}



        // First we should instrument any compilers getting run.
        byte[] ret = CompilerInstrumentor.instrumentCompiler(classfileBuffer, supportedCompilers, loader, buildLog);

        // The coverage pass runs on the output of the compiler pass, so a class can receive both
        // rewrites.
        if (taInstrumentor != null) {
            try {
                ret = taInstrumentor.instrumentClass(ret, className, loader);
            }
            catch (final Throwable e) {
                // On any failure, ret keeps the compiler-instrumented bytes and the class loads
                // without coverage instrumentation; the error is never propagated to the JVM.
                e.printStackTrace(System.err);
            }
        }
        return ret;
    }

    /**
     * Gives other code the instrumentor built in premain; it returns null when coverage
     * instrumentation is off or failed to configure.
     */
    public static TAInstrumentor getTAInstrumentor() {
        return taInstrumentor;
    }

    /**
     * Preloading runs before addTransformer, so the preloaded classes are loaded without passing
     * through this agent's transform.
     */
    public static void premain(final String agentArgs,
                               final Instrumentation inst)
    {

		// Only the presence of the variable matters; any value, including an empty one, enables
		// coverage instrumentation.
		final boolean taEnabled = (null != System.getenv("DRARINEX_EMIT_DB_JAVA"));

		preLoad(taEnabled);

        CaptureUtils.setCaptureOptions(agentArgs);

        if (taEnabled)
        {
            // If any step throws, an error is printed and the transformer is still registered
            // below, so compiler instrumentation continues without coverage.
            try {
                final TAConfig taConfig = new TAConfigImpl();
                final Log taLog = new TALogImpl(taConfig);
                TAClassList taClassList = taConfig.createClassList(taLog);
                TAInstrumentationCache taInstrumentationCache = new TAInstrumentationCacheImpl(taConfig, taLog);
                TACoverageManager taCoverageManager = null;

                int coverageTool = getCoverageTool();

                switch (coverageTool) {
                    // JaCoCo
                    case COVERAGE_TOOL_JACOCO:
                        // The JaCoCo runtime receives the Instrumentation handle, and the same
                        // runtime object feeds the coverage manager, the Instrumenter and the
                        // instrumentor.
                        final TAJaCoCoRuntime jacocoRuntime = new TAJaCoCoRuntime(taLog, taConfig, inst);
                        taCoverageManager = new TAJaCoCoCoverageManager(taConfig, taLog, jacocoRuntime);
                        TACallback.init(taCoverageManager, taClassList, taConfig);
                        final Instrumenter instrumenter =
                                new Instrumenter(jacocoRuntime.getExecutionDataAccessorGenerator());

                        taInstrumentor = new TAJaCoCoInstrumentor(taClassList, taInstrumentationCache,
                                taConfig, taLog, jacocoRuntime, instrumenter);
                        break;
                    // Cobertura
                    default:
                        // In this branch Logger.init runs after taInstrumentor is assigned, so a
                        // failure there leaves the instrumentor set.
                        taCoverageManager = new TACoberturaCoverageManager(taConfig, taLog);
                        TACallback.init(taCoverageManager, taClassList, taConfig);
                        taInstrumentor = new TACoberturaInstrumentor(taClassList, taInstrumentationCache,
                                                                     taConfig, taLog);
                        Logger.init(taLog);

                        break;
                }
            }
            catch (final Exception e) {
                System.err.println("[ERROR] Failed to configure TA for java. Skipping instrumentation.");
                e.printStackTrace();
            }
        }

        inst.addTransformer(new CaptureAgent());
    }

    /**
     * Splits on ':' or ';'; for example "a.B:c.D;e.F" yields three names. These names are added to
     * the preload list even when they also appear in the no-preload list.
     */
    private static List<String> getForcedPreloadClasses()
    {
        List<String> result = new ArrayList<String>();
        String fpcs = System.getenv("DRARINEX_PRELOAD_CLASSES");

        if (fpcs == null) { return result; }

        String[] names = fpcs.split("[:;]");

        for (int i = 0; i < names.length; i++) {
            result.add(names[i]);
        }

        return result;
    }

    /**
     * When the variable is unset, the exclusion list is just java.util.UUID; setting the variable
     * replaces that default rather than extending it.
     */
    private static List<String> getNoPreloadClasses() {

        final String npcs = System.getenv("DRARINEX_NO_PRELOAD_CLASSES");

        List<String> result = new ArrayList<String>();

        if (npcs == null) {
            result.add("java.util.UUID");
        } else {
            // For example "x.Y;z.W" excludes both classes and no longer excludes java.util.UUID.
            String[] names = npcs.split("[:;]");
            for (int i = 0; i < names.length; i++) {
                result.add(names[i]);
            }
        }

        return result;
    }

    /**
     * Reads "preload-classes", or "preload-classes-ta" when taEnabled is true, from the agent's
     * class loader. Each class named there is loaded, and each of its public constructors is
     * called with placeholder arguments. Every failure is swallowed and reported only when
     * DRARINEX_DEBUG_PRELOAD is set.
     */
    private static void preLoad(final boolean taEnabled)
    {
        boolean debug = (null != System.getenv("DRARINEX_DEBUG_PRELOAD"));
        ClassLoader cl = CaptureAgent.class.getClassLoader();

        List<String> npcs = getNoPreloadClasses();
        List<String> fpcs = getForcedPreloadClasses();

        // Only a warning: forced names are appended after filtering, so the no-preload list never
        // removes them.
        if ((System.getenv("DRARINEX_NO_PRELOAD_CLASSES") != null) && (fpcs.isEmpty() == false)) {
            System.err.println("[WARNING] Found both DRARINEX_PRELOAD_CLASSES and DRARINEX_NO_PRELOAD_CLASSES.");
            System.err.println("          Classes listed in NO_PRELOAD will have no effect on those in PRELOAD.");
        }

        // A null loader means the agent was loaded by the bootstrap loader, and then nothing is
        // preloaded.
        if (cl != null) {
            InputStream is = null;
            try {

                is = cl.getResourceAsStream(String.format("preload-classes%s", taEnabled ? "-ta" : ""));
                if (is == null) {
                    if (debug) { System.err.println("Preload: Unable to load 'preload-classes'."); }
                } else {
                    InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                    BufferedReader br = new BufferedReader(isr);

                    List<String> clazzList = new ArrayList<String>();

                    String className = "";
                    // Lines are used as read, without trimming, so a trailing space makes both the
                    // exclusion match and the later load fail.
                    while ((className = br.readLine()) != null) {
                        if (npcs.contains(className)) { continue; }
                        clazzList.add(className);
                    }

                    // add forced classes
                    for (String clazzFromEnv : fpcs) {
                        clazzList.add(clazzFromEnv);
                        if (debug) {
                            System.out.println(String.format("Preload: Forcing preload of class: %s", clazzFromEnv));
                        }
                    }


                    for (String name : clazzList) {

                        Class<?> clazz = null;

                        if (debug) {
                            System.err.println(String.format("PreLoad: Loading class %s", name));
                        }

                        try {
                            // Class.forName with one argument uses CaptureAgent's defining loader
                            // and initializes the class, which runs its static initializers here.
                            clazz = Class.forName(name);
                            // Only public constructors are returned, so classes without one are
                            // loaded and initialized but not constructed.
                            final Constructor<?>[] constructors = clazz.getConstructors();
                            for (Constructor<?> constructor : constructors) {

                                Class<?>[] parameterTypes = constructor.getParameterTypes();
                                List<Object> args = new ArrayList<Object>(parameterTypes.length);

                                for (Class<?> parameterType : parameterTypes) {
                                    args.add(valueForType(parameterType));
                                }

                                try {
                                    if (debug) {
                                        System.out.println(String.format("Preload: Constructing %s", constructor.toString()));
                                    }
                                    // The new instance is discarded. Each constructor has its own
                                    // catch, so one failing constructor does not stop the
                                    // remaining ones.
                                    constructor.newInstance(args.toArray());
                                } catch (Throwable t) {
                                    if (debug) {
                                        System.out.println(String.format("Preload: Error constructing %s", constructor.toString()));
                                    }
                                }
                            }

                            if (debug) {
                                System.out.println(String.format("Preload: Loaded %s", clazz.toString()));
                            }
                        }
                        catch (Throwable t) {
                            if (debug) {
                                System.out.println(String.format("Preload: Unable to load class: %s", name));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                if (debug) { System.err.println("Preload IOException: "); }
                if (debug) { e.printStackTrace(); }
            } finally {
                // Closing the underlying stream is enough, because the readers wrap it and hold no
                // other resource.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            }
        }
    }

    /**
     * Primitive parameters need non-null boxed values, because reflective invocation rejects null
     * for a primitive; booleans get TRUE, chars a space and numeric types zero. Reference types
     * get null.
     */
    private static Object valueForType(Class<?> parameterType) {
        if (parameterType.isPrimitive()) {
            if (boolean.class.equals(parameterType)) { return Boolean.TRUE; }
            else if (char.class.equals(parameterType)) { return ' '; }
            else if (byte.class.equals(parameterType)) { return (byte) 0; }
            else if (short.class.equals(parameterType)) { return (short) 0; }
            else if (int.class.equals(parameterType)) { return 0; }
            else if (long.class.equals(parameterType)) { return 0L; }
            else if (float.class.equals(parameterType)) { return 0.0f; }
            else if (double.class.equals(parameterType)) { return 0.0; }
            // "void" does not appear as a parameter value
        }
        return null;
    }

    /**
     * The match is exact and case-sensitive, so "JaCoCo" or an unset variable selects Cobertura.
     */
    private static int getCoverageTool() {
        final String coverageTool = System.getenv(DRARINEX_JAVA_COVERAGE_TYPE);
        if(coverageTool != null && coverageTool.equals("jacoco")) {
            return COVERAGE_TOOL_JACOCO;
        }
        else {
            return COVERAGE_TOOL_COBERTURA;
        }
    }
}

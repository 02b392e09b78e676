package com.drarinex.capture.sandbox;

import com.drarinex.capture.inst.APIOptions;
import com.drarinex.capture.inst.CompilerInstrumentation;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * What rewritten compilers call. The instrumentation (SunJavac) comes from capture-compilers.jar
 * beside the agent jar, through a class loader of its own whose parent is this class's loader, so
 * both sides share APIOptions and CompilerInstrumentation.
 */
public final class InstrumentationSandbox {
    private static ClassLoader compilersLoader;

    private InstrumentationSandbox() {
    }

    public static synchronized Object getCompilerInstrumentation(String captureArgs, APIOptions options) {
        try {
            if (compilersLoader == null) {
                File agentJar = new File(InstrumentationSandbox.class.getProtectionDomain().getCodeSource()
                        .getLocation().toURI());
                URL compilersJar = new File(agentJar.getParentFile(), "capture-compilers.jar").toURI().toURL();
                compilersLoader = new URLClassLoader(new URL[] {compilersJar},
                        InstrumentationSandbox.class.getClassLoader());
            }
            return compilersLoader.loadClass("com.drarinex.capture.inst.sun.SunJavac")
                    .getConstructor(String.class, APIOptions.class)
                    .newInstance(captureArgs, options);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The instrumentation logs the compiler's call stack from the frame after this one.
     */
    public static String[] callPreCompile(Object instrumentation, String[] args, String[] additionalFiles) {
        return ((CompilerInstrumentation) instrumentation).preCompile(args, additionalFiles);
    }

    public static void callPostCompile(Object instrumentation) {
        ((CompilerInstrumentation) instrumentation).postCompile();
    }

    /**
     * With forceDebugOn, every -g option is replaced by one leading "-g", so the compiler writes
     * full debug information; otherwise args come back as they are.
     */
    public static String[] forceDebugArg(String[] args, boolean forceDebugOn, PrintStream log) {
        if (!forceDebugOn) {
            return args;
        }
        List<String> result = new ArrayList<String>();
        result.add("-g");
        for (String arg : args) {
            if (arg.startsWith("-g")) {
                log.println("Dropping debug option " + arg);
            } else {
                result.add(arg);
            }
        }
        log.println("Forcing debug option -g");
        return result.toArray(new String[result.size()]);
    }
}

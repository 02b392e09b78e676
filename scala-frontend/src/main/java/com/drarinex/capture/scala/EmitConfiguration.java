/*
 * Holds all settings that CommandLineProcessor.process collects, as public mutable fields set once
 * through the constructor; compileOnly is the only derived value.
 */
package com.drarinex.capture.scala;

public class EmitConfiguration {

    /**
     * Empty when --dir was not given, which is what compileOnly tests; a null value would make
     * compileOnly throw NullPointerException.
     */
    public String emitDir;
    public String tmpDir;
    public String outputDir;
    public String invocId;
    public boolean dumpNativeAST;
    public boolean skipXrefs;
    public String classPath;
    public String sourcePath;
    public String bootClassPath;
    public boolean verbose;
    public boolean force;
    public boolean dumpTimings;
    /**
     * Input paths left after option parsing; the array reference is stored as given, so later
     * changes to the caller's array show here.
     */
    public String[] files;

    // Scala settings
    public String scalaVersion;
    public boolean experimental;
    public boolean future;
    public String[] macroSettings;
    public String[] plugins;
    public String[] disabledPlugins;
    public String[] pluginsDirs;
    public String script;
    public String sourceVersion;
    public String[] languageFeatures;
    public boolean overrideObjects;
    public boolean overrideVars;
    public boolean partialUnification;

    /**
     * ICU name of the source encoding, taken from the JVM's file.encoding property rather than
     * from a command-line option.
     */
    public String encoding;

    public boolean failOnRecoverableError;

    /**
     * Parameter order does not match field order: the two flags come first and outputDir comes
     * before tmpDir. Many neighboring parameters are Strings, so swapping two of them still
     * compiles.
     */
    public EmitConfiguration( //
            boolean dumpNativeAST, //
            boolean skipXrefs, //
            String emitDir, //
            String outputDir, //
            String tmpDir, //
            String invocId, //
            String classPath, //
            String sourcePath, //
            String bootClassPath, //
            boolean verbose, //
            boolean force, //
            boolean dumpTimings, //
            String[] files, //
            String scalaVersion, //
            boolean experimental, //
            boolean future, //
            String[] macroSettings, //
            String[] plugins, //
            String[] disabledPlugins, //
            String[] pluginsDirs, //
            String script, //
            String sourceVersion, //
            String[] languageFeatures, //
            boolean overrideObjects, //
            boolean overrideVars, //
            boolean partialUnification, //
            String encoding, //
            boolean failOnRecoverableError //
            ) {
        this.dumpNativeAST = dumpNativeAST;
        this.skipXrefs = skipXrefs;
        this.emitDir = emitDir;
        this.outputDir = outputDir;
        this.tmpDir = tmpDir;
        this.invocId = invocId;
        this.classPath = classPath;
        this.sourcePath = sourcePath;
        this.bootClassPath = bootClassPath;
        this.verbose = verbose;
        this.force = force;
        this.dumpTimings = dumpTimings;
        this.files = files;
        this.scalaVersion = scalaVersion;
        this.experimental = experimental;
        this.future = future;
        this.macroSettings = macroSettings;
        this.plugins = plugins;
        this.disabledPlugins = disabledPlugins;
        this.pluginsDirs = pluginsDirs;
        this.script = script;
        this.sourceVersion = sourceVersion;
        this.languageFeatures = languageFeatures;
        this.overrideObjects = overrideObjects;
        this.overrideVars = overrideVars;
        this.partialUnification = partialUnification;
        this.encoding = encoding;
        this.failOnRecoverableError = failOnRecoverableError;
    }

    /**
     * True exactly when emitDir is the empty string, which is the value CommandLineProcessor
     * leaves when --dir is missing.
     */
    public boolean compileOnly() {
        return emitDir.isEmpty();
    }
}

package com.drarinex.capture.inst;

/**
 * Base class for the language-specific code that instruments a compiler
 * command line invoked by a build system.
 */
public abstract class CompilerInstrumentation {

    /**
     * Set once by the constructor and never changed; subclasses read it through getCaptureArgs().
     */
    private String captureArgs;

    /**
     * Only captureArgs is kept from the constructor arguments.
     */
    public CompilerInstrumentation(String captureArgs, APIOptions options) {
        this.captureArgs = captureArgs;
    }

    /**
     * Called before the compiler runs; returns the command line to use.
     *
     * @param compilerCommandLine The compiler command line.
     * @param additionalFiles     Further source files or directories, or null.
     */
    public abstract String[] preCompile(String[] compilerCommandLine, String[] additionalFiles);

    /**
     * Called after the compiler has run.
     */
    public abstract void postCompile();

    protected String getCaptureArgs() {
        return captureArgs;
    }
}

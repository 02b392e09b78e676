package com.drarinex.capture;

/**
 * One compiler entry point from java-capture.properties or scala-capture.properties: the method to
 * rewrite, the options dialect handed to the instrumentation and the APIInstrumentor that rewrites
 * it. Class names are dotted, the descriptor is a JVM method descriptor.
 */
public class CompilerInfo {
    private final String className;
    private final String methodName;
    private final String descriptor;
    private final String optionsClassName;
    private final String instrumentorClassName;

    public CompilerInfo(String className, String methodName, String descriptor,
                        String optionsClassName, String instrumentorClassName) {
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.optionsClassName = optionsClassName;
        this.instrumentorClassName = instrumentorClassName;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public String getOptionsClassName() {
        return optionsClassName;
    }

    public String getInstrumentorClassName() {
        return instrumentorClassName;
    }
}

package com.drarinex.capture.ta.rt;

/**
 * Contains configuration for tests instrumentation. Uses regular expressions for various checks
 * against names of classes, annotations and methods.
 * Classes are instrumented if their name and related annotation match the configuration. Methods are instrumented
 * if their name and related annotation match the configuration. There can also be certain
 * annotation fields defined to specify the expected exception of a test method.
 */
public class TATestConfig {
    private String classAcceptRegex = null;
    private String methodAcceptRegex = null;
    private String classAnnotationAcceptRegex = null;
    private String methodAnnotationAcceptRegex = null;
    private String methodAnnotationExpectedFieldRegex = null;
    /**
     * For class and method names, a null regex accepts everything. For annotations and
     * expected-exception fields, a null regex accepts nothing.
     */
    public TATestConfig(String classAcceptRegex, String methodAcceptRegex, String classAnnotationAcceptRegex, String methodAnnotationAcceptRegex, String methodAnnotationExpectedFieldRegex) {
        this.classAcceptRegex = classAcceptRegex;
        this.methodAcceptRegex = methodAcceptRegex;
        this.classAnnotationAcceptRegex = classAnnotationAcceptRegex;
        this.methodAnnotationAcceptRegex = methodAnnotationAcceptRegex;
        this.methodAnnotationExpectedFieldRegex = methodAnnotationExpectedFieldRegex;
    }
    /**
     * True when class selection also needs a matching annotation, not just a matching name.
     */
    public boolean checksClassAnnotation() {
        return classAnnotationAcceptRegex != null;
    }
    public boolean checksMethodAnnotation() {
        return methodAnnotationAcceptRegex != null;
    }
    public boolean instrumentClassWithAnnotation(String desc) {
        // String.matches needs the whole descriptor to match, not a substring of it.
        return classAnnotationAcceptRegex != null && desc.matches(classAnnotationAcceptRegex);
    }
    public boolean instrumentMethodWithAnnotation(String desc) {
        return methodAnnotationAcceptRegex != null && desc.matches(methodAnnotationAcceptRegex);
    }
    public boolean instrumentMethodWithName(String methodName) {
        // A null regex accepts every method name.
        return methodAcceptRegex == null || methodName.matches(methodAcceptRegex);
    }
    public boolean instrumentClassWithName(String className) {
        return classAcceptRegex == null || className.matches(classAcceptRegex);
    }
    public boolean isExpectedExceptionAnnotationField(String name) {
        // With no regex configured, no annotation field is treated as naming an expected
        // exception.
        return methodAnnotationExpectedFieldRegex != null && name.matches(methodAnnotationExpectedFieldRegex);
    }
}

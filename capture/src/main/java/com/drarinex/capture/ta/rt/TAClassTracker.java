/*
 * Receives a class's declaration, methods and annotations as they are visited, and answers whether
 * the class and each method should be instrumented.
 */
package com.drarinex.capture.ta.rt;

public interface TAClassTracker {
    void visitClass(String className, boolean isInterface, String[] interfaces);

    void visitClassAnnotation(String name);

    void visitMethod(String methodName, boolean isAbstract, boolean isConstructor);

    void visitMethodAnnotation(String annotationName);

    boolean tryInstrumentingClass();

    boolean tryInstrumentingMethod();

    boolean instrumentMethod();

    boolean isExpectedExceptionAnnotationField(String fieldName);
}

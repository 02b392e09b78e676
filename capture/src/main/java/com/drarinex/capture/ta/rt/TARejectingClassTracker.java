/*
 * Ignores every visit and answers false to every query. TAConfigImpl.createClassTracker returns it
 * when no test configuration is loaded, so no class or method is chosen for instrumentation.
 */
package com.drarinex.capture.ta.rt;

public class TARejectingClassTracker implements TAClassTracker {

    @Override
    public void visitMethodAnnotation(String annotationClassName) {}

    @Override
    public void visitMethod(String methodName, boolean isAbstract, boolean isConstructor) {}

    @Override
    public void visitClassAnnotation(String annotationClassName) {}

    @Override
    public void visitClass(String className, boolean isInterface, String[] interfaces) {}

    @Override
    public boolean tryInstrumentingMethod() {
        return false;
    }

    @Override
    public boolean tryInstrumentingClass() {
        return false;
    }

    @Override
    public boolean isExpectedExceptionAnnotationField(String fieldName) {
        return false;
    }

    @Override
    public boolean instrumentMethod() {
        return false;
    }
}

package com.drarinex.capture.ta.rt;

/**
 * The java test filter works by looking for classes that match a certain regex. 
 * In order to support instrumentation filters with multiple test classes. 
 * We need to consult multiple states.
 * The following class wraps two test state instances, which are used for disjunction 
 */
public class TACompositeClassTrackerImpl implements TAClassTracker {
    private TAClassTracker A;
    private TAClassTracker B;

    /**
     * Both trackers must be non-null, because every call goes to both. Nesting composites combines
     * more than two configurations.
     */
    public TACompositeClassTrackerImpl(TAClassTracker A, TAClassTracker B) {
        this.A = A;
        this.B = B;
    }

    /**
     * Each visit goes to A and then B, so both trackers see the same class and method events in
     * the same order.
     */
    @Override
    public void visitClass(String className, boolean isInterface, String[] interfaces) {
        A.visitClass(className, isInterface, interfaces);
        B.visitClass(className, isInterface, interfaces);
    }

    @Override
    public void visitClassAnnotation(String annotationName) {
        A.visitClassAnnotation(annotationName);
        B.visitClassAnnotation(annotationName);
    }

    @Override
    public void visitMethod(String methodName, boolean isAbstract, boolean isConstructor) {
        A.visitMethod(methodName, isAbstract, isConstructor);
        B.visitMethod(methodName, isAbstract, isConstructor);
    }

    @Override
    public void visitMethodAnnotation(String methodAnnotation) {
        A.visitMethodAnnotation(methodAnnotation);
        B.visitMethodAnnotation(methodAnnotation);
    }

    /**
     * The decision is a disjunction. When A answers true, B is not asked for this query.
     */
    @Override
    public boolean tryInstrumentingClass() {
        return A.tryInstrumentingClass() || B.tryInstrumentingClass();
    }

    @Override
    public boolean tryInstrumentingMethod() {
        return A.tryInstrumentingMethod() || B.tryInstrumentingMethod();
    }

    @Override
    public boolean instrumentMethod() {
        return A.instrumentMethod() || B.instrumentMethod();
    }

    @Override
    public boolean isExpectedExceptionAnnotationField(String fieldName) {
        return A.isExpectedExceptionAnnotationField(fieldName) || B.isExpectedExceptionAnnotationField(fieldName);
    }
}

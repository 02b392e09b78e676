/*
 * Decides, as a class is visited, whether the class and each of its methods get instrumented, by
 * checking names, interfaces and annotations against a TATestConfig. Calls go visitClass, then one
 * visitClassAnnotation per class annotation, then for each method visitMethod followed by its
 * visitMethodAnnotation calls, with the verdicts read through the three query methods. The class
 * flag starts true and is only ever cleared, so its verdict carries over to every later call on
 * the same instance.
 */
package com.drarinex.capture.ta.rt;

/**
 * The one and only {@link TAClassTracker} implementation.
 * This is usually the class tracker to use, but there can be situations
 * when another implementation is needed.
 */
public class TASingleClassTrackerImpl implements TAClassTracker {
    final static String ignoreInterfacesRegex = "com/drarinex/capture/ta/rt/(DoNotInstrument|Instrumented)";

    private boolean tryInstrumentingClass = false;
    private boolean instrumentBasedOnAnnotations = false;
    private boolean tryInstrumentingMethod = false;
    private boolean instrumentMethod = false;

    private TATestConfig taTestConfig;

    public TASingleClassTrackerImpl(TATestConfig taTestConfig) {
        this.taTestConfig = taTestConfig;
        tryInstrumentingClass = true;
        // With no class annotation regex configured, the annotation check passes up front;
        // otherwise it stays false until a matching visitClassAnnotation call, which must come
        // before any visitMethod.
        instrumentBasedOnAnnotations = !taTestConfig.checksClassAnnotation();
    }

    public void visitClass(String className, boolean isInterface, String[] interfaceNames) {
        if (isInterface) {
            tryInstrumentingClass = false;
        } else if (taTestConfig.instrumentClassWithName(className)) {
            for (String interfaceName : interfaceNames) {
                // matches needs the whole slash-separated internal name to match, so only these
                // two exact interface names exclude the class.
                if (interfaceName.matches(ignoreInterfacesRegex)) {
                    tryInstrumentingClass = false;
                    break;
                }
            }
        } else {
            tryInstrumentingClass = false;
        }
    }

    public void visitClassAnnotation(String desc) {
        if (taTestConfig.instrumentClassWithAnnotation(desc)) {
            instrumentBasedOnAnnotations = true;
        }
    }

    public void visitMethod(String name, boolean isAbstract, boolean isConstructor) {
        tryInstrumentingMethod = !isAbstract && !isConstructor && tryInstrumentingClass() && instrumentBasedOnAnnotations && taTestConfig.instrumentMethodWithName(name);
        // Without a method annotation regex, a method passes on its name alone; otherwise it stays
        // false until visitMethodAnnotation finds a match.
        instrumentMethod = tryInstrumentingMethod && !taTestConfig.checksMethodAnnotation();
    }

    public boolean isExpectedExceptionAnnotationField(String name) {
        return taTestConfig.isExpectedExceptionAnnotationField(name);
    }

    public void visitMethodAnnotation(String desc) {
        // The OR keeps an earlier match when a method has several annotations.
        instrumentMethod = instrumentMethod || taTestConfig.instrumentMethodWithAnnotation(desc);
    }

    public boolean tryInstrumentingClass() {
        return tryInstrumentingClass;
    }

    public boolean tryInstrumentingMethod() {
        return tryInstrumentingMethod;
    }

    public boolean instrumentMethod() {
        return instrumentMethod;
    }
}

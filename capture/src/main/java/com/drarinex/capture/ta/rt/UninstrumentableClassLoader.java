package com.drarinex.capture.ta.rt;

/**
 * A {@link ClassLoader} that should not load classes that cannot be instrumented by {@link TAPrepare}.
 * For example, classes from jre local storage cannot be instrumented.
 */
public class UninstrumentableClassLoader extends ClassLoader {
    /**
     * This only passes the parent through. None of ClassLoader's loading methods are overridden.
     */
    public UninstrumentableClassLoader(ClassLoader parent) {
        super(parent);
    }
}

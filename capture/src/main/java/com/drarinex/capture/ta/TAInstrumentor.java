package com.drarinex.capture.ta;

/**
 * Interface for a test analyzer class instrumentor.
 *
 * Takes the java class file bytes, and a ClassLoader and returns new java class file bytes.
 *
 */
public interface TAInstrumentor
{
    /**
     * Returns the new class file bytes; the loader resolves referenced types.
     */
    public byte[] instrumentClass(byte[] classBytes, String className, ClassLoader loader);
    /**
     * Hook for releasing resources before the process terminates.
     */
    public void aboutToTerminate();
}

package com.drarinex.capture.ta;

import com.drarinex.capture.asm.ClassReader;
import com.drarinex.capture.ta.rt.TACallback;
import com.drarinex.capture.ta.rt.TAClassList;
import com.drarinex.capture.ta.rt.TAConfig;
import com.drarinex.capture.ta.rt.TAUtils;
import com.drarinex.util.Log;

/**
 * What both coverage instrumentors share: only classes on the class list are instrumented, and
 * their instrumented bytes are kept in the instrumentation cache under the MD5 of the original
 * bytes. The global test runs from construction until the process ends; at exit it is saved and
 * the subclass finishes (Cobertura writes meta.ser, JaCoCo shuts its runtime down).
 */
public abstract class TAAbstractInstrumentor implements TAInstrumentor
{
    private final TAClassList taClassList;
    private final TAInstrumentationCache taInstrumentationCache;
    protected final TAConfig taConfig;
    protected final Log taLog;

    /**
     * TACallback must already be initialised, so that the global test can start here.
     */
    public TAAbstractInstrumentor(TAClassList taClassList, TAInstrumentationCache taInstrumentationCache,
                                  TAConfig taConfig, Log taLog)
    {
        this.taClassList = taClassList;
        this.taInstrumentationCache = taInstrumentationCache;
        this.taConfig = taConfig;
        this.taLog = taLog;

        TACallback.startGlobalTest();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                aboutToTerminate();
            }
        });
    }

    /**
     * Classes not on the list come back unchanged. A null result (instrumentation failed) is
     * returned as is and not cached.
     */
    @Override
    public byte[] instrumentClass(byte[] classBytes, String className, ClassLoader loader)
    {
        if (className == null || !taClassList.shouldInstrument(className)) {
            return classBytes;
        }
        if (!isInstrumentationReusable()) {
            return runInstrumentation(classBytes, className, loader);
        }
        String md5 = TAUtils.md5(classBytes);
        byte[] cached = taInstrumentationCache.getCachedInstClass(className, md5);
        if (cached != null) {
            taLog.logDebug("instrumentation cache hit: " + className);
            return cached;
        }
        taLog.logDebug("instrumenting: " + className);
        byte[] instrumented = runInstrumentation(classBytes, className, loader);
        if (instrumented != null) {
            taInstrumentationCache.setCachedInstClass(className, instrumented, md5);
        }
        return instrumented;
    }

    /**
     * The global test is saved before instrumentorEnd, which may shut the coverage runtime down.
     */
    @Override
    public void aboutToTerminate()
    {
        TACallback.endGlobalTest();
        instrumentorEnd();
    }

    /**
     * Whether instrumented bytes may be cached and reused by a later run.
     */
    boolean isInstrumentationReusable()
    {
        return true;
    }

    abstract byte[] runInstrumentation(byte[] classBytes, String className, ClassLoader loader);

    abstract void instrumentorEnd();

    /**
     * The major version of the class file (bytes 6-7), e.g. 51 for Java 7.
     */
    int getClassVersion(ClassReader classReader)
    {
        return classReader.readUnsignedShort(6);
    }

    int getClassVersion(com.drarinex.capture.asm5.ClassReader classReader)
    {
        return classReader.readUnsignedShort(6);
    }
}

package com.drarinex.capture.ta;

import com.drarinex.capture.asm5.ClassReader;
import com.drarinex.capture.asm5.ClassVisitor;
import com.drarinex.capture.asm5.ClassWriter;
import com.drarinex.capture.asm5.Opcodes;
import com.drarinex.capture.jacoco.instr.Instrumenter;
import com.drarinex.capture.jacoco.runtime.RuntimeData;
import com.drarinex.capture.ta.rt.DoNotInstrument;
import com.drarinex.capture.ta.rt.TAClassList;
import com.drarinex.capture.ta.rt.TAConfig;
import com.drarinex.capture.ta.rt.TAJaCoCoRuntime;
import com.drarinex.util.Log;

/**
 * Instrument jacoco-instrumented classes by jacoco and test analyzer
 * class instrumentator.
 *
 * The test analyzer instrumentor is chained after the jacoco instrumentator.
 * The jacoco-instrumented class file is represented in memory for
 * the duration of chain instrumentation.
 *
 */
public class TAJaCoCoInstrumentor extends TAAbstractInstrumentor implements DoNotInstrument, TAInstrumentor {
    private final Instrumenter instrumenter;
    private final TAJaCoCoRuntime runtime;

    /**
     * The JaCoCo runtime is started here with fresh RuntimeData, so it is running before any class
     * is instrumented. instrumentorEnd shuts it down.
     */
    public TAJaCoCoInstrumentor(TAClassList taCompiledClassList,
                              TAInstrumentationCache taInstrumentationCache,
                              TAConfig taConfig,
                              Log taLog,
                              TAJaCoCoRuntime runtime,
                              Instrumenter instrumenter
            ) throws Exception
    {
        super(taCompiledClassList, taInstrumentationCache, taConfig, taLog);
        this.instrumenter = instrumenter;
        this.runtime = runtime;

        runtime.startup(new RuntimeData());
    }

    /**
     * Only the system_class runtime reaches its data the same way in every run; the others build
     * a key of their own run into the instrumented class, so such classes are never reused.
     */
    @Override
    boolean isInstrumentationReusable()
    {
        return TAConfig.JACOCO_RUNTIME_SYSTEM_CLASS.equals(taConfig.getJaCoCoRuntime());
    }

    /**
     * Only one class is instrumented at a time, because the instrumenter and runtime are shared.
     */
    @Override
    synchronized byte[] runInstrumentation(byte[] classBytes, String className, ClassLoader loader)
    {
        try {
           // JaCoCo runs first, and the test visitor then rewrites JaCoCo's output, so the
           // callbacks wrap the coverage probes.
           byte[] jacocoInstBytes = instrumenter.instrument(classBytes, className);

           // jacoco instrumentation would not instrument classes under some circumstances. In
           // that case, "null" will be returned, and class file should be left untouched.
           if (null == jacocoInstBytes) {
               return classBytes;
           }

           /* Apply TA instrumentator */
           ClassReader classReader = new ClassReader(jacocoInstBytes);
           int readerFlags = 0;
           int writerFlags = ClassWriter.COMPUTE_MAXS;
           // class file version >= 50
           if (getClassVersion(classReader) >= Opcodes.V1_6) {
               // StackMapFrames
               readerFlags = ClassReader.EXPAND_FRAMES;
               writerFlags = ClassWriter.COMPUTE_FRAMES;
           }

           final ClassWriter classWriter = new TAJaCoCoClassWriter(writerFlags, loader, taLog);
           final ClassVisitor testVisitor = new TATestClassVisitor(classWriter, taConfig, loader, taLog);
           classReader.accept(testVisitor, readerFlags);
           return classWriter.toByteArray();
        } catch (RuntimeException e) {
            taLog.log(e);
        } catch (Exception e) {
            taLog.log(e);
        } catch (LinkageError e) {
            taLog.log(e);
        }
        return null;
    }

    @Override
    synchronized void instrumentorEnd()
    {
        // Catches Throwable so that a shutdown failure never escapes termination.
        try {
            if (runtime.isStarted()) {
                runtime.shutdown();
            }
        } catch (Throwable e) {
            taLog.log(e);
        }
    }
}

/*
 * Rewrites compiler entry points in a class file as it loads. The class name is read with ASM and
 * matched against the CompilerInfo entries. A ClassVisitor then wraps each method whose name and
 * descriptor match an entry with that entry's instrumentor, built reflectively through its (int,
 * String, CompilerInfo, Log, MethodVisitor) constructor. Frames are recomputed, with type merging
 * delegated to CommonClassWriter over the given loader, and any failure gives back the original
 * bytes.
 */
package com.drarinex.capture;

import com.drarinex.capture.agent.CaptureAgent;
import com.drarinex.capture.asm.capture.ClassReader;
import com.drarinex.capture.asm.capture.ClassVisitor;
import com.drarinex.capture.asm.capture.ClassWriter;
import com.drarinex.capture.asm.capture.MethodVisitor;
import com.drarinex.capture.classwriter.CommonClassWriter;
import com.drarinex.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class CompilerInstrumentor {

    private CompilerInstrumentor() {
    }

    /**
     * Rewrites the compiler entry points of this class that the list names, each with the
     * APIInstrumentor its CompilerInfo names. Any other class, or one that fails, comes back as the
     * input bytes.
     */
    public static byte[] instrumentCompiler(final byte[] classfile, List<CompilerInfo> compilers,
                                            final ClassLoader loader, final Log log) {
        // An empty list skips parsing, and the caller gets back the very array it passed in.
        if (compilers.isEmpty()) {
            return classfile;
        }
        try {
            ClassReader reader = new ClassReader(classfile);
            // ASM reports internal names such as pkg/Main, while entries use dotted names, so the
            // name is converted before comparing.
            String className = reader.getClassName().replace('/', '.');
            final List<CompilerInfo> matches = new ArrayList<CompilerInfo>();
            for (CompilerInfo compilerInfo : compilers) {
                if (compilerInfo.getClassName().equals(className)) {
                    matches.add(compilerInfo);
                }
            }
            if (matches.isEmpty()) {
                return classfile;
            }

            final int flags = ClassWriter.COMPUTE_FRAMES;
            // Frames are recomputed, and the common superclasses are read from the class files of
            // the compiler's own loader, never loaded.
            final CommonClassWriter common = new CommonClassWriter(CaptureAgent.ASM_VERSION_VANILLA, flags, loader, log);
            // Passing the reader makes the writer start from its constant pool.
            ClassWriter writer = new ClassWriter(reader, flags) {
                @Override
                protected String getCommonSuperClass(String type1, String type2) {
                    return common.getCommonSuperClass(type1, type2);
                }
            };
            // EXPAND_FRAMES is needed because AdviceAdapter's newLocal comes from
            // LocalVariablesSorter, which accepts only expanded frames.
            reader.accept(new ClassVisitor(CaptureAgent.ASM_VERSION_VANILLA, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                                 String[] exceptions) {
                    // The writer's visitor is made first, so an unmatched method is copied through
                    // unchanged and a matched one is wrapped around it.
                    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                    for (CompilerInfo compilerInfo : matches) {
                        if (compilerInfo.getMethodName().equals(name) && compilerInfo.getDescriptor().equals(desc)) {
                            log.logDebug(String.format("Instrumenting %s.%s%s with %s", compilerInfo.getClassName(), name,
                                    desc, compilerInfo.getInstrumentorClassName()));
                            try {
                                // A missing instrumentor class or constructor becomes
                                // IllegalStateException, which the outer catch turns into the
                                // original bytes.
                                return (MethodVisitor) Class.forName(compilerInfo.getInstrumentorClassName())
                                        .getConstructor(int.class, String.class, CompilerInfo.class, Log.class,
                                                MethodVisitor.class)
                                        .newInstance(access, desc, compilerInfo, log, mv);
                            } catch (Exception e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                    return mv;
                }
            }, ClassReader.EXPAND_FRAMES);
            return writer.toByteArray();
        } catch (Throwable t) {
            // Catching Throwable also covers linkage errors raised while rewriting.
            log.log("Failed to instrument a compiler class; it runs uninstrumented.");
            log.log(t);
            return classfile;
        }
    }
}

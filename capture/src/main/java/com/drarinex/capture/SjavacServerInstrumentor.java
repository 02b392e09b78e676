/*
 * Supplies the bytecode for the three hooks APIInstrumentor exposes when rewriting a compiler
 * method. The push hook emits a static call that takes a String and an APIOptions from the operand
 * stack and leaves an Object. The pre-compile and post-compile hooks each log, then emit a single
 * POP that drops the top stack value instead of adding emit logic.
 */
package com.drarinex.capture;

import com.drarinex.capture.asm.capture.MethodVisitor;
import com.drarinex.capture.asm.capture.Opcodes;
import com.drarinex.util.Log;

public class SjavacServerInstrumentor extends APIInstrumentor {

    public SjavacServerInstrumentor(int access, String desc,
            CompilerInfo compilerInfo, Log log, MethodVisitor mv) {
        super(access, desc, compilerInfo, log, mv);
    }

    @Override
    public void instrumentPushInstrumentation() {
        visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/drarinex/capture/sandbox/InstrumentationSandbox",
                        "getCompilerInstrumentation",
                        "(Ljava/lang/String;Lcom/drarinex/capture/inst/APIOptions;)Ljava/lang/Object;");
    }

    @Override
    public void instrumentPreCompile() {
        log.logDebug(String.format("Instrumenting %s.%s to prevent it from launching any precompile emits.",
                compilerInfo.getClassName(), compilerInfo.getMethodName()));
        visitInsn(Opcodes.POP);
    }

    @Override
    public void instrumentPostCompile(final int opcode) {
        log.logDebug(String.format("Instrumenting %s.%s to prevent it from launching any postcompile emits.",
                compilerInfo.getClassName(), compilerInfo.getMethodName()));
        visitInsn(Opcodes.POP);
    }
}

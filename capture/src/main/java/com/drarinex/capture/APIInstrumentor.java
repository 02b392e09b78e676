package com.drarinex.capture;

import com.drarinex.capture.agent.CaptureAgent;
import com.drarinex.capture.asm.capture.MethodVisitor;
import com.drarinex.capture.asm.capture.Opcodes;
import com.drarinex.capture.asm.capture.Type;
import com.drarinex.capture.asm.capture.commons.AdviceAdapter;
import com.drarinex.util.Log;

/**
 * Rewrites a compiler entry point: on entry it makes the instrumentation object
 * (InstrumentationSandbox.getCompilerInstrumentation(captureArgs, new options dialect)) and keeps
 * it in a new local, then hands it to the pre-compile hook; on every exit (return or throw) it
 * hands it to the post-compile hook. Each hook finds the instrumentation object on the stack top
 * and consumes it.
 */
public class APIInstrumentor extends AdviceAdapter {
    protected final Log log;
    protected final CompilerInfo compilerInfo;
    private int instrumentationLocal;

    public APIInstrumentor(int access, String desc, CompilerInfo compilerInfo, Log log, MethodVisitor mv) {
        super(CaptureAgent.ASM_VERSION_VANILLA, mv, access, compilerInfo.getMethodName(), desc);
        this.log = log;
        this.compilerInfo = compilerInfo;
    }

    @Override
    protected void onMethodEnter() {
        String captureArgs = CaptureUtils.getCaptureOptions();
        if (captureArgs == null) {
            visitInsn(Opcodes.ACONST_NULL);
        } else {
            visitLdcInsn(captureArgs);
        }
        String options = compilerInfo.getOptionsClassName().replace('.', '/');
        visitTypeInsn(Opcodes.NEW, options);
        visitInsn(Opcodes.DUP);
        visitMethodInsn(Opcodes.INVOKESPECIAL, options, "<init>", "()V", false);
        instrumentPushInstrumentation();

        instrumentationLocal = newLocal(Type.getType(Object.class));
        storeLocal(instrumentationLocal);
        loadLocal(instrumentationLocal);
        instrumentPreCompile();
    }

    @Override
    protected void onMethodExit(int opcode) {
        loadLocal(instrumentationLocal);
        instrumentPostCompile(opcode);
    }

    /**
     * Takes the capture arguments and the options object from the stack and leaves the
     * instrumentation object.
     */
    public void instrumentPushInstrumentation() {
        visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/drarinex/capture/sandbox/InstrumentationSandbox",
                        "getCompilerInstrumentation",
                        "(Ljava/lang/String;Lcom/drarinex/capture/inst/APIOptions;)Ljava/lang/Object;", false);
    }

    /**
     * Hands the method's String[] argument (the compiler command line) to the instrumentation and
     * lets the compiler go on with the command line it gives back.
     */
    public void instrumentPreCompile() {
        int argsSlot = ((methodAccess & Opcodes.ACC_STATIC) != 0) ? 0 : 1;
        for (Type argumentType : Type.getArgumentTypes(methodDesc)) {
            if (argumentType.getDescriptor().equals("[Ljava/lang/String;")) {
                break;
            }
            argsSlot += argumentType.getSize();
        }
        visitVarInsn(Opcodes.ALOAD, argsSlot);
        visitInsn(Opcodes.ACONST_NULL);
        visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/drarinex/capture/sandbox/InstrumentationSandbox",
                        "callPreCompile",
                        "(Ljava/lang/Object;[Ljava/lang/String;[Ljava/lang/String;)[Ljava/lang/String;", false);
        visitVarInsn(Opcodes.ASTORE, argsSlot);
    }

    /**
     * Hands the instrumentation object to its postCompile (the deferred first half and the second
     * half) as the compile returns or throws.
     */
    public void instrumentPostCompile(final int opcode) {
        visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/drarinex/capture/sandbox/InstrumentationSandbox",
                        "callPostCompile",
                        "(Ljava/lang/Object;)V", false);
    }
}

package com.drarinex.capture;

import com.drarinex.capture.asm.capture.MethodVisitor;
import com.drarinex.util.Log;

/**
 * Jack's entry point: the command line is rebuilt from the live Options object by
 * JackInstrumentation, which hands it to the instrumentation.
 */
public class JackInstrumentor extends APIInstrumentor {

    public JackInstrumentor(int access, String desc, CompilerInfo compilerInfo, Log log, MethodVisitor mv) {
        super(access, desc, compilerInfo, log, mv);
    }

    @Override
    public void instrumentPreCompile() {
        JackInstrumentation.instrumentPreCompile(this, compilerInfo.getClassName().replace('.', '/'), methodDesc);
    }
}

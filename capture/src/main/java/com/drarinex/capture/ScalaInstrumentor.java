package com.drarinex.capture;

import com.drarinex.capture.asm.capture.MethodVisitor;
import com.drarinex.util.Log;

/**
 * scalac's Global$Run.compile(List): the command line is rebuilt from the compiler's settings
 * and the source list by ScalaInstrumentation, which hands it to the instrumentation.
 */
public class ScalaInstrumentor extends APIInstrumentor {

    public ScalaInstrumentor(int access, String desc, CompilerInfo compilerInfo, Log log, MethodVisitor mv) {
        super(access, desc, compilerInfo, log, mv);
    }

    @Override
    public void instrumentPreCompile() {
        ScalaInstrumentation.instrumentPreCompile(this, compilerInfo.getClassName().replace('.', '/'), methodDesc);
    }
}

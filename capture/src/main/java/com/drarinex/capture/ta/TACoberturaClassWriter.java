/*
 * An ASM ClassWriter whose common superclass lookup, which ASM uses when it computes frames, goes
 * to CommonClassWriter, which reads class file headers through the given loader rather than
 * loading the classes.
 */
package com.drarinex.capture.ta;

import com.drarinex.capture.asm.ClassWriter;
import com.drarinex.capture.asm.Opcodes;
import com.drarinex.capture.classwriter.CommonClassWriter;
import com.drarinex.util.Log;

/**
 * Wrapper class for ClassWriter which contains the custom implementation of
 * getCommonSuperClass (using CommonClassWriter)
 *
 */
public class TACoberturaClassWriter extends ClassWriter
{
    private CommonClassWriter writer;

    public TACoberturaClassWriter(int flags, ClassLoader loader, Log taLog)
    {
        super(flags);
        // CommonClassWriter ignores ASM4 and flags; only the loader and the log are used.
        writer = new CommonClassWriter(Opcodes.ASM4, flags, loader, taLog);
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        return  writer.getCommonSuperClass(type1,type2);
    }
}

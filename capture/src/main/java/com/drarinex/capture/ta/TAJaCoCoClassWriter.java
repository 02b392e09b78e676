/*
 * Subclasses ClassWriter so frame computation asks a CommonClassWriter for the common superclass
 * of two types, instead of using the base class's own lookup.
 */
package com.drarinex.capture.ta;

import com.drarinex.capture.asm5.ClassWriter;
import com.drarinex.capture.asm5.Opcodes;
import com.drarinex.capture.classwriter.CommonClassWriter;
import com.drarinex.util.Log;

/**
 * Wrapper class for ClassWriter which contains the custom implementation of
 * getCommonSuperClass (using CommonClassWriter)
 *
 */
public class TAJaCoCoClassWriter extends ClassWriter
{
    private CommonClassWriter writer;

    public TAJaCoCoClassWriter(int flags, ClassLoader loader, Log taLog)
    {
        super(flags);
        // Gets the same flags and the class loader passed in by the instrumentor, so type lookups
        // go through that loader.
        writer = new CommonClassWriter(Opcodes.ASM5, flags, loader, taLog);
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        return  writer.getCommonSuperClass(type1,type2);
    }
}

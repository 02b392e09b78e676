package com.drarinex.capture.classwriter;

import com.drarinex.capture.asm.capture.ClassReader;
import com.drarinex.capture.asm.capture.Opcodes;
import com.drarinex.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * The common superclass computation shared by the class writers of the Cobertura and JaCoCo ASM
 * copies, so it depends on neither; the headers are read with the agent's own ASM. Types are read as class files through the given loader and are never
 * loaded, because a transformer must not load the class it is rewriting.
 */
public class CommonClassWriter
{
    private ClassLoader loader;
    private Log log;

    /**
     * api and flags are those of the caller's ASM copy; only the loader and the log are used here.
     */
    public CommonClassWriter(int api, int flags, ClassLoader loader, Log log)
    {
        this.loader = loader;
        this.log = log;
    }

    /**
     * Same answer as ASM's ClassWriter.getCommonSuperClass on internal names: type1 when type2 is
     * type1 or a subtype of it, type2 for the reverse, java/lang/Object when either is an interface
     * or cannot be read, else the nearest superclass of type1 that type2 extends.
     */
    public String getCommonSuperClass(String type1, String type2)
    {
        try {
            if (isAssignableFrom(type1, type2)) {
                return type1;
            }
            if (isAssignableFrom(type2, type1)) {
                return type2;
            }
            if (readClass(type1).isInterface || readClass(type2).isInterface) {
                return "java/lang/Object";
            }
            String c = type1;
            do {
                c = readClass(c).superName;
            } while (!isAssignableFrom(c, type2));
            return c;
        } catch (IOException e) {
            log.logDebug("getCommonSuperClass(" + type1 + ", " + type2 + "): " + e);
            return "java/lang/Object";
        }
    }

    /**
     * True when type is target, or target is among its superclasses and their interfaces.
     */
    private boolean isAssignableFrom(String target, String type) throws IOException
    {
        if (type == null) {
            return false;
        }
        if (type.equals(target)) {
            return true;
        }
        ClassInfo info = readClass(type);
        for (String i : info.interfaces) {
            if (isAssignableFrom(target, i)) {
                return true;
            }
        }
        return isAssignableFrom(target, info.superName);
    }

    private static class ClassInfo
    {
        boolean isInterface;
        String superName;
        String[] interfaces;
    }

    /**
     * Reads the access flags, superclass and interfaces from the class file header.
     */
    private ClassInfo readClass(String type) throws IOException
    {
        String resource = type + ".class";
        InputStream is = (loader != null) ? loader.getResourceAsStream(resource)
                                          : ClassLoader.getSystemResourceAsStream(resource);
        if (is == null) {
            throw new IOException("class file not found: " + resource);
        }
        try {
            ClassReader reader = new ClassReader(is);
            ClassInfo info = new ClassInfo();
            info.isInterface = (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0;
            info.superName = reader.getSuperName();
            info.interfaces = reader.getInterfaces();
            return info;
        } finally {
            is.close();
        }
    }
}

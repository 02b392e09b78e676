/*
 * Stand-in support code (not the maker's), used by the cov-emit-java stand-in: reads a class
 * file's own name and its SourceFile attribute, with ASM.
 */
package com.drarinex.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class ClassFile {
    /** {internal class name, SourceFile or null}, or null when the file is no class file. */
    static String[] read(Path p) {
        final String[] info = new String[2];
        try {
            new ClassReader(Files.readAllBytes(p)).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public void visit(int version, int access, String name, String signature, String superName,
                                  String[] interfaces) {
                    info[0] = name;
                }

                @Override
                public void visitSource(String source, String debug) {
                    info[1] = source;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}

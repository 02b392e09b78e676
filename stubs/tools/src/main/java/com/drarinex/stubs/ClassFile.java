/*
 * Stand-in support code (not the maker's), used by the cov-emit-java stand-in: reads a class
 * file's own name and its SourceFile attribute.
 */
package com.drarinex.stubs;

import java.io.*;
import java.nio.file.*;

final class ClassFile {
    /** {internal class name, SourceFile or null}, or null when the file is no class file. */
    static String[] read(Path p) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(p)))) {
            if (in.readInt() != 0xCAFEBABE) return null;
            in.readInt(); // minor, major version
            int n = in.readUnsignedShort();
            String[] utf = new String[n];
            int[] cls = new int[n];
            for (int i = 1; i < n; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 1: utf[i] = in.readUTF(); break;
                    case 7: cls[i] = in.readUnsignedShort(); break;
                    case 8: case 16: case 19: case 20: in.readUnsignedShort(); break;
                    case 15: in.readUnsignedByte(); in.readUnsignedShort(); break;
                    case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: in.readInt(); break;
                    case 5: case 6: in.readLong(); i++; break;
                    default: return null;
                }
            }
            in.readUnsignedShort(); // access flags
            String name = utf[cls[in.readUnsignedShort()]];
            in.readUnsignedShort(); // super class
            in.skipBytes(2 * in.readUnsignedShort()); // interfaces
            for (int m = 0; m < 2; m++) { // fields, then methods
                for (int k = in.readUnsignedShort(); k > 0; k--) {
                    in.skipBytes(6);
                    skipAttributes(in);
                }
            }
            String sourceFile = null;
            for (int k = in.readUnsignedShort(); k > 0; k--) {
                String an = utf[in.readUnsignedShort()];
                int len = in.readInt();
                if ("SourceFile".equals(an)) sourceFile = utf[in.readUnsignedShort()];
                else in.skipBytes(len);
            }
            return new String[] {name, sourceFile};
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        for (int k = in.readUnsignedShort(); k > 0; k--) {
            in.readUnsignedShort();
            in.skipBytes(in.readInt());
        }
    }
}

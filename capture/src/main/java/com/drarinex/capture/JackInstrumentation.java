/*
 * Emits bytecode, through an ASM LocalVariablesSorter, that rebuilds a Jack compiler command line
 * where it is inserted and passes it to InstrumentationSandbox.callPreCompile.
 * instrumentPreCompile expects the instrumentor object on the operand stack and reads four fields
 * of the Jack options object by reflection. It then calls the public static add* helpers below in
 * a fixed order, and each helper appends to one shared ArrayList local. The resulting argv holds
 * -jack and --jack-version, then the optional -cp, --import-libraries and --output-dex pairs, then
 * each input source path. The helpers are reached through the emitted INVOKESTATIC calls, so they
 * run inside the instrumented program, not while the code is being instrumented.
 */
package com.drarinex.capture;

import com.drarinex.capture.asm.capture.Opcodes;
import com.drarinex.capture.asm.capture.Type;
import com.drarinex.capture.asm.capture.commons.LocalVariablesSorter;
import com.drarinex.capture.sandbox.InstrumentationSandbox;

public class JackInstrumentation {
    /**
     * Separator for joined library lists, chosen on first need from the os.name property and then
     * kept for the life of the class.
     */
    static String libsep = null;

    /**
     * Emits the whole argv-building sequence; the caller must have left the instrumentor reference
     * on top of the operand stack, and className gives its type for the new local.
     */
    public static void instrumentPreCompile(LocalVariablesSorter sorter, String className, String sig) {
        // Local slot read as the options object in the instrumented method; for any descriptor
        // other than the one below, slot 0 is used.
        int optionsVar = 0;
        if (sig.equals("(Ljava/lang/Class;Lcom/android/jack/Options;Lcom/android/sched/util/RunnableHooks;)V")) {
            // The Options object is held in local slot 1 for this signature
            optionsVar = 1;
        }

        // get instrumentor object
        int instrumentorLocal = sorter.newLocal(Type.getObjectType(className));
        // Storing and reloading leaves the instrumentor at the bottom of the stack while every
        // block below leaves the stack as it found it, so the final call to callPreCompile takes
        // it as its first argument.
        sorter.visitVarInsn(Opcodes.ASTORE, instrumentorLocal);
        sorter.visitVarInsn(Opcodes.ALOAD, instrumentorLocal);

        // Local variables creation
        int constructed_argv = sorter.newLocal(Type.getObjectType("java/util/ArrayList;"));
        int classpath = sorter.newLocal(Type.getObjectType("java/lang/String;"));
        int imported_libraries = sorter.newLocal(Type.getObjectType("java/util/List;"));
        int output_dex = sorter.newLocal(Type.getObjectType("java/io/File;"));
        int input_sources = sorter.newLocal(Type.getObjectType("java/util/List;"));
        // The list must exist before any helper call, since each block below loads it from this
        // local.
        new_ArrayList(sorter, constructed_argv);

        // Add Jack option
        sorter.visitVarInsn(Opcodes.ALOAD, constructed_argv);
        sorter.visitMethodInsn(Opcodes.INVOKESTATIC, "com/drarinex/capture/JackInstrumentation",
            "addJackOption",
            "(Ljava/util/ArrayList;)V"
        );

        // Add jack version option
        addJackVersionToList(sorter, constructed_argv);

        // Classpath
        getOptionValue(sorter, optionsVar, classpath, "classpath", "java/lang/String");
        sorter.visitVarInsn(Opcodes.ALOAD, constructed_argv);
        sorter.visitVarInsn(Opcodes.ALOAD, classpath);
        sorter.visitMethodInsn(Opcodes.INVOKESTATIC, "com/drarinex/capture/JackInstrumentation",
            "addClasspath",
            "(Ljava/util/ArrayList;Ljava/lang/String;)V"
        );

        // Imported libraries
        getOptionValue(sorter, optionsVar, imported_libraries, "importedLibraries", "java/util/List");
        sorter.visitVarInsn(Opcodes.ALOAD, constructed_argv);
        sorter.visitVarInsn(Opcodes.ALOAD, imported_libraries);
        sorter.visitMethodInsn(Opcodes.INVOKESTATIC, "com/drarinex/capture/JackInstrumentation",
            "addImportedLibraries",
            "(Ljava/util/ArrayList;Ljava/util/List;)V"
        );

        // Output dex
        getOptionValue(sorter, optionsVar, output_dex, "out", "java/io/File");
        sorter.visitVarInsn(Opcodes.ALOAD, constructed_argv);
        sorter.visitVarInsn(Opcodes.ALOAD, output_dex);
        sorter.visitMethodInsn(Opcodes.INVOKESTATIC, "com/drarinex/capture/JackInstrumentation",
            "addOutputDex",
            "(Ljava/util/ArrayList;Ljava/io/File;)V"
        );

        // Input sources
        getOptionValue(sorter, optionsVar, input_sources, "inputSources", "java/util/List");
        sorter.visitVarInsn(Opcodes.ALOAD, constructed_argv);
        sorter.visitVarInsn(Opcodes.ALOAD, input_sources);
        sorter.visitMethodInsn(Opcodes.INVOKESTATIC, "com/drarinex/capture/JackInstrumentation",
            "addInputSources",
            "(Ljava/util/ArrayList;Ljava/util/List;)V"
        );

        // Call preCompile
        sorter.visitVarInsn(Opcodes.ALOAD, constructed_argv);
        sorter.visitMethodInsn(Opcodes.INVOKESTATIC, "com/drarinex/capture/JackInstrumentation",
            "callPreCompile",
            "(Ljava/lang/Object;Ljava/util/ArrayList;)V"
        );
    }

    private static void new_ArrayList(LocalVariablesSorter sorter, int arrlist) {
        sorter.visitTypeInsn(Opcodes.NEW, "java/util/ArrayList");
        sorter.visitInsn(Opcodes.DUP);
        sorter.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/ArrayList",
            "<init>",
            "()V"
        );
        sorter.visitVarInsn(Opcodes.ASTORE, arrlist);
    }

    /**
     * Emits options.getClass().getDeclaredField(optionName), makes the field accessible, reads it
     * from the options object, casts it to optionType and stores it into the optionValue local;
     * getDeclaredField only sees fields declared on the runtime class itself, not inherited ones.
     */
    private static void getOptionValue(LocalVariablesSorter sorter, int optionsVar, int optionValue, String optionName, String optionType) {
        sorter.visitVarInsn(Opcodes.ALOAD, optionsVar);
        sorter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object",
            "getClass",
            "()Ljava/lang/Class;"
        );
        sorter.visitLdcInsn(optionName);
        sorter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class",
            "getDeclaredField",
            "(Ljava/lang/String;)Ljava/lang/reflect/Field;"
        );
        // DUP keeps a second Field reference for the get call, because setAccessible consumes one
        // copy.
        sorter.visitInsn(Opcodes.DUP);
        // The int constant 1 serves as the boolean true that setAccessible takes.
        sorter.visitLdcInsn(1);
        sorter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Field",
            "setAccessible",
            "(Z)V"
        );
        sorter.visitVarInsn(Opcodes.ALOAD, optionsVar);
        sorter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Field",
            "get",
            "(Ljava/lang/Object;)Ljava/lang/Object;"
        );
        sorter.visitTypeInsn(Opcodes.CHECKCAST, optionType);
        sorter.visitVarInsn(Opcodes.ASTORE, optionValue);

    }

    /**
     * Leaves argv, the release code and the sub-release code on the stack in that order, matching
     * the (ArrayList, int, int) parameters of addJackVersion; Jack.getVersion is called once for
     * each number.
     */
    private static void addJackVersionToList(LocalVariablesSorter sorter, int constructed_argv) {
        sorter.visitVarInsn(Opcodes.ALOAD, constructed_argv);
        sorter.visitMethodInsn(Opcodes.INVOKESTATIC, "com/android/jack/Jack",
            "getVersion",
            "()Lcom/android/sched/util/Version;"
        );
        sorter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/android/sched/util/Version",
            "getReleaseCode",
            "()I"
        );
        sorter.visitMethodInsn(Opcodes.INVOKESTATIC, "com/android/jack/Jack",
                "getVersion",
                "()Lcom/android/sched/util/Version;"
        );
        sorter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/android/sched/util/Version",
                "getSubReleaseCode",
                "()I"
        );
        sorter.visitMethodInsn(Opcodes.INVOKESTATIC, "com/drarinex/capture/JackInstrumentation",
                "addJackVersion",
                "(Ljava/util/ArrayList;II)V"
        );
    }

    /**
     * The list is turned into a String array before InstrumentationSandbox takes over, with null
     * as the third argument.
     */
    public static void callPreCompile(Object instrumentor, java.util.ArrayList<String> argv) {
        InstrumentationSandbox.callPreCompile(instrumentor, argv.toArray(new String[1]), null);
    }

    /**
     * The first path goes in bare, and libsep is only resolved once a second path arrives; e.g.
     * "a.jack" then "b.jack" gives "a.jack:b.jack" on a non-Windows host and "a.jack;b.jack" on
     * Windows.
     */
    public static void appendLibraryToStringBuilder(String libpath, StringBuilder dest) {
        if (dest.length() == 0) {
            dest.append(libpath);
        } else {
            if (libsep == null) {
                if (System.getProperty("os.name").contains("Windows")) {
                    libsep = ";";
                } else {
                    libsep = ":";
                }
            }
            dest.append(libsep + libpath);
        }
    }

    public static void addJackOption(java.util.ArrayList<String> args) {
        args.add("-jack");
    }

    public static void addClasspath(java.util.ArrayList<String> args, String classpath) {
        // An empty classpath adds neither the flag nor a value.
        if (classpath.length() != 0) {
            args.add("-cp");
            args.add(classpath);
        }
    }

    public static void addImportedLibraries(java.util.ArrayList<String> args, java.util.List<java.io.File> imported_libraries) {
        StringBuilder importedlibs_sb = new StringBuilder();
        for (java.io.File library : imported_libraries) {
            appendLibraryToStringBuilder(library.getPath(), importedlibs_sb);
        }

        String importedlibs = importedlibs_sb.toString();
        // With no libraries the builder stays empty, so the --import-libraries flag is left out.
        if (importedlibs.length() != 0) {
            args.add("--import-libraries");
            args.add(importedlibs);
        }
    }

    public static void addOutputDex(java.util.ArrayList<String> args, java.io.File output_dex) {
        // A null output file adds no --output-dex pair.
        if (output_dex != null) {
            args.add("--output-dex");
            args.add(output_dex.getPath());
        }
    }

    public static void addInputSources(java.util.ArrayList<String> args, java.util.List<java.io.File> input_sources) {
        // Sources are added as bare paths with no flag, after all options; a null list adds
        // nothing.
        if (input_sources != null) {
            for (java.io.File source : input_sources) {
                args.add(source.getPath());
            }
        }
    }

    public static void addJackVersion(java.util.ArrayList<String> args, int rc, int sub_rc) {
        // Release code 4 and sub-release code 7 give the pair --jack-version, 4.7.
        String jackVersion = Integer.toString(rc) + "." + Integer.toString(sub_rc);
        args.add("--jack-version");
        args.add(jackVersion);
    }
}

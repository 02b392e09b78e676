/*
 * Emits bytecode that assembles a Scala compiler command line where it is inserted and passes it
 * to InstrumentationSandbox.callPreCompile. instrumentPreCompile keeps the instrumentor on the
 * operand stack and fills one ArrayList local with -scala, -scala-version and the compiler's
 * version string. It then copies in the compiler settings recreated as arguments, followed by the
 * Scala List held in local slot 1. Both copies use the same emitted index loop, which reuses one
 * pair of index and length locals.
 */
package com.drarinex.capture;

import com.drarinex.capture.asm.capture.Label;
import com.drarinex.capture.asm.capture.Opcodes;
import com.drarinex.capture.asm.capture.Type;
import com.drarinex.capture.asm.capture.commons.LocalVariablesSorter;
import com.drarinex.capture.sandbox.InstrumentationSandbox;

public class ScalaInstrumentation {
    public static void instrumentPreCompile(LocalVariablesSorter sorter, String className, String sig)
    {
        // Get instrumentor object.
        //
        int instrumentorLocal = sorter.newLocal(Type.getObjectType(className));
        // As in the Jack case, the reload leaves the instrumentor under everything else on the
        // stack, so it becomes the first argument of callPreCompile at the end.
        sorter.visitVarInsn(Opcodes.ASTORE, instrumentorLocal);
        sorter.visitVarInsn(Opcodes.ALOAD, instrumentorLocal);

        int constructedArgv = sorter.newLocal(Type.getObjectType("java/util/ArrayList"));
        int nativeArgs      = sorter.newLocal(Type.getObjectType("scala/collection/immutable/List"));
        int index           = sorter.newLocal(Type.INT_TYPE);
        int length          = sorter.newLocal(Type.INT_TYPE);
        // Slot 0 must hold a scala.tools.nsc.Global$Run, since getNativeArguments reads its $outer
        // field.
        int nativeIndex     = 0;

        // Construct a java/util/ArrayList.
        //
        new_ArrayList(sorter, constructedArgv);

        // Add -scala to argv.
        //
        sorter.visitVarInsn(Opcodes.ALOAD, constructedArgv);
        sorter.visitMethodInsn(Opcodes.INVOKESTATIC,
                               "com/drarinex/capture/ScalaInstrumentation",
                               "addScalaOption",
                               "(Ljava/util/ArrayList;)V");

        // Add Scala version to the args list.
        sorter.visitVarInsn(Opcodes.ALOAD, constructedArgv);
        // The stack now holds argv and then the version string, which are the two arguments
        // addScalaVersion takes.
        sorter.visitMethodInsn(Opcodes.INVOKESTATIC,
                               "scala/tools/nsc/Properties",
                               "versionNumberString",
                               "()Ljava/lang/String;");
        sorter.visitMethodInsn(Opcodes.INVOKESTATIC,
                               "com/drarinex/capture/ScalaInstrumentation",
                               "addScalaVersion",
                               "(Ljava/util/ArrayList;Ljava/lang/String;)V");

        // Get the Scala "native" arguments from the compiler settings via recreateArgs().
        //
        sorter.visitVarInsn(Opcodes.ALOAD, nativeIndex);
        getNativeArguments(sorter);
        sorter.visitVarInsn(Opcodes.ASTORE, nativeArgs);

        // Transfer the native arguments items to argv.
        //
        addAllFromScalaListToJavaList(sorter, constructedArgv, nativeArgs, index, length);

        // Get the input sources arguments at argument position 1.
        //
        addAllFromScalaListToJavaList(sorter, constructedArgv, 1, index, length);

        // Call preCompile
        //
        sorter.visitVarInsn(Opcodes.ALOAD, constructedArgv);
        sorter.visitMethodInsn(Opcodes.INVOKESTATIC,
                               "com/drarinex/capture/ScalaInstrumentation",
                               "callPreCompile",
                               "(Ljava/lang/Object;Ljava/util/ArrayList;)V");
    }

    /**
     * Expects a Global$Run on the stack and replaces it with run.$outer.settings().recreateArgs(),
     * a Scala List whose items are added to argv unchanged.
     */
    public static void getNativeArguments(LocalVariablesSorter sorter) {
        sorter.visitFieldInsn(Opcodes.GETFIELD,
                              "scala/tools/nsc/Global$Run",
                              "$outer",
                              "Lscala/tools/nsc/Global;");
        sorter.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                               "scala/tools/nsc/Global",
                               "settings",
                               "()Lscala/tools/nsc/Settings;");
        sorter.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                               "scala/tools/nsc/Settings",
                               "recreateArgs",
                               "()Lscala/collection/immutable/List;");
    }

    /**
     * Emits a counted loop that appends scalaList.apply(i) to the ArrayList in local args for i
     * from 0 up to length minus 1; index and length are scratch int locals reset on entry, so one
     * pair can serve several calls. E.g. a three-item list adds items 0, 1 and 2 and exits when
     * index reaches 3, while an empty list jumps straight to loopEnd.
     */
    public static void addAllFromScalaListToJavaList(LocalVariablesSorter sorter,
                                                     int args,
                                                     int scalaList,
                                                     int index,
                                                     int length) {
        Label loopEnd    = new Label();
        Label loopStart  = new Label();

        sorter.visitInsn(Opcodes.ICONST_0);
        sorter.visitVarInsn(Opcodes.ISTORE, index);
        sorter.visitVarInsn(Opcodes.ALOAD, scalaList);

        // Set length = scalaList.length()
        //
        sorter.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                               "scala/collection/immutable/List",
                               "length",
                               "()I");
        sorter.visitVarInsn(Opcodes.ISTORE, length);

        // while(index < length) {
        //   args.add(list.apply(index));
        //   index += 1;
        // }
        //
        sorter.visitLabel(loopStart);
        sorter.visitVarInsn(Opcodes.ILOAD, index);
        sorter.visitVarInsn(Opcodes.ILOAD, length);
        // The test runs before the first pass and leaves the loop once index is at least length.
        sorter.visitJumpInsn(Opcodes.IF_ICMPGE, loopEnd);

        // Add the entry to args and move to the next entry
        //
        sorter.visitVarInsn(Opcodes.ALOAD, args);
        sorter.visitVarInsn(Opcodes.ALOAD, scalaList);
        sorter.visitVarInsn(Opcodes.ILOAD, index);
        sorter.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                               "scala/collection/immutable/List",
                               "apply",
                               "(I)Ljava/lang/Object;");
        sorter.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                               "java/util/ArrayList",
                               "add",
                               "(Ljava/lang/Object;)Z");
        // Drops the boolean returned by ArrayList.add, so the stack is empty again at the jump
        // back to loopStart, matching its state on first entry.
        sorter.visitInsn(Opcodes.POP);
        sorter.visitIincInsn(index, 1);

        // End loop
        //
        sorter.visitJumpInsn(Opcodes.GOTO, loopStart);
        sorter.visitLabel(loopEnd);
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
     * Runs in the compiler process and hands the filled list over as a String array.
     */
    public static void callPreCompile(Object instrumentor, java.util.ArrayList<String> argv) {
        InstrumentationSandbox.callPreCompile(instrumentor, argv.toArray(new String[1]), null);
    }

    public static void addScalaOption(java.util.ArrayList<String> args) {
        args.add("-scala");
    }

    public static void addScalaVersion(java.util.ArrayList<String> args, String scalaVersion) {
        args.add("-scala-version");
        args.add(scalaVersion);
    }
}

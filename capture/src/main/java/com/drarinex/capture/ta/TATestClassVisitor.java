/*
 * Rewrites test classes with ASM so that each selected test method reports its start, outcome,
 * source location and end to static methods of TACallback. A class tracker created from the config
 * makes every decision: visit, visitAnnotation and visitMethod feed it names, flags and
 * annotations, and its try/instrument queries choose what changes. A class it accepts also gains
 * the Instrumented marker interface. Each accepted method gets an entry callback, a catch-all
 * handler that reports failure (or checks an expected exception type) and rethrows, and a success
 * report before each normal return.
 */
package com.drarinex.capture.ta;

import com.drarinex.capture.asm5.AnnotationVisitor;
import com.drarinex.capture.asm5.ClassVisitor;
import com.drarinex.capture.asm5.ClassWriter;
import com.drarinex.capture.asm5.Label;
import com.drarinex.capture.asm5.MethodVisitor;
import com.drarinex.capture.asm5.Opcodes;
import com.drarinex.capture.asm5.Type;
import com.drarinex.capture.asm5.commons.AdviceAdapter;
import com.drarinex.capture.asm5.commons.TryCatchBlockSorter;
import com.drarinex.capture.asm5.tree.AbstractInsnNode;
import com.drarinex.capture.asm5.tree.InsnList;
import com.drarinex.capture.classwriter.CommonClassWriter;
import com.drarinex.capture.ta.rt.DoNotInstrument;
import com.drarinex.capture.ta.rt.Instrumented;
import com.drarinex.capture.ta.rt.TACallback;
import com.drarinex.capture.ta.rt.TAClassTracker;
import com.drarinex.capture.ta.rt.TAConfig;
import com.drarinex.util.Log;

import java.util.ArrayList;
import java.util.ListIterator;

public class TATestClassVisitor extends ClassVisitor implements DoNotInstrument
{
    /**
     * Bytecode needs internal names, so dots become slashes, for example "a.b.Cb" becomes
     * "a/b/Cb".
     */
    private final static String TEST_CALLBACK_CLASS = TACallback.class.getName().replace('.', '/');
    private final static String START_TEST = "startTestMethod";
    /**
     * Takes the test suite name and the test name, in the order doEnterCallback pushes them.
     */
    private final static String START_TEST_SIG = "(Ljava/lang/String;Ljava/lang/String;)V";
    private final static String END_TEST = "endTestMethod";
    private final static String END_TEST_SIG = "(Ljava/lang/String;Ljava/lang/String;)V";
    private final static String SET_TEST_SOURCE = "setTestSource";
    /**
     * Takes the class's internal name and the first line number seen in the method.
     */
    private final static String SET_TEST_SOURCE_SIG = "(Ljava/lang/String;I)V";
    private final static String SET_TEST_STATUS = "setTestStatus";
    /**
     * Takes 1 for success and 0 for failure, or the 0/1 result of an INSTANCEOF check.
     */
    private final static String SET_TEST_STATUS_SIG = "(I)V";
    private final static String INSTRUMENTED_INTF = Instrumented.class.getName().replace('.', '/');
    /**
     * A generic class signature lists the superclass and then the interfaces, so appending this
     * fragment adds the marker as the last interface, matching newInterfaces.
     */
    private final static String INSTRUMENTED_SIG = "L" + INSTRUMENTED_INTF + ";";

    private String className;
    /**
     * One tracker per visitor, so its state covers a single class across the class, annotation and
     * method callbacks.
     */
    private TAClassTracker taInstrumentationState;
    private ClassLoader loader;
    private Log taLog;

    public TATestClassVisitor(ClassVisitor cw, TAConfig taConfig, ClassLoader loader, Log taLog) {
        super(Opcodes.ASM5, cw);
        this.loader = loader;
        this.taLog = taLog;
        taInstrumentationState = taConfig.createClassTracker();
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        taLog.logDebug("(TV) class.visit(): " + name);
        taInstrumentationState.visitClass(name, (access & Opcodes.ACC_INTERFACE) != 0, interfaces);
        this.className = name;
        // ASM reports class annotations only after visit, so this decision can use only the name,
        // the interface flag and the interfaces.
        if (taInstrumentationState.tryInstrumentingClass()) {
            taLog.logDebug("(TV)\t class.visit(): adding interface");
            // Copies the interfaces and appends the marker, so ["java/io/Serializable"] becomes
            // ["java/io/Serializable", INSTRUMENTED_INTF].
            String[] newInterfaces = new String[interfaces.length + 1];
            System.arraycopy(interfaces, 0, newInterfaces, 0, interfaces.length);
            newInterfaces[newInterfaces.length - 1] = INSTRUMENTED_INTF;
            // A null signature means the class is not generic, so there is no signature to extend.
            if (signature != null) {
                signature = signature + INSTRUMENTED_SIG;
            }
            super.visit(version, access, name, signature, superName, newInterfaces);
        } else {
            super.visit(version, access, name, signature, superName, interfaces);
        }
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        // Turns a descriptor into an internal name, for example "La/b/Ann;" becomes "a/b/Ann".
        String name = desc.replaceAll("L(.*);", "$1");
        taLog.logDebug("(TV)\t class.visitAnnotation(): " + name);
        taInstrumentationState.visitClassAnnotation(name);
        return super.visitAnnotation(desc, visible);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
            String signature, String[] exceptions) {
        taLog.logDebug("(TV)\t class.visitMethod(): " + name);
        // The last argument flags constructors and static initializers.
        taInstrumentationState.visitMethod(
                name,
                (access & Opcodes.ACC_ABSTRACT) != 0,
                "<init>".equals(name) || "<clinit>".equals(name)
                );

        // The method is always passed on downstream first; instrumentation only wraps the returned
        // visitor.
        final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        MethodVisitor tmv = mv;

        // Method annotations arrive later, so this only picks candidates; the wrapper asks
        // instrumentMethod() again at each hook, once the annotations have been seen.
        if (taInstrumentationState.tryInstrumentingMethod()) {
            taLog.logDebug("(TV)\t class.visitMethod(): changing MethodVisitor");
            tmv = new TestMethodVisitor(mv, access, name, desc, signature, exceptions);
        }

        return tmv;
    }

    /**
     * Builds a parameter list from a descriptor: "(ILjava/lang/String;)V" gives
     * "(int,java.lang.String)", and "()V" gives an empty string with no parentheses.
     */
    private static String formatMethodSignature(String sig) {
        Type[] types = Type.getArgumentTypes(sig);
        if (types.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < types.length; ++i) {
            sb.append(types[i].getClassName());
            sb.append(",");
        }
        if (types.length > 0) {
            // Removes the trailing comma left by the loop.
            sb.delete(sb.length() - 1, sb.length());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * TryCatchBlockSorter buffers a method and orders its handlers by range size, smallest first,
     * so the added whole-body catch-all comes after any inner handler. This subclass swaps in an
     * instruction list that only appends nodes, finds them by linear search and replays them in
     * order. Every other InsnList operation throws UnsupportedOperationException, so the sorter
     * may rely only on these.
     */
    private static class TATryCatchBlockSorter extends TryCatchBlockSorter
    {
        private static class NonDestructiveInsnList extends InsnList
        {
            ArrayList<AbstractInsnNode> insns = new ArrayList<>();

            @Override
            public int size() { return insns.size(); }
            @Override
            public AbstractInsnNode[] toArray() { throw new UnsupportedOperationException(); }
            @Override
            public AbstractInsnNode get(final int index) { throw new UnsupportedOperationException(); }
            @Override
            public boolean contains(final AbstractInsnNode insn) { throw new UnsupportedOperationException(); }
            @Override
            public int indexOf(final AbstractInsnNode insn) { return insns.indexOf(insn); }
            /**
             * Replays the buffered nodes in the order they were visited.
             */
            @Override
            public void accept(final MethodVisitor mv) {
                for (AbstractInsnNode n : insns) {
                    n.accept(mv);
                }
            }
            @Override
            public ListIterator<?> iterator() { throw new UnsupportedOperationException(); }
            @Override
            public ListIterator<?> iterator(final int index) { throw new UnsupportedOperationException(); }
            @Override
            public void add(final AbstractInsnNode insn) { insns.add(insn); }
            @Override
            public void add(final InsnList insns) { throw new UnsupportedOperationException(); }
            @Override
            public void insert(final AbstractInsnNode insn) { throw new UnsupportedOperationException(); }
            @Override
            public void insert(final AbstractInsnNode insn, final InsnList insns) { throw new UnsupportedOperationException(); }
            @Override
            public void insert(final AbstractInsnNode follow, final AbstractInsnNode insn) { throw new UnsupportedOperationException(); }
            @Override
            public void insert(final InsnList insns) { throw new UnsupportedOperationException(); }
            @Override
            public void insertBefore(final AbstractInsnNode follow, final InsnList insns) { throw new UnsupportedOperationException(); }
            @Override
            public void insertBefore(final AbstractInsnNode follow, final AbstractInsnNode insn) { throw new UnsupportedOperationException(); }
            @Override
            public void set(final AbstractInsnNode location, final AbstractInsnNode insn) { throw new UnsupportedOperationException(); }
            @Override
            public void remove(final AbstractInsnNode insn) { throw new UnsupportedOperationException(); }
            @Override
            public void clear() { throw new UnsupportedOperationException(); }
            @Override
            public void resetLabels() { throw new UnsupportedOperationException(); }
            @Override
            public AbstractInsnNode getFirst() { throw new UnsupportedOperationException(); }
            @Override
            public AbstractInsnNode getLast() { throw new UnsupportedOperationException(); }
        }

        public TATryCatchBlockSorter(MethodVisitor mv, int access, String name, String desc, String signature,
                String[] exceptions) {
            super(mv, access, name, desc, signature, exceptions);
            // keep visited instructions in a plain list that only supports appending and replaying
            this.instructions = new NonDestructiveInsnList();
        }
    }

    /**
     * AdviceAdapter calls onMethodEnter at method start (in constructors, after the super call)
     * and calls onMethodExit before each RETURN-family instruction and ATHROW. Code added here is
     * written to mv, the sorter, so it bypasses this adapter's visitInsn and never starts another
     * onMethodExit.
     */
    private class TestMethodVisitor extends AdviceAdapter implements DoNotInstrument {

        private static final String GET_CANONICAL_NAME = "getCanonicalName";
        private static final String GET_CANONICAL_NAME_SIG = "()Ljava/lang/String;";
        private static final String GET_CLASS = "getClass";
        private static final String GET_CLASS_SIG = "()Ljava/lang/Class;";
        private static final String JAVA_LANG_CLASS = "java/lang/Class";
        private static final String JAVA_LANG_OBJECT = "java/lang/Object";

        String methodName;
        String methodDescriptor;
        /**
         * Stays -1 when the method has no line number table, and that -1 is then what
         * setTestSource receives.
         */
        int lineNumber = -1;

        boolean isStatic = false;
        Label startTry = new Label();
        Label endTry = new Label();
        Label startCatch = new Label();
        Label endCatch = new Label();

        /**
         * A null value means no expected exception. ASM visits method annotations before code, so
         * this is settled before any callback is emitted.
         */
        Type expectedExceptionType = null;

        public TestMethodVisitor(MethodVisitor mv, int access, String name,
                String desc, String signature, String[] exceptions) {
            // The chain is this adapter, then the sorter, then the downstream visitor, so the
            // added try-catch block is sorted with the original handlers.
            super(Opcodes.ASM5, new TATryCatchBlockSorter(mv, access, name, desc, signature, exceptions), access, name, desc);
            this.methodName = name;
            this.methodDescriptor = desc;
            this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
        }

        @Override
        public void visitLineNumber(int line, Label start) {
            super.visitLineNumber(line, start);
            // remember the first line number seen in the method
            if (lineNumber == -1) {
                lineNumber = line;
            }
        }

        @Override
        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            String name = desc.replaceAll("L(.*);", "$1");
            taLog.logDebug("(TV)\t\t method.visitAnnotation(): " + name);
            taInstrumentationState.visitMethodAnnotation(name);

            AnnotationVisitor av;
            // Consulted after this annotation is reported; if the method is now accepted, its
            // annotation values are watched for an expected exception class.
            if (taInstrumentationState.instrumentMethod()) {
                taLog.logDebug("(TV)\t\t method.visitAnnotation(): match->change");
                av = new AnnotationVisitor(Opcodes.ASM5, super.visitAnnotation(desc, visible)) {
                        @Override
                        public void visit(String name, Object type) {
                            // Only tracker-named fields whose value is a class literal (an ASM
                            // Type) are examined.
                            if (taInstrumentationState.isExpectedExceptionAnnotationField(name)
                                    && Type.class.isInstance(type)) {
                                String descriptor = type.toString();
                                // Only object types qualify; arrays and primitives are skipped.
                                // "Ljava/io/IOException;" gives "java/io/IOException".
                                if (descriptor.matches("^L.*;$")) {
                                    String internalName = new String(descriptor.toCharArray(), 1, descriptor.length() - 2);
                                    CommonClassWriter writer = new CommonClassWriter(Opcodes.ASM5,
                                            ClassWriter.COMPUTE_MAXS,
                                            loader,
                                            taLog
                                    );
                                    // The common superclass is Throwable exactly when internalName is
                                    // Throwable or a subclass of it.
                                    final String checkType = writer.getCommonSuperClass("java/lang/Throwable", internalName);
                                    // A class that is not a Throwable leaves the field unchanged,
                                    // and if several values qualify, the last one wins.
                                    if ("java/lang/Throwable".equals(checkType)) {
                                        expectedExceptionType = (Type) type;
                                    }
                                }
                            }
                            // Always forwarded, so the annotation reaches the output unchanged.
                            super.visit(name, type);
                        }
                };
            } else {
                av = super.visitAnnotation(desc, visible);
            }

            return av;
        }

        @Override
        public void visitCode() {
            super.visitCode();
            // ASM requires a try-catch block to be declared before its labels are visited. For
            // ordinary methods, onMethodEnter already ran inside super.visitCode, so the
            // startTestMethod call lies outside the protected range.
            if (taInstrumentationState.instrumentMethod()) {
                // wrap the function body with a catch for Throwable
                mv.visitTryCatchBlock(startTry, endTry, startCatch, "java/lang/Throwable");
                // start of try block
                mv.visitLabel(startTry);
            }
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // visitMaxs follows all original code, so the handler is placed at the end of the
            // method.
            if (taInstrumentationState.instrumentMethod()) {
                // end of try block
                mv.visitLabel(endTry);

                // start of catch block
                mv.visitLabel(startCatch);
                // At handler entry the stack holds only the caught exception; both exit paths
                // leave it there for the ATHROW.
                if (expectedExceptionType == null) {
                    doExitCallback(false);
                } else {
                    doExitCallbackCheckExpected();
                }
                // throw the exception
                mv.visitInsn(Opcodes.ATHROW);
                // end of catch block
                mv.visitLabel(endCatch);
            }

            // When the writer uses COMPUTE_MAXS or COMPUTE_FRAMES, ASM recomputes these values,
            // which covers the added code.
            mv.visitMaxs(maxStack, maxLocals);
        }

        @Override
        protected void onMethodEnter() {
            if (taInstrumentationState.instrumentMethod()) {
                doEnterCallback();
            }
        }

        @Override
        protected void onMethodExit(int opcode) {
            if (taInstrumentationState.instrumentMethod()) {
                // ATHROW sites are skipped because the catch-all reports thrown exceptions. A
                // normal return reports success only when no exception was expected, so a test
                // expecting one that returns reports status 0.
                if (opcode != Opcodes.ATHROW) {
                    doExitCallback(expectedExceptionType == null);
                }
            }
        }

        /**
         * Pushes the internal name, with slashes, for example "a/b/Cb".
         */
        private void loadClassName() {
            mv.visitLdcInsn(className);
        }

        /**
         * Pushes the method name plus its parameters, for example "check(int)", or just "check"
         * for no parameters.
         */
        private void loadTestName() {
            mv.visitLdcInsn(methodName + formatMethodSignature(methodDescriptor));
        }

        /**
         * A static method has no receiver, so the name is a constant, for example "a.b.Cb". An
         * instance method computes this.getClass().getCanonicalName() at run time, which names the
         * runtime class, possibly a subclass, and is null for local and anonymous classes.
         */
        private void loadTestSuiteName() {
            if (isStatic) {
                // fully qualified classname, with '/' replaced by '.'
                mv.visitLdcInsn(className.replace('/', '.'));
            } else {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JAVA_LANG_OBJECT, GET_CLASS, GET_CLASS_SIG);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JAVA_LANG_CLASS, GET_CANONICAL_NAME, GET_CANONICAL_NAME_SIG);
            }
        }

        private void loadLineNumber() {
            // Pushes the line number as an int constant; it is the first line seen before this
            // point in the method.
            mv.visitLdcInsn(lineNumber);
        }

        private void doEnterCallback() {
            loadTestSuiteName();
            loadTestName();
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TEST_CALLBACK_CLASS,
                    START_TEST, START_TEST_SIG);
        }

        /**
         * Emits three calls in a fixed order: setTestStatus with the constant 1 or 0,
         * setTestSource with class name and line, then endTestMethod with suite and test name.
         * Each call consumes only the values pushed for it, so anything below them on the stack is
         * left untouched.
         */
        private void doExitCallback(boolean success) {
            // param 1
            mv.visitInsn(success ? ICONST_1 : ICONST_0);
            // signal
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TEST_CALLBACK_CLASS,
                    SET_TEST_STATUS, SET_TEST_STATUS_SIG);

            // param 1
            loadClassName();
            // param 2
            loadLineNumber();
            // signal
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TEST_CALLBACK_CLASS,
                    SET_TEST_SOURCE, SET_TEST_SOURCE_SIG);

            loadTestSuiteName();
            loadTestName();

            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TEST_CALLBACK_CLASS,
                    END_TEST, END_TEST_SIG);
        }

        /**
         * The stack changes from [ex] to [ex, ex] after DUP, then to [ex, 0 or 1] after
         * INSTANCEOF, then back to [ex] once setTestStatus takes the flag.
         */
        private void doExitCallbackCheckExpected() {
            // exception on the stack, check type
            mv.visitInsn(Opcodes.DUP);
            // Subclasses of the expected type also yield 1, so they count as success.
            mv.visitTypeInsn(Opcodes.INSTANCEOF, expectedExceptionType.getInternalName());

            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TEST_CALLBACK_CLASS,
                    SET_TEST_STATUS, SET_TEST_STATUS_SIG);

            // param 1
            loadClassName();
            // param 2
            loadLineNumber();
            // signal
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TEST_CALLBACK_CLASS,
                    SET_TEST_SOURCE, SET_TEST_SOURCE_SIG);

            loadTestSuiteName();
            loadTestName();

            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TEST_CALLBACK_CLASS,
                END_TEST, END_TEST_SIG);
        }

    }
}

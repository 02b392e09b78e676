/*
 * Weaves test-reporting callbacks into the methods of a class as it passes from a reader to a
 * writer. A TAClassTracker created from the config is told about the class, its annotations, each
 * method and each method annotation, and it decides whether the class gets the Instrumented marker
 * interface and which methods are wrapped. A wrapped method calls TACallback.startTestMethod on
 * entry and, on every normal return, reports status, source line and endTestMethod. A catch-all
 * Throwable handler around the original body reports the same on an exception, judging the status
 * against any expected-exception type found in the method's annotation, and then rethrows.
 */
package com.drarinex.capture.ta;

import com.drarinex.capture.asm.AnnotationVisitor;
import com.drarinex.capture.asm.ClassVisitor;
import com.drarinex.capture.asm.ClassWriter;
import com.drarinex.capture.asm.Label;
import com.drarinex.capture.asm.MethodVisitor;
import com.drarinex.capture.asm.Opcodes;
import com.drarinex.capture.asm.Type;
import com.drarinex.capture.asm.commons.AdviceAdapter;
import com.drarinex.capture.asm.commons.TryCatchBlockSorter;
import com.drarinex.capture.asm.tree.AbstractInsnNode;
import com.drarinex.capture.asm.tree.InsnList;
import com.drarinex.capture.classwriter.CommonClassWriter;
import com.drarinex.capture.ta.rt.DoNotInstrument;
import com.drarinex.capture.ta.rt.Instrumented;
import com.drarinex.capture.ta.rt.TACallback;
import com.drarinex.capture.ta.rt.TAClassTracker;
import com.drarinex.capture.ta.rt.TAConfig;
import com.drarinex.util.Log;

import java.util.ArrayList;
import java.util.ListIterator;

public class TACoberturaTestClassVisitor extends ClassVisitor implements DoNotInstrument {
	
	/**
	 * Internal name with slashes, for example a.b.C becomes a/b/C, as bytecode method instructions
	 * require.
	 */
	private final static String TEST_CALLBACK_CLASS = TACallback.class.getName().replace('.', '/');
	
	/**
	 * The callbacks are startTestMethod(suite, test) and endTestMethod(suite, test), both taking
	 * strings, setTestSource(className, line) and setTestStatus(int).
	 */
	private final static String START_TEST = "startTestMethod";
	private final static String START_TEST_SIG = "(Ljava/lang/String;Ljava/lang/String;)V";
	
	private final static String END_TEST = "endTestMethod";
	private final static String END_TEST_SIG = "(Ljava/lang/String;Ljava/lang/String;)V";

	private final static String SET_TEST_SOURCE = "setTestSource";
	private final static String SET_TEST_SOURCE_SIG = "(Ljava/lang/String;I)V";

	private final static String SET_TEST_STATUS = "setTestStatus";
	private final static String SET_TEST_STATUS_SIG = "(I)V";
	
	private final static String INSTRUMENTED_INTF = Instrumented.class.getName().replace('.', '/');
	/**
	 * Descriptor form, used to extend the class's generic signature with the marker interface.
	 */
	private final static String INSTRUMENTED_SIG = "L" + INSTRUMENTED_INTF + ";";
	
	/**
	 * Internal name set in visit; TestMethodVisitor pushes it as the source class name.
	 */
	private String className;
	private ClassLoader loader;
	private Log taLog;
	/**
	 * One tracker per visitor, fed with each class, method and annotation event; its try and
	 * instrument queries drive every instrumentation decision here.
	 */
	private TAClassTracker taInstrumentationState;
	
	public TACoberturaTestClassVisitor(ClassVisitor cw, TAConfig taConfig,
			ClassLoader loader, Log taLog) {
		super(Opcodes.ASM4, cw);
		this.loader = loader;
		this.taLog = taLog;
		this.taInstrumentationState = taConfig.createClassTracker();
	}
	
	@Override
	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		taLog.logDebug("(TV) class.visit(): " + name);
		
		// The tracker must see the class and its interfaces before tryInstrumentingClass is asked.
		taInstrumentationState.visitClass(name, (access & Opcodes.ACC_INTERFACE) != 0, interfaces);
		className = name;
		
		if (taInstrumentationState.tryInstrumentingClass()) {
			taLog.logDebug("(TV)\t class.visit(): adding interface");
			
			// For interfaces ["a/B"], the result is ["a/B", INSTRUMENTED_INTF], with the marker
			// interface appended last.
			String[] newInterfaces = new String[interfaces.length + 1];
			System.arraycopy(interfaces, 0, newInterfaces, 0, interfaces.length);
			newInterfaces[newInterfaces.length - 1] = INSTRUMENTED_INTF;
			
			// A generic signature ends with the superinterface signatures, so appending the
			// descriptor adds the marker there too; non-generic classes have a null signature and
			// need nothing.
			if (signature != null) {
				signature += INSTRUMENTED_SIG;
			}
			super.visit(version, access, name, signature, superName, newInterfaces);
		} else {
			super.visit(version, access, name, signature, superName, interfaces);
		}
	}
	
	@Override
	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		// Turns a descriptor such as "Lorg/x/Test;" into "org/x/Test" for the tracker.
		String name = desc.replaceAll("L(.*);", "$1");
		taLog.logDebug("(TV)\t class.visitAnnotation(): " + name);

		taInstrumentationState.visitClassAnnotation(name);
		
		return super.visitAnnotation(desc, visible);
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		
		taLog.logDebug("(TV)\t class.visitMethod(): " + name);

		//notify before
		taInstrumentationState.visitMethod(name, (access & Opcodes.ACC_ABSTRACT) != 0, "<init>".equals(name) || "<clinit>".equals(name));
		
		// The downstream visitor is always obtained first; a wrapped method still writes through
		// it.
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		
		if (taInstrumentationState.tryInstrumentingMethod()) {
			taLog.logDebug("(TV)\t class.visitMethod(): changing MethodVisitor");
			mv = new TestMethodVisitor(mv, access, name, desc, signature, exceptions);
		}
		
		return mv;
	}
	
	/**
	 * For "(ILjava/lang/String;)V" this yields "(int,java.lang.String)"; a method without
	 * arguments yields "", so its test name is the bare method name.
	 */
	private static String formatMethodSignature(String sig) {
		Type[] types = Type.getArgumentTypes(sig);
		if (types.length == 0) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder("(");
			for (int i = 0; i < types.length; i++) {
				sb.append(types[i].getClassName());
				sb.append(",");
			}
			if (types.length > 0) {
				sb.delete(sb.length() - 1, sb.length());
			}
			sb.append(")");
			return sb.toString();
		}
	}
	
	/**
	 * Buffers the whole method and, at its end, reorders try-catch blocks by the size of their
	 * range, so the catch-all handler added in visitCode, which spans the whole body, lands after
	 * the method's own narrower handlers and does not preempt them.
	 */
	private static class TATryCatchBlockSorter extends TryCatchBlockSorter {

		/**
		 * Keeps nodes in a plain ArrayList and supports only add, size, indexOf and accept, which
		 * is what the buffering and sorting use; every other operation throws.
		 */
		private static class NonDestructiveInsnList extends InsnList {
			ArrayList<AbstractInsnNode> insns;
			
			NonDestructiveInsnList() {
				insns = new ArrayList<AbstractInsnNode>();
			}
			
			@Override
			public int size() { return insns.size(); }
			
			@Override
			public AbstractInsnNode get(int index) { throw new UnsupportedOperationException(); }
			@Override
			public AbstractInsnNode getFirst() { throw new UnsupportedOperationException(); }
			@Override
			public AbstractInsnNode getLast() { throw new UnsupportedOperationException(); }
			
			@Override
			public void accept(final MethodVisitor mv) {
				for (AbstractInsnNode n : insns) {
					n.accept(mv);
				}
			}
			@Override
			public void add(AbstractInsnNode insn) { insns.add(insn); }
			@Override
			public void add(InsnList insns) { throw new UnsupportedOperationException(); }
			@Override
			public void clear() { throw new UnsupportedOperationException(); }
			@Override
			public boolean contains(AbstractInsnNode insn) { throw new UnsupportedOperationException(); }
			/**
			 * Used by the sorter to measure each try-catch block's length from the positions of
			 * its start and end labels.
			 */
			@Override
			public int indexOf(AbstractInsnNode insn) { return insns.indexOf(insn); }
			@Override
			public void insert(AbstractInsnNode insn) { throw new UnsupportedOperationException(); }
			@Override
			public void insert(AbstractInsnNode location, AbstractInsnNode insn) { throw new UnsupportedOperationException(); }
			@Override
			public void insert(AbstractInsnNode location, InsnList insns) { throw new UnsupportedOperationException(); }
			@Override
			public void insert(InsnList insns) { throw new UnsupportedOperationException(); }
			@Override
			public void insertBefore(AbstractInsnNode location, AbstractInsnNode insn) { throw new UnsupportedOperationException(); }
			@Override
			public void insertBefore(AbstractInsnNode location, InsnList insns) { throw new UnsupportedOperationException(); }
			@Override
			public ListIterator<?> iterator() { throw new UnsupportedOperationException(); }
			@Override
			public ListIterator<?> iterator(int index) { throw new UnsupportedOperationException(); }
			@Override
			public void remove(AbstractInsnNode insn) { throw new UnsupportedOperationException(); }
			@Override
			public void resetLabels() { throw new UnsupportedOperationException(); }
			@Override
			public void set(AbstractInsnNode location, AbstractInsnNode insn) { throw new UnsupportedOperationException(); }
			@Override
			public AbstractInsnNode[] toArray() { throw new UnsupportedOperationException(); }
		}
		
		public TATryCatchBlockSorter(MethodVisitor mv, int access, String name,
				String desc, String signature, String[] exceptions) {
			super(mv, access, name, desc, signature, exceptions);
			// Replaces the inherited instruction list before any instruction is recorded.
			instructions = new NonDestructiveInsnList();
		}
	}
	
	/**
	 * Wraps one method with entry and exit callbacks. Instructions go through
	 * TATryCatchBlockSorter, so handler order is fixed after the whole body is seen.
	 */
	private class TestMethodVisitor extends AdviceAdapter implements DoNotInstrument {
		
		private final static String GET_CANONICAL_NAME = "getCanonicalName";
		private final static String GET_CANONICAL_NAME_SIG = "()Ljava/lang/String;";
		
		private final static String GET_CLASS = "getClass";
		private final static String GET_CLASS_SIG = "()Ljava/lang/Class;";
		
		private final static String JAVA_LANG_CLASS = "java/lang/Class";
		private final static String JAVA_LANG_OBJECT = "java/lang/Object";

		String methodName;
		String methodDescriptor;
		/**
		 * Stays -1 when the method has no line-number information.
		 */
		int lineNumber = -1;
		boolean isStatic = false;
		
		// write startMethod callback on enter
		// add try/catch block to write pass/fail callback
		// scan test annotation to look for "exception"
		// pass or fail based on "exception" field on success
		// succeed or fail based on throwable type on failure
		// endMethod callback
		
		Label startTry = new Label();
		/**
		 * endTry and startCatch are bound at the same point after the original body, so the
		 * handler begins exactly where the protected range ends.
		 */
		Label endTry = new Label();
		Label startCatch = new Label();
		Label endCatch = new Label();
		
		/**
		 * Stays null unless the method annotation names a Throwable subtype; it selects which
		 * status logic the handler and the normal exits use.
		 */
		Type expectedExceptionType = null;
		
		public TestMethodVisitor(MethodVisitor mv, int access, String name,
				String desc, String signature, String[] exceptions) {
			super(Opcodes.ASM4, new TATryCatchBlockSorter(mv, access, name, desc, signature, exceptions), access, name, desc);
			methodName = name;
			methodDescriptor = desc;
			isStatic = (access & Opcodes.ACC_STATIC) != 0;
		}
		
		@Override
		public void visitLineNumber(int line, Label start) { 
			super.visitLineNumber(line, start);
			// Only the first line seen is kept, so every callback reports the method's first line.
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
			// The tracker decides only after seeing this annotation, so the expected-exception
			// field is only inspected for methods that will be instrumented.
			if (taInstrumentationState.instrumentMethod()) {
				taLog.logDebug("(TV)\t\t method.visitAnnotation(): match->change");
				
				av = new AnnotationVisitor(Opcodes.ASM4, super.visitAnnotation(desc, visible)) {
					@Override
					public void visit(String name, Object type) {

						if (taInstrumentationState.isExpectedExceptionAnnotationField(name)) {
							if (Type.class.isInstance(type)) {
								// Only object types qualify; the leading L and trailing semicolon
								// are stripped, so "Lp/MyEx;" becomes "p/MyEx".
								if (type.toString().matches("^L.*;$")) {
									String typename = new String(type.toString().toCharArray(), 1, type.toString().length() - 2);
									CommonClassWriter writer = new CommonClassWriter(Opcodes.ASM4, ClassWriter.COMPUTE_MAXS, loader, taLog);
									// The common superclass of Throwable and a Throwable subclass
									// is Throwable itself; for any other class it is
									// java/lang/Object, and the field is then ignored.
									if (Throwable.class.getName().replace('.', '/').equals(writer.getCommonSuperClass("java/lang/Throwable", typename))) {
										expectedExceptionType = (Type) type;
									}
								}
							}
						}
						// The value is always forwarded, so the annotation is written out
						// unchanged.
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
			
			if (taInstrumentationState.instrumentMethod()) {
				// Registered before the first original instruction so that it covers the entire
				// body; the sorter later moves it behind inner handlers.
				mv.visitTryCatchBlock(startTry, endTry, startCatch, "java/lang/Throwable");
				mv.visitLabel(startTry);
			}
		}
		
		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			
			if (taInstrumentationState.instrumentMethod()) {	
				mv.visitLabel(endTry);
				// The handler is entered with the thrown object on the stack and must leave it
				// there for the final rethrow.
				mv.visitLabel(startCatch);

				if (expectedExceptionType == null) {
					doExitCallback(false);
				} else {
					doExitCallbackCheckExpected();
				}
				// The original exception is rethrown, so the method's visible behaviour is
				// unchanged apart from the reports.
				mv.visitInsn(Opcodes.ATHROW);
				
				mv.visitLabel(endCatch);
			}
			
			// The writer computes maxs or frames itself, so the original values can be passed on
			// even though the handler grew the stack.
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
				// Explicit throws inside the body already pass through the catch-all handler, so
				// reporting them here as well would report the test twice.
				if (opcode != Opcodes.ATHROW) {
					// A normal return counts as a pass only when no exception was expected.
					doExitCallback(expectedExceptionType == null);
				}
			}
		}

		private void loadClassName() {
			mv.visitLdcInsn(className);
		}
		
		private void loadTestName() {
			mv.visitLdcInsn(methodName + formatMethodSignature(methodDescriptor));
		}

		private void loadTestSuiteName() {
			if (isStatic) {
				// A static method has no receiver, so the class's own name is used, for example
				// "a/b/C" becomes "a.b.C".
				mv.visitLdcInsn(className.replace('/', '.'));
			} else {		
				// Instance methods report the runtime class of this, so a subclass's name appears
				// instead of the declaring class.
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JAVA_LANG_OBJECT, GET_CLASS, GET_CLASS_SIG);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JAVA_LANG_CLASS, GET_CANONICAL_NAME, GET_CANONICAL_NAME_SIG);
			}
		}
		
		private void loadLineNumber() {
			mv.visitLdcInsn(lineNumber);
		}
		
		private void doEnterCallback() {
			// Pushes the suite and test names as the two string arguments of startTestMethod.
			loadTestSuiteName();
			loadTestName();
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TEST_CALLBACK_CLASS, START_TEST, START_TEST_SIG);
		}
		
		private void doExitCallback(boolean success) {
			// Pushes 1 for success and 0 for failure as the int argument of setTestStatus, then
			// pushes class name and line for setTestSource.
			mv.visitInsn(success ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TEST_CALLBACK_CLASS, SET_TEST_STATUS, SET_TEST_STATUS_SIG);
			loadClassName();
			loadLineNumber();
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TEST_CALLBACK_CLASS, SET_TEST_SOURCE, SET_TEST_SOURCE_SIG);
			loadTestSuiteName();
			loadTestName();
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TEST_CALLBACK_CLASS, END_TEST, END_TEST_SIG);
		}
		
		private void doExitCallbackCheckExpected() {
			// DUP keeps the original throwable for the later ATHROW, while INSTANCEOF turns the
			// copy into 1 or 0, so a thrown expected type reports a pass.
			mv.visitInsn(Opcodes.DUP);
			mv.visitTypeInsn(Opcodes.INSTANCEOF, expectedExceptionType.getInternalName());
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TEST_CALLBACK_CLASS, SET_TEST_STATUS, SET_TEST_STATUS_SIG);
			loadClassName();
			loadLineNumber();
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TEST_CALLBACK_CLASS, SET_TEST_SOURCE, SET_TEST_SOURCE_SIG);
			loadTestSuiteName();
			loadTestName();
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TEST_CALLBACK_CLASS, END_TEST, END_TEST_SIG);
		}
	}
}

/*
 * Translates the type-checked trees of Scala compilation units into emitted AST classes,
 * functions, globals, statements and expressions, with one TranslationUnit per Scala source. emit
 * first registers every unit's source text as an InputFile. It then walks each non-Java unit from
 * its root through xlateTree, which dispatches on the tree kind and yields an Expression (Left), a
 * Statement (Right) or nothing for definitions. Classes, module singletons, functions and their
 * per-class and per-method bookkeeping are cached by mangled name across all units, and every
 * lookup also registers the result with the current TranslationUnit. The mutable context
 * currentTU, currentClassSymbol and currentMethod must be set before trees that need it are
 * translated, and it is saved and restored around class and method bodies. Operator,
 * numeric-conversion and boxing tables built in the constructor decide how Apply nodes are
 * lowered.
 */
package com.drarinex.capture.scala;

import FrontierAPISwig.AccessKeyword;
import FrontierAPISwig.Annotation;
import FrontierAPISwig.AnnotationPair;
import FrontierAPISwig.AnnotationPairArenaVec;
import FrontierAPISwig.BinaryOp;
import FrontierAPISwig.BitmapByte;
import FrontierAPISwig.BoxData;
import FrontierAPISwig.BoxKind;
import FrontierAPISwig.CN_expr;
import FrontierAPISwig.CastKind;
import FrontierAPISwig.ClassKey;
import FrontierAPISwig.CondExprKind;
import FrontierAPISwig.Condition;
import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.Declaration;
import FrontierAPISwig.E_arraylength;
import FrontierAPISwig.E_assign;
import FrontierAPISwig.E_binary;
import FrontierAPISwig.E_box;
import FrontierAPISwig.E_cast;
import FrontierAPISwig.E_classLit;
import FrontierAPISwig.E_cond;
import FrontierAPISwig.E_deref;
import FrontierAPISwig.E_dup;
import FrontierAPISwig.E_fieldAcc;
import FrontierAPISwig.E_floatLit;
import FrontierAPISwig.E_funCall;
import FrontierAPISwig.E_instanceof;
import FrontierAPISwig.E_intLit;
import FrontierAPISwig.E_new;
import FrontierAPISwig.E_statement;
import FrontierAPISwig.E_stringLit;
import FrontierAPISwig.E_subscript;
import FrontierAPISwig.E_throw;
import FrontierAPISwig.E_unary;
import FrontierAPISwig.E_variable;
import FrontierAPISwig.EmitFileKind;
import FrontierAPISwig.EmitFileOrigin;
import FrontierAPISwig.EmitSourceLoc;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.Handler;
import FrontierAPISwig.IN_aggregate;
import FrontierAPISwig.IN_annotation;
import FrontierAPISwig.IN_ctor;
import FrontierAPISwig.IN_expr;
import FrontierAPISwig.IN_zero;
import FrontierAPISwig.Initializer;
import FrontierAPISwig.InputFile;
import FrontierAPISwig.JvmBoxData;
import FrontierAPISwig.NewInfo;
import FrontierAPISwig.PerInvocationInfo;
import FrontierAPISwig.PossiblyImplicit;
import FrontierAPISwig.S_case;
import FrontierAPISwig.S_compound;
import FrontierAPISwig.S_decl;
import FrontierAPISwig.S_default;
import FrontierAPISwig.S_doWhile;
import FrontierAPISwig.S_expr;
import FrontierAPISwig.S_goto;
import FrontierAPISwig.S_label;
import FrontierAPISwig.S_result;
import FrontierAPISwig.S_return;
import FrontierAPISwig.S_skip;
import FrontierAPISwig.S_switch;
import FrontierAPISwig.S_synchronized;
import FrontierAPISwig.S_try;
import FrontierAPISwig.S_while;
import FrontierAPISwig.ScalaNewInfo;
import FrontierAPISwig.SkipType;
import FrontierAPISwig.Statement;
import FrontierAPISwig.TU_LANG;
import FrontierAPISwig.TranslationUnit;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.UnaryOp;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.fe_global_variable_t;
import FrontierAPISwig.field_t;
import FrontierAPISwig.function_type_t;
import FrontierAPISwig.local_or_param_t;
import FrontierAPISwig.local_variable_t;
import FrontierAPISwig.parameter_t;
import FrontierAPISwig.symbol_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.variable_t;
import FrontierAPISwig.vector_annotation_t;
import FrontierAPISwig.vector_type_t;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.reflect.ClassTag$;
import scala.reflect.internal.AnnotationInfos;
import scala.reflect.internal.Constants;
import scala.reflect.internal.Definitions;
import scala.reflect.internal.Flags$;
import scala.reflect.internal.Mirrors;
import scala.reflect.internal.Names;
import scala.reflect.internal.StdNames;
import scala.reflect.internal.Symbols;
import scala.reflect.internal.Trees;
import scala.reflect.internal.Types;
import scala.reflect.internal.util.Position;
import scala.reflect.internal.util.RangePosition;
import scala.reflect.internal.util.SourceFile;
import scala.runtime.AbstractFunction1;
import scala.tools.nsc.CompilationUnits;
import scala.tools.nsc.Global;
import scala.tools.nsc.typechecker.StdAttachments;
import scala.util.Either;
import scala.util.Left;
import scala.util.Right;

/**
 * Also serves as the callback interface for the helper translators it creates or passes itself to
 * (cross references, pattern matches and for loops). Those helpers reach the shared state through
 * the public adapter methods below.
 */
public class AstEmitter implements AstEmitterAdapter {

    /**
     * Read for the source encoding, for whether cross references are enabled, and for whether a
     * failing method body aborts the unit or is only skipped.
     */
    EmitConfiguration config;
    /**
     * Shared with the caller; its hasErrors flag is set when any compilation unit fails to
     * translate.
     */
    private ErrorState errorState;
    // Keeps track of which .class files were actually used
    private CollectClassFiles collectedClassFiles;

    private Global global;
    /**
     * Replaced at the start of each compilation unit. Every class, function, field and global
     * looked up while translating is added to this unit as a reference or definition, so it must
     * be non-null before any symbol is translated.
     */
    private TranslationUnit currentTU;

    /**
     * Keyed by source path and filled for all units before any translation. Positions in any
     * registered file therefore resolve to a region, and every other file is attached to each unit
     * as a secondary source.
     */
    private Map<String, InputFile> sourceFiles = new HashMap<>();
    /**
     * Shared across units and keyed by mangled class name, including synthesized array classes
     * named after their element type plus "[]". A given name always maps to one class object.
     */
    private Map<String, fe_class_type_t> classes = new HashMap<>();
    /**
     * Module singleton globals keyed by their mangled name, which ends in "$.MODULE$"; xlateThis
     * relies on this key to find an object's own instance.
     */
    private Map<String, fe_global_variable_t> singletons = new HashMap<>();
    /**
     * Per-class bookkeeping (methods, fields, parents, singletons) keyed by class name and created
     * lazily by getClassInfo.
     */
    private Map<String, ClassInfo> classInfos = new HashMap<>();
    /**
     * Function cache keyed by mangled method signature, for example "p.C.f(int,
     * java.lang.String)boolean", plus the keys of the synthesized array constructors and clone
     * methods.
     */
    private Map<String, fe_function_t> functions = new HashMap<>();
    private TypeGen typeGen;
    /**
     * The method whose body is being translated; null outside method bodies. xlateDefDef saves and
     * restores it around each body. Scopes, labels, locals and the 'this' parameter are all
     * resolved through it.
     */
    private MethodInfo currentMethod;
    /**
     * One MethodInfo per function name, so body translation and the later constructor finalization
     * in xlateConstructorDef share the same instance.
     */
    private Map<String, MethodInfo> methodInfos = new HashMap<>();
    private XrefEmitter xrefEmitter;
    private TreeFilterFunctions treeFilterFunctions;
    /**
     * The class whose body is being translated; xlateThis compares against it to decide whether
     * 'this' means the current method's receiver.
     */
    private Symbols.Symbol currentClassSymbol;

    /**
     * Maps every overload symbol of a primitive operator to its BinaryOp code. An Apply whose
     * symbol is a key is lowered to E_binary instead of a call.
     */
    private final Map<Symbols.Symbol, Integer> BINARY_OP_MAP;
    private final Map<Symbols.Symbol, Integer> UNARY_OP_MAP;
    /**
     * Predef conversion methods: true marks a boxing conversion from primitive to wrapper, false
     * the reverse unboxing one.
     */
    private final Map<Symbols.Symbol, Boolean> PREDEF_BOX_METHOD_MAP;
    private final Set<Symbols.Symbol> NUMERIC_CONVERSION_SET;
    /**
     * Scala primitive classes mapped to the Java primitive names used inside mangled names, for
     * example Int to "int" and Unit to "void".
     */
    private final Map<Symbols.Symbol, String> PRIMITIVE_TYPE_NAME_MAP;

    /**
     * Name given to every outer-reference field, whatever its Scala name.
     */
    private static final String OUTER_THIS_FIELD_NAME = "this$0";
    /**
     * Only labels synthesized for case code whose mangled name begins with this prefix are treated
     * as match ends that carry a result value.
     */
    private static final String MATCH_END_LABELDEF_NAME_PREFIX = "matchEnd";
    private static final String TEMP_VARIABLE_NAME_PREFIX = "__drarinex_temp_";

    /**
     * Classes whose annotations are being translated right now. xlateClassSymbol checks this set
     * so that an annotation referring back to its own class does not restart that class's
     * annotation translation without end.
     */
    private Set<Symbols.ClassSymbol> classesPendingAnnotations = new HashSet<>();

    /**
     * Sets up the per-invocation state before anything else, because the type generator comes from
     * it. The operator and conversion tables are resolved from the compiler's definitions, so
     * global must already be initialized for the run.
     */
    public AstEmitter(Global global, ErrorState errorState, EmitConfiguration config,
                      CollectClassFiles collectedClassFiles) {
        this.global = global;
        this.errorState = errorState;
        this.config = config;
        this.collectedClassFiles = collectedClassFiles;
        this.xrefEmitter = new XrefEmitter(this);
        this.treeFilterFunctions = new TreeFilterFunctions(global);

        // Must come before getTypeGen, which reads the invocation info created here.
        PerInvocationInfo.create(TU_LANG.TU_LANG_SCALA);
        PerInvocationInfo.getInvocInfo().setEnableXrefs(!config.skipXrefs);
        typeGen = PerInvocationInfo.getInvocInfo().getTypeGen();

        // Built once. Later lookups compare symbols by identity, so these maps hold the exact
        // symbol objects of this compiler instance.
        BINARY_OP_MAP = getBinaryOpMap();
        UNARY_OP_MAP = getUnaryOpMap();
        NUMERIC_CONVERSION_SET = getNumericConversionSet();
        PREDEF_BOX_METHOD_MAP = getPredefBoxMethodMap();
        PRIMITIVE_TYPE_NAME_MAP = getPrimitiveTypeNameMap();
    }

    /**
     * Returns null when the path was never registered by emitSetup.
     */
    InputFile lookupSourceFile(String filename) {
        return sourceFiles.get(filename);
    }

    TranslationUnit getCurrentTU() {
        return currentTU;
    }

    @Override
    public Symbols.Symbol currentClassSymbol() {
        return currentClassSymbol;
    }

    /**
     * Runs in two passes. Every unit, Java ones included, is registered first so that positions
     * inside any of them can be mapped. Only then are the Scala units translated, each into a
     * fresh TranslationUnit.
     */
    public void emit(Collection<CompilationUnits.CompilationUnit> cus) {
        cus.forEach(this::emitSetup);
        cus.stream().filter((cu) -> !cu.isJava()).forEach(this::xlateCompilationUnit);
    }

    /**
     * Takes the package from the innermost PackageDef reached by repeatedly following the first
     * statement. For nested clauses "package a" then "package b" the result is "a.b". A body that
     * is not a package, or the empty package, gives "".
     */
    private String getPackageName(CompilationUnits.CompilationUnit cu) {
        if (!(cu.body() instanceof Trees.PackageDef)) {
            return "";
        }

        Trees.PackageDef innerMostDef = (Trees.PackageDef) cu.body();
        // Only the first statement is followed, so a nested package that is not the first
        // statement does not change the result.
        while (innerMostDef.stats().nonEmpty() && innerMostDef.stats().head() instanceof Trees.PackageDef) {
            innerMostDef = (Trees.PackageDef) innerMostDef.stats().head();
        }

        if (innerMostDef.symbol().equals(getGlobalMirror().EmptyPackage())) {
            return "";
        }

        return innerMostDef.symbol().fullName('.');
    }

    private String getSourceFileName(SourceFile sourceFile) {
        return sourceFile.path();
    }

    /**
     * Stores the whole source text with the configured encoding so that every later unit can add
     * this file as a secondary source.
     */
    private void emitSetup(CompilationUnits.CompilationUnit cu) {
        String fileName = getSourceFileName(cu.source());
        InputFile sourceFile = InputFile.create(fileName, getPackageName(cu), EmitFileKind.EFK_SOURCE,
                EmitFileOrigin.EFO_USER, true, config.encoding, "", new String(cu.source().content()));
        sourceFiles.put(fileName, sourceFile);
    }

    /**
     * Wraps any runtime failure in a SourceLocationRuntimeException that names this tree's file,
     * line and column. An exception that already carries a location is rethrown untouched, so the
     * innermost and most precise location survives unwinding through the enclosing trees. A tree
     * without a known position rethrows the original so an outer tree can supply a location.
     */
    private Optional<Either<Expression, Statement>> xlateTree(Trees.Tree tree) {
        try {
            return xlateTreeInternal(tree);
        }
        catch (SourceLocationRuntimeException e) {
            throw e;
        }
        catch (RuntimeException e) {
            EmitSourceRegion loc = xlateLocation(tree.pos());
            if (loc.isUnknown()) {
                throw e; // Basically "rethrow e"
            }
            // The file name comes from the current unit's primary file, not from the source of the
            // tree's own position.
            throw new SourceLocationRuntimeException(e, currentTU.getPrimarySF().getFileNameStr(), loc.getLine(),
                    loc.getColumn());
        }
    }

    /**
     * Dispatches on the concrete tree class. Definitions (package, class, method) only have side
     * effects on the caches and the current unit, and return empty. A ValDef returns empty for
     * parameters and fields. Every other handled tree yields an Expression or a Statement.
     */
    private Optional<Either<Expression, Statement>> xlateTreeInternal(Trees.Tree tree) {
        // Checked before the kind dispatch. A tree marked with the duplicate-expression attachment
        // is not translated again; it refers to an already translated expression, so that
        // expression's side effects are not emitted twice.
        Option<DrarinexDuplicateExpressionAttachment> duplicateExprAttachment = tree.attachments()
                .get(scala.reflect.ClassTag$.MODULE$.apply(DrarinexDuplicateExpressionAttachment.class));
        if (duplicateExprAttachment.isDefined()) {
            DrarinexDuplicateExpressionAttachment attachment = duplicateExprAttachment.get();
            Expression reusedExpr = attachment.reused();
            // The duplicate takes its location and type from the reused expression, not from the
            // tree.
            return Optional.of(Left.apply(E_dup.create(reusedExpr.getLoc(), reusedExpr.getType(), reusedExpr)));
        }

        if (tree instanceof Trees.PackageDef) {
            xlatePackageDef((Trees.PackageDef) tree);
            return Optional.empty();
        }
        else if (tree instanceof Trees.ClassDef) {
            xlateClassDef((Trees.ClassDef) tree);
            return Optional.empty();
        }
        else if (tree instanceof Trees.DefDef) {
            xlateDefDef((Trees.DefDef) tree);
            return Optional.empty();
        }
        else if (tree instanceof Trees.Literal) {
            Expression literalExpr = xlateLiteral((Trees.Literal) tree);
            return Optional.of(Left.apply(literalExpr));
        }
        else if (tree instanceof Trees.Block) {
            Either<Expression, Statement> value = xlateBlock((Trees.Block) tree);
            return Optional.of(value);
        }
        else if (tree instanceof Trees.ValDef) {
            Optional<Statement> statement = xlateValDef((Trees.ValDef) tree);
            return statement.map(Right::apply);
        }
        else if (tree instanceof Trees.Ident) {
            Expression expression = xlateIdent((Trees.Ident) tree);
            return Optional.of(Left.apply(expression));
        }
        else if (tree instanceof Trees.Assign) {
            Expression expression = xlateAssign((Trees.Assign) tree);
            return Optional.of(Left.apply(expression));
        }
        else if (tree instanceof Trees.Apply) {
            Either<Expression, Statement> value = xlateApply((Trees.Apply) tree);
            return Optional.of(value);
        }
        else if (tree instanceof Trees.This) {
            Expression expression = xlateThis((Trees.This) tree);
            return Optional.of(Left.apply(expression));
        }
        else if (tree instanceof Trees.Return) {
            Statement statement = xlateReturn((Trees.Return) tree);
            return Optional.of(Right.apply(statement));
        }
        else if (tree instanceof Trees.Super) {
            Expression expression = xlateSuper((Trees.Super) tree);
            return Optional.of(Left.apply(expression));
        }
        else if (tree instanceof Trees.Select) {
            Expression expression = xlateSelect((Trees.Select) tree);
            return Optional.of(Left.apply(expression));
        }
        else if (tree instanceof Trees.If) {
            Expression expression = xlateIf((Trees.If) tree);
            return Optional.of(Left.apply(expression));
        }
        else if (tree instanceof Trees.ArrayValue) {
            Expression expression = xlateArrayValue((Trees.ArrayValue) tree);
            return Optional.of(Left.apply(expression));
        }
        else if (tree instanceof Trees.Typed) {
            Expression expression = xlateTyped((Trees.Typed) tree);
            return Optional.of(Left.apply(expression));
        }
        else if (tree instanceof Trees.Throw) {
            Expression expression = xlateThrow((Trees.Throw) tree);
            return Optional.of(Left.apply(expression));
        }
        else if (tree instanceof Trees.LabelDef) {
            Either<Expression, Statement> result = xlateLabelDef((Trees.LabelDef) tree);
            return Optional.of(result);
        }
        else if (tree instanceof Trees.Try) {
            Expression expression = xlateTry((Trees.Try) tree);
            return Optional.of(Left.apply(expression));
        }
        else if (tree instanceof Trees.Match) {
            Expression expression = xlateMatch((Trees.Match) tree);
            return Optional.of(Left.apply(expression));
        }
        else if (tree instanceof Trees.ApplyDynamic) {
            Expression expression = xlateApplyDynamic((Trees.ApplyDynamic) tree);
            return Optional.of(Left.apply(expression));
        }
        else if (tree instanceof Trees.TypeApply) {
            Expression expression = xlateTypeApply((Trees.TypeApply) tree);
            return Optional.of(Left.apply(expression));
        }
        else {
            // The exception passes through xlateTree, which adds this tree's location to it.
            throw new UnimplementedASTException("AST node " + tree.getClass().getName() + " is not implemented yet");
        }
    }

    /**
     * Translates a tree as a compound without a result value, so a trailing expression becomes an
     * expression statement rather than a return.
     */
    private S_compound xlateCompound(Trees.Tree tree) {
        return xlateCompound(tree, false /* hasReturnValue */);
    }

    /**
     * Always returns an S_compound. A Block goes through xlateBlock, which opens its own scope;
     * for any other tree a scope is pushed here so that locals it declares land in a scope of
     * their own. With hasReturnValue the final value is returned: for a method returning Int whose
     * body is the bare expression 'x + 1', the result is a compound holding an implicit return of
     * x + 1.
     */
    private S_compound xlateCompound(Trees.Tree tree, boolean hasReturnValue) {
        if (tree instanceof Trees.Block) {
            Either<Expression, Statement> result = xlateBlock((Trees.Block) tree, hasReturnValue);
            if (result.isRight()) {
                return wrapStatementInCompound(result.right().get());
            }

            // If the given block is reduced to a single expression, transform it
            // to an expression statement or return statement, depending on hasReturnValue
            Expression expression = result.left().get();
            Statement statement;
            if (hasReturnValue) {
                statement = S_return.create(expression.getLoc(), expression);
                statement.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            }
            else {
                statement = S_expr.create(expression.getLoc(), expression);
            }
            return wrapStatementInCompound(statement);
        }

        currentMethod.pushScope(false /* isCatchScope */);
        // A unit literal or empty tree yields no statement, which gives an empty compound.
        List<Statement> statements = xlateBlockExpr(tree, hasReturnValue)
                                             .map(Collections::singletonList)
                                             .orElseGet(Collections::emptyList);
        EmitSourceRegion loc = xlateLocation(tree.pos());
        // The scope must be read before popScope, which makes the enclosing scope current again.
        S_compound compound = S_compound.create(loc, statements, currentMethod.getCurrentScope());
        currentMethod.popScope();
        return compound;
    }

    // See 'wrapCompoundInExpression' for the opposite action
    @Override
    public S_compound wrapStatementInCompound(Statement statement) {
        S_compound compound;
        if (statement.kind() == Statement.Kind.S_COMPOUND) {
            compound = (S_compound) statement;
        }
        else {
            List<Statement> statements = Collections.singletonList(statement);

            // Scope is null for compound statements that aren't actually
            // representing scopes
            compound = S_compound.create(statement.getLoc(), statements, null);
            compound.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
        }
        return compound;
    }

    /**
     * Turns a non-empty compound into an E_statement; an empty statement list throws
     * IndexOutOfBoundsException. The given type is kept only when the last statement, seen through
     * any chain of labels, can produce a value: an expression, result, switch or try. For a
     * compound ending in a label whose statement is a goto or return, the type becomes Nothing.
     */
    private E_statement wrapCompoundInExpression(S_compound compound, type_t type) {
        List<Statement> statements = compound.getStmts();
        Statement lastStmt = statements.get(statements.size() - 1);

        S_label label = lastStmt.ifS_labelC();
        // Labels nest, as in 'a: b: stmt', so the loop descends until it reaches a statement that
        // is not a label.
        while (label != null) {
            lastStmt = label.getStmt();
            label = lastStmt.ifS_labelC();
        }

        // If the last statement yields no value, the expression has type Nothing
        if (lastStmt.kind() != Statement.Kind.S_EXPR && lastStmt.kind() != Statement.Kind.S_RESULT
                    && lastStmt.kind() != Statement.Kind.S_SWITCH && lastStmt.kind() != Statement.Kind.S_TRY) {
            type = xlateType(getGlobalDefinitions().NothingTpe());
        }

        return E_statement.create(compound.getLoc(), type, compound);
    }

    /**
     * Definition trees yield no value and so throw here. An expression is wrapped in an expression
     * statement located where the expression is.
     */
    @Override
    public Statement xlateStatement(Trees.Tree tree) {
        Either<Expression, Statement> value = xlateTree(tree).orElseThrow(
                () -> new IllegalStateException("Trying to xlate " + tree.getClass().getName() + " as a statement"));

        if (value.isRight()) {
            return value.right().get();
        }

        Expression expression = value.left().get();
        return S_expr.create(expression.getLoc(), expression);
    }

    /**
     * A statement is wrapped as an expression typed with the tree's Scala type, through
     * wrapCompoundInExpression, which may replace that type with Nothing.
     */
    @Override
    public Expression xlateExpression(Trees.Tree tree) {
        // A block without statements is translated as its result expression,
        // avoiding a gratuitous E_statement.
        if (tree instanceof Trees.Block) {
            Trees.Block block = (Trees.Block) tree;
            // For example '{ x }' with no statements becomes just the translation of x.
            if (block.stats().isEmpty()) {
                return xlateExpression(block.expr());
            }
        }

        Either<Expression, Statement> value = xlateTree(tree).orElseThrow(
                () -> new IllegalStateException("Trying to xlate " + tree.getClass().getName() + " as an expression"));

        if (value.isRight()) {
            type_t type = xlateType(tree.tpe());
            Statement statement = value.right().get();
            S_compound compound = wrapStatementInCompound(statement);
            return wrapCompoundInExpression(compound, type);
        }

        return value.left().get();
    }

    /**
     * Synthesizes a call to MethodHandles.lookup() to serve as the first argument of a bootstrap
     * call. The call has no source position, takes no receiver, is not virtual and is marked
     * implicit.
     */
    private Expression xlateJavaLangInvokeMethodHandlesLookupMethodCall() {
        Symbols.Symbol methodHandlesSymbol = getGlobalMirror().getClassIfDefined("java.lang.invoke.MethodHandles");
        // linkedClassOfClass gives the companion module class, which is where the compiler's
        // symbol table keeps the static members of a Java class.
        Symbols.Symbol lookupMethodSymbol = getGlobalDefinitions().getMemberMethod(
                methodHandlesSymbol.linkedClassOfClass(), global.newTermName("lookup"));

        fe_function_t lookupMethod = xlateMethodSymbol(lookupMethodSymbol);
        Expression lookupMethodExpr = E_variable.create(EmitSourceLoc.getUnknownRegion(), lookupMethod.get_type(),
                lookupMethod);

        // Invoke lookup
        E_funCall lookupMethodCall = E_funCall.create(EmitSourceLoc.getUnknownRegion(),
                lookupMethod.get_return_type(), lookupMethodExpr, Collections.emptyList());
        lookupMethodCall.setIsMethodCall(false);
        lookupMethodCall.setIsEmitTimeVirtual(false);
        lookupMethodCall.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);

        return lookupMethodCall;
    }

    /**
     * Builds the call MethodType.methodType(returnClass, Class[] of parameter classes), which
     * describes a method type at run time. For the type (a: Int, b: String)Boolean the result is
     * methodType(class literal of Boolean, new Class[]{class literal of Int, class literal of
     * String}).
     */
    private Expression xlateJavaLangInvokeMethodTypeInstance(Types.Type methodType) {
        Symbols.Symbol methodTypeClassSymbol = getGlobalMirror().getClassIfDefined("java.lang.invoke.MethodType");
        Symbols.Symbol methodTypeFactoryMethodSymbols = getGlobalDefinitions().getMemberMethod(
                methodTypeClassSymbol.linkedClassOfClass(), global.newTermName("methodType"));
        // Among the factory overloads, picks the one shape used here: exactly two parameters, a
        // Class followed by an array. If no overload matches, translation fails with
        // IllegalStateException.
        Symbols.Symbol methodTypeFactoryMethodSymbol = JavaConverters.asJavaCollection(
                methodTypeFactoryMethodSymbols.alternatives()).stream().filter(overload -> {
            List<Types.Type> paramTypes = new ArrayList<>(JavaConverters.asJavaCollection(overload.tpe().paramTypes()));
            return paramTypes.size() == 2 && paramTypes.get(0).typeSymbol() == getGlobalDefinitions().ClassClass()
                           && paramTypes.get(1).typeSymbol() == getGlobalDefinitions().ArrayClass();
        }).findAny().orElseThrow(() -> new IllegalStateException(
                "Unable to find desired method among " + methodTypeClassSymbol.toString()));

        fe_function_t methodTypeFactoryMethod = xlateMethodSymbol(methodTypeFactoryMethodSymbol);
        Expression methodTypeFactoryMethodExpr = E_variable.create(EmitSourceLoc.getUnknownRegion(),
                methodTypeFactoryMethod.get_type(), methodTypeFactoryMethod);

        fe_class_type_t javaLangClass = xlateClassSymbol(getGlobalDefinitions().ClassClass());
        Expression returnTypeClassLiteral = E_classLit.create(EmitSourceLoc.getUnknownRegion(),
                typeGen.make_VM_ref(javaLangClass), xlateType(methodType.resultType()));
        List<Initializer> paramTypeClassLiterals = JavaConverters.asJavaCollection(methodType.paramTypes())
                                                           .stream()
                                                           .map(paramType -> E_classLit.create(
                                                                   EmitSourceLoc.getUnknownRegion(),
                                                                   typeGen.make_VM_ref(javaLangClass),
                                                                   xlateType(paramType)))
                                                           .map(IN_expr::create)
                                                           .collect(Collectors.toList());
        // The array of class literals is typed as the array class of java.lang.Class, named after
        // that class plus "[]".
        fe_class_type_t arrayClass = xlateArrayClassSymbol(javaLangClass, javaLangClass.get_name());
        Expression paramTypeClassLiteralArray = E_new.create(EmitSourceLoc.getUnknownRegion(),
                typeGen.make_VM_ref(arrayClass), ScalaNewInfo.create(IN_aggregate.create(paramTypeClassLiterals, null),
                        arrayClass, PossiblyImplicit.PI_IMPLICIT));

        // Invoke method type factory
        E_funCall methodTypeFactoryMethodCall = E_funCall.create(EmitSourceLoc.getUnknownRegion(),
                methodTypeFactoryMethod.get_return_type(), methodTypeFactoryMethodExpr,
                Collections.unmodifiableList(Arrays.asList(returnTypeClassLiteral, paramTypeClassLiteralArray)));
        methodTypeFactoryMethodCall.setIsMethodCall(false);
        methodTypeFactoryMethodCall.setIsEmitTimeVirtual(false);
        methodTypeFactoryMethodCall.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);

        return methodTypeFactoryMethodCall;
    }

    /**
     * Lowers an invokedynamic call into a direct call of its bootstrap method. The first argument
     * must be a literal holding the bootstrap method symbol; the rest are the dynamic arguments.
     * For args (bootstrap literal, a, b) on a call of member m, the result is bootstrap(lookup(),
     * "m", methodType(...), a, b), typed with the ApplyDynamic's type.
     */
    private Expression xlateApplyDynamic(Trees.ApplyDynamic applyDynamic) {
        List<Trees.Tree> args = new ArrayList<>(JavaConverters.asJavaCollection(applyDynamic.args()));

        // A first argument that is not a Literal throws ClassCastException.
        Symbols.Symbol bootstrapMethodSymbol = ((Trees.Literal) args.get(0)).value().symbolValue();
        fe_function_t bootstrapMethod = xlateMethodSymbol(bootstrapMethodSymbol);
        Expression bootstrapMethodExpr = E_variable.create(EmitSourceLoc.getUnknownRegion(),
                bootstrapMethod.get_type(), bootstrapMethod);

        Expression methodHandlesLookupObject = xlateJavaLangInvokeMethodHandlesLookupMethodCall();
        // The name is the encoded JVM name of the called member, and the method type is built from
        // that member's own signature.
        Expression dynamicMethodName = E_stringLit.create(xlateLocation(applyDynamic.qual().pos()),
                xlateType(getGlobalDefinitions().StringTpe()), applyDynamic.qual().symbol().encodedName());
        Expression methodTypeInstance = xlateJavaLangInvokeMethodTypeInstance(applyDynamic.qual().symbol().info());
        List<Expression> restOfArgs = args.subList(1, args.size())
                                              .stream()
                                              .map(this::xlateExpression)
                                              .collect(Collectors.toList());

        List<Expression> xlatedArgs = new ArrayList<>();
        xlatedArgs.addAll(Arrays.asList(methodHandlesLookupObject, dynamicMethodName, methodTypeInstance));
        xlatedArgs.addAll(restOfArgs);

        EmitSourceRegion loc = xlateLocation(applyDynamic.pos());
        type_t type = xlateType(applyDynamic.tpe());
        E_funCall bootstrapMethodCall = E_funCall.create(loc, type, bootstrapMethodExpr, xlatedArgs);

        bootstrapMethodCall.setIsMethodCall(false);
        bootstrapMethodCall.setIsEmitTimeVirtual(false);

        return bootstrapMethodCall;
    }

    /**
     * Type ascription adds nothing to the emitted tree. Only the ascribed expression is
     * translated, and it keeps its own type.
     */
    private Expression xlateTyped(Trees.Typed typed) {
        return xlateExpression(typed.expr());
    }

    /**
     * Handles four kinds of selected symbol. Static fields become variables; instance fields
     * become field accesses on the dereferenced qualifier; modules become their singleton
     * variable; methods become a call whose receiver is the qualifier. Any other symbol throws.
     */
    private Expression xlateSelect(Trees.Select select) {
        EmitSourceRegion loc = xlateLocation(select.pos());

        Symbols.Symbol symbol = select.symbol();
        // Translating the symbol first also registers the field, module or function with the
        // current unit before the expression is built.
        symbol_t xlatedSymbol = xlateTermSymbol(symbol);

        if (isField(symbol)) {
            if (symbol.isStaticMember()) {
                // We always need to regularize the location of
                // accesses to the 'BoxedUnit.UNIT' field
                if (select.tpe().typeSymbol() == getGlobalDefinitions().BoxedUnitClass()) {
                    loc = EmitSourceRegion.getUnknownRegion();
                }

                int implicitness = boolToImplicit(select.tpe().typeSymbol() == getGlobalDefinitions().BoxedUnitClass());

                return E_variable.create(loc, xlatedSymbol.get_type(), xlatedSymbol)
                               .convertToPossiblyImplicitExpression(implicitness);
            }
            // The qualifier is translated to a reference and dereferenced to the class object
            // before the field is read. It must have a pointer type, which is what
            // aspointer_type_tC expects.
            Expression baseExpression = xlateExpression(select.qualifier());
            baseExpression = E_deref.create(baseExpression.getLoc(),
                    baseExpression.getType().aspointer_type_tC().get_pointed_to(), baseExpression);

            return E_fieldAcc.create(loc, xlatedSymbol.get_type(), baseExpression, (field_t) xlatedSymbol);
        }
        // This is where we process the xlating of class/module references
        else if (symbol.isModuleNotMethod()) {
            return E_variable.create(loc, xlatedSymbol.get_type(), xlatedSymbol);
        }
        else if (symbol.isMethod()) {
            Position pos = select.pos();
            // Extend the position to start at the qualifier
            if (pos.isDefined() && select.qualifier().pos().isDefined()) {
                pos = new RangePosition(pos.source(), select.qualifier().pos().start(),
                        pos.point(), pos.end());
            }

            // Implicit selects get an unknown region even when they carry
            // a defined position.
            EmitSourceRegion methodCallLoc = isImplicit(select) ? EmitSourceRegion.getUnknownRegion()
                                                     : xlateLocation(pos);

            // Either:
            //   xlatedSymbol is an instance method symbol
            //      &&
            //   If we have a super call (invokespecial instruction), do not
            //   emit a virtual method call.
            // OR
            //   Static function, do not emit a method call
            fe_function_t method = (fe_function_t) xlatedSymbol;
            xrefEmitter.processSelect(select);
            Expression methodExpr = E_variable.create(methodCallLoc, method.get_type(), method)
                                            .convertToPossiblyImplicitExpression(xlateImplicitness(select));

            // Only the receiver is attached here; xlateApply appends the explicit arguments
            // afterwards. A select that is never applied stays a call carrying just its receiver.
            List<Expression> args = method.is_static_method() ? Collections.emptyList() :
                                            Collections.singletonList(xlateExpression(select.qualifier()));
            E_funCall methodCall = E_funCall.create(methodCallLoc, method.get_return_type(), methodExpr, args);
            methodCall.setIsMethodCall(!method.is_static_method());
            // A Super qualifier means a call to the parent's implementation, which must not be
            // dispatched virtually.
            methodCall.setIsEmitTimeVirtual(method.is_virtual() && !(select.qualifier() instanceof Trees.Super));

            // Setter calls are marked implicit, as are trees the code treats as synthetic.
            boolean isImplicitMethodCall = isImplicit(select) || symbol.isSetter();
            methodCall.setIsImplicit(boolToImplicit(isImplicitMethodCall));
            return methodCall;
        }
        else {
            throw new UnimplementedASTException(symbol.getClass().getName() + " is not implemented");
        }
    }

    /**
     * Returns empty unless the applied symbol is a known unary operator. The operand is the
     * select's qualifier, since '-x' arrives as x.unary_-. For a Byte b, '-b' becomes a unary
     * minus on b cast to Int, typed with the Apply's result type Int.
     */
    private Optional<Expression> xlateUnaryExpression(Trees.Apply apply) {
        return Optional.ofNullable(UNARY_OP_MAP.get(apply.symbol())).map((operator) -> {
            Trees.Tree operand = ((Trees.Select) apply.fun()).qualifier();
            Expression xlatedOperand = xlateExpression(operand);

            // Byte, Short and Char operands are promoted to Int
            if (operand.tpe().typeSymbol() == getGlobalDefinitions().ByteClass()
                        || operand.tpe().typeSymbol() == getGlobalDefinitions().ShortClass()
                        || operand.tpe().typeSymbol() == getGlobalDefinitions().CharClass()) {
                xlatedOperand = E_cast.create(xlatedOperand.getLoc(), xlateType(getGlobalDefinitions().IntTpe()),
                        xlatedOperand, CastKind.CK_IMPLICIT);
            }

            EmitSourceRegion loc = xlateLocation(apply.pos());
            type_t type = xlateType(apply.tpe());
            return E_unary.create(loc, type, operator, xlatedOperand);
        });
    }

    /**
     * Chooses the common type for a binary numeric operation: Double wins over Float, Float over
     * Long, Long over Int, and anything else becomes Int. So Byte with Short gives Int, Int with
     * Long gives Long, and Long with Float gives Float. If either side is not numeric (Boolean,
     * String), the left type is returned unchanged and no cast is added.
     */
    private Types.Type getBinaryNumericPromotionTargetType(Types.Type thisType, Types.Type thatType) {
        Symbols.Symbol thisTypeSymbol = thisType.typeSymbol();
        Symbols.Symbol thatTypeSymbol = thatType.typeSymbol();

        if (!thisTypeSymbol.isNumericValueClass() || !thatTypeSymbol.isNumericValueClass()) {
            return thisType;
        }

        if (thisTypeSymbol == getGlobalDefinitions().DoubleClass()
                    || thatTypeSymbol == getGlobalDefinitions().DoubleClass()) {
            return getGlobalDefinitions().DoubleTpe();
        }

        if (thisTypeSymbol == getGlobalDefinitions().FloatClass()
                    || thatTypeSymbol == getGlobalDefinitions().FloatClass()) {
            return getGlobalDefinitions().FloatTpe();
        }

        if (thisTypeSymbol == getGlobalDefinitions().LongClass()
                    || thatTypeSymbol == getGlobalDefinitions().LongClass()) {
            return getGlobalDefinitions().LongTpe();
        }

        return getGlobalDefinitions().IntTpe();
    }

    /**
     * Casts the operand to the promoted type only when that type differs from its own; the
     * comparison is by type symbol.
     */
    private Expression xlateBinaryNumericPromotion(Expression thisExpression, Types.Type thisType, Types.Type thatType) {
        Types.Type targetType = getBinaryNumericPromotionTargetType(thisType, thatType);
        if (targetType.typeSymbol() == thisType.typeSymbol()) {
            return thisExpression;
        }
        return E_cast.create(thisExpression.getLoc(), xlateType(targetType), thisExpression, CastKind.CK_IMPLICIT);
    }

    /**
     * Only the compiler-made null check on an outer reference, $outer.eq(null), is marked
     * implicit; every other operator application is explicit. Callers must pass an Apply whose
     * symbol is in the operator table, or this throws.
     */
    private int xlateBinaryExpressionImplicitness(Trees.Apply apply) {
        if (!BINARY_OP_MAP.containsKey(apply.symbol())) {
            throw new IllegalArgumentException(apply.symbol().defString() + " is not a binary operator");
        }

        Trees.Tree lhs = ((Trees.Select) apply.fun()).qualifier();
        Trees.Tree rhs = apply.args().head();

        // These binary null comparisons are of the form $outer.this.eq(null)
        if (apply.symbol() == getGlobalDefinitions().Object_eq() && lhs.symbol() != null && lhs.symbol().isOuterParam()
                    && isNullLiteral(rhs)) {
            return PossiblyImplicit.PI_IMPLICIT;
        }

        return PossiblyImplicit.PI_EXPLICIT;
    }

    /**
     * Returns empty unless the applied symbol is in the operator table. The left operand is the
     * select's qualifier and the right operand the first argument. Both are promoted to their
     * common numeric type before E_binary is built with the Apply's type.
     */
    private Optional<Expression> xlateBinaryExpression(Trees.Apply apply) {
        return Optional.ofNullable(BINARY_OP_MAP.get(apply.symbol())).map((operator) -> {
            EmitSourceRegion loc = xlateLocation(apply.pos());
            Trees.Tree lhs = ((Trees.Select) apply.fun()).qualifier();
            Trees.Tree rhs = apply.args().head();

            Expression xlatedLhs = xlateExpression(lhs);
            xlatedLhs = xlateBinaryNumericPromotion(xlatedLhs, lhs.tpe(), rhs.tpe());

            Expression xlatedRhs = xlateExpression(rhs);
            xlatedRhs = xlateBinaryNumericPromotion(xlatedRhs, rhs.tpe(), lhs.tpe());

            // Integral operations between types smaller than an int are casted to an int, and then
            // the result is automatically downcasted to the type it expects
            type_t type = xlateType(apply.tpe());
            int implicitness = xlateBinaryExpressionImplicitness(apply);

            Expression result = E_binary.create(loc, type, xlatedLhs, operator, xlatedRhs);
            result.setIsImplicit(implicitness);

            // When the Scala result type differs from the common operand type, the operation is
            // retyped to the common type and cast back. For 'i << l' with i an Int and l a Long,
            // both operands become Long, the shift is typed Long, and it is then implicitly cast
            // to the Int the Apply expects. Comparisons skip this step because Boolean is not
            // numeric.
            if (apply.tpe().typeSymbol().isNumericValueClass()) {
                Types.Type commonOperandType = getBinaryNumericPromotionTargetType(lhs.tpe(), rhs.tpe());
                if (apply.tpe().typeSymbol() != commonOperandType.typeSymbol()) {
                    type_t castedType = result.getType();
                    type_t resultType = xlateType(commonOperandType);
                    result.setType(resultType);

                    result = E_cast.create(result.getLoc(), castedType, result, CastKind.CK_IMPLICIT);
                }
            }

            return result;
        });
    }

    /**
     * Returns empty unless the symbol is one of the toX conversions. Otherwise 'x.toLong' becomes
     * a cast of x to the Apply's type. The cast kind follows whether the select is synthetic, so
     * inserted conversions stay implicit.
     */
    private Optional<Expression> xlateNumericConversion(Trees.Apply apply) {
        if (!NUMERIC_CONVERSION_SET.contains(apply.symbol())) {
            return Optional.empty();
        }

        EmitSourceRegion loc = xlateLocation(apply.pos());
        Trees.Select select = (Trees.Select) apply.fun();
        Expression expression = xlateExpression(select.qualifier());
        type_t type = xlateType(apply.tpe());
        int castKind = isImplicit(select) ? CastKind.CK_IMPLICIT : CastKind.CK_EXPLICIT;

        return Optional.of(E_cast.create(loc, type, expression, castKind));
    }

    private List<Expression> xlateApplyArgs(scala.collection.immutable.List<Trees.Tree> args) {
        return xlateApplyArgs(args, Collections.emptyMap());
    }

    /**
     * Translates the arguments after replacing, in each one, every symbol key of symbolTable with
     * its tree. With the table {x$1 -> 5} from '{ val x$1 = 5; new C(x$1) }', the argument x$1 is
     * translated as the literal 5 rather than as a reference to the temporary. An empty table
     * leaves the arguments unchanged.
     */
    private List<Expression> xlateApplyArgs(scala.collection.immutable.List<Trees.Tree> args,
            Map<Symbols.Symbol, Trees.Tree> symbolTable) {
        // Both lists are filled in the same iteration, so position i of 'from' pairs with position
        // i of 'to', as the substituter expects.
        List<Symbols.Symbol> from = new ArrayList<>();
        List<Trees.Tree> to = new ArrayList<>();
        symbolTable.forEach((symbol, tree) -> {
            from.add(symbol);
            to.add(tree);
        });

        Trees.TreeSubstituter treeSubstituter = new PatchedScalac<>(global).mkTreeSubstituter(
                JavaConverters.asScalaBuffer(from).toList(), JavaConverters.asScalaBuffer(to).toList());

        return JavaConverters.asJavaCollection(args)
                       .stream()
                       .map(treeSubstituter::transform)
                       .map(treeSubstituter::transform)
                       .map(this::xlateExpression)
                       .collect(Collectors.toList());
    }

    /**
     * Empty for anything but an inner-class constructor. Otherwise it flattens all parameter lists
     * and returns the index of the first private-local parameter. For parameters (outer, a, b,
     * c$1, c$2) where the last two are private local, the result is 3.
     */
    private OptionalInt computeCapturedLocalArgsStartIndex(Symbols.Symbol symbol) {
        if (!isInnerClassConstructor(symbol)) {
            return OptionalInt.empty();
        }

        // Use IntStream to find the smallest starting index, assuming that
        // all of the args after a private param are also private params
        List<Symbols.Symbol> flattenedParams = JavaConverters.asJavaCollection(symbol.paramss())
                                                       .stream()
                                                       .map(JavaConverters::asJavaCollection)
                                                       .flatMap(Collection::stream)
                                                       .collect(Collectors.toList());

        return IntStream.range(0, flattenedParams.size())
                       .filter((index) -> flattenedParams.get(index).isPrivateLocal())
                       .findFirst();
    }

    /**
     * Translates every argument from the captured-local start index onward as a separate list. The
     * full argument list, including these arguments, is still translated by xlateApplyArgs.
     * Anything but an inner-class constructor, or one without captured parameters, yields an empty
     * list.
     */
    private List<Expression> xlateCapturedLocalArgs(Trees.Apply apply) {
        // Captured locals are passed after the explicit args
        Symbols.Symbol symbol = apply.symbol();
        if (!isInnerClassConstructor(symbol)) {
            return Collections.emptyList();
        }

        OptionalInt capturedLocalArgsStartIndex = computeCapturedLocalArgsStartIndex(symbol);
        if (!capturedLocalArgsStartIndex.isPresent()) {
            return Collections.emptyList();
        }

        return JavaConverters.asJavaCollection(apply.args())
                       .stream()
                       .skip(capturedLocalArgsStartIndex.getAsInt())
                       .map(this::xlateExpression)
                       .collect(Collectors.toList());
    }

    private Expression xlateEnclosingClassRef(Trees.Apply apply, List<Expression> xlatedArgs) {
        return xlateEnclosingClassRef(apply, xlatedArgs, Collections.emptyMap());
    }

    /**
     * Returns null for constructors without an outer parameter, which IN_ctor receives as 'no
     * enclosing instance'. Otherwise the first argument is the enclosing instance.
     */
    private Expression xlateEnclosingClassRef(Trees.Apply apply, List<Expression> xlatedArgs,
            Map<Symbols.Symbol, Trees.Tree> symbolTable) {
        Symbols.Symbol symbol = apply.symbol();
        if (!isInnerClassConstructor(symbol)) {
            return null;
        }

        // The first argument is the enclosing class ref
        Trees.Tree firstArg = apply.args().head();
        Expression enclosingClassRef;

        // A null outer argument is replaced by the current method's 'this' parameter
        if (isNullLiteral(firstArg)) {
            // The replacement is also written into xlatedArgs, so the enclosing reference and the
            // first argument stay the same expression. xlatedArgs must therefore be mutable and
            // already hold the translated arguments.
            enclosingClassRef = E_variable.create(xlateLocation(firstArg.pos()),
                    currentMethod.getThisParameter().getType(), currentMethod.getThisParameter());
            xlatedArgs.set(0, enclosingClassRef);
        }
        else {
            // Uses the symbol table so that a named or default-argument temporary resolves to its
            // right-hand side, as xlateApplyArgs did for the same argument.
            enclosingClassRef = xlateApplyArg(firstArg, symbolTable);
        }

        return enclosingClassRef;
    }

    /**
     * Returns empty for anything but Apply(Select(New, <init>), args). Otherwise it builds an
     * E_new whose initializer calls the constructor with the translated arguments. For inner
     * classes the initializer also receives the enclosing instance and, when there are any, the
     * captured locals.
     */
    private Optional<Expression> xlateObjectAllocation(Trees.Apply apply) {
        // We currently only emit allocations when we see them in their very
        // specific form of 'new' followed by a '.<init>' call.
        if (!(apply.fun() instanceof Trees.Select)) {
            return Optional.empty();
        }

        Trees.Select select = (Trees.Select) apply.fun();
        if (!(select.qualifier() instanceof Trees.New)) {
            return Optional.empty();
        }

        Symbols.Symbol symbol = apply.symbol();

        fe_function_t constructor = xlateMethodSymbol(symbol);
        List<Expression> args = xlateApplyArgs(apply.args());
        Expression enclosingClassRef = xlateEnclosingClassRef(apply, args);
        List<Expression> capturedLocalArgs = xlateCapturedLocalArgs(apply);
        Initializer initializer = IN_ctor.create(constructor, enclosingClassRef, args,
                capturedLocalArgs.isEmpty() ? null : capturedLocalArgs);

        // Allocations of synthetic classes get an unknown source region
        type_t type = xlateType(apply.tpe());
        // Allocations of classes the code treats as compiler-made lose their position and are
        // marked implicit, on both the new-info and the expression.
        EmitSourceRegion loc = isImplicit(symbol.enclClass()) ? EmitSourceRegion.getUnknownRegion()
                                       : xlateLocation(apply.pos());
        int implicitness = boolToImplicit(isImplicit(symbol.enclClass()));

        NewInfo newInfo = ScalaNewInfo.create(initializer,
                xlateClassSymbol(symbol.enclClass()), implicitness);
        return Optional.of(E_new.create(loc, type, newInfo).convertToPossiblyImplicitExpression(implicitness));
    }

    /**
     * Lowers the four intrinsic array members: length becomes E_arraylength, apply a subscript,
     * update an assignment into a subscript, and clone a call of the array class's synthesized
     * clone method. Any other symbol returns empty.
     */
    private Optional<Expression> xlateArrayMethodCall(Trees.Apply apply) {
        Symbols.Symbol methodSymbol = apply.symbol();
        if (methodSymbol != getGlobalDefinitions().Array_apply() && methodSymbol != getGlobalDefinitions().Array_update()
                    && methodSymbol != getGlobalDefinitions().Array_length()
                    && methodSymbol != getGlobalDefinitions().Array_clone()) {
            return Optional.empty();
        }

        Trees.Select select = (Trees.Select) apply.fun();
        Expression array = xlateExpression(select.qualifier());
        EmitSourceRegion loc = xlateLocation(apply.pos());
        if (methodSymbol == getGlobalDefinitions().Array_length()) {
            return Optional.of(E_arraylength.create(loc, typeGen.get_java_int(), array));
        }

        // The array expression's type must be a reference to a synthesized array class, from which
        // the element type and the clone method are taken.
        fe_class_type_t arrayClass = array.getType().aspointer_type_tC().get_pointed_to().asclass_type_tC()
                                             .asfe_class_type_tC();
        if (methodSymbol == getGlobalDefinitions().Array_clone()) {
            fe_function_t clone = getArrayCloneMethod(arrayClass);
            Expression methodExpr = E_variable.create(array.getLoc(), clone.get_type(), clone);
            List<Expression> args = Collections.singletonList(array);
            E_funCall methodCall = E_funCall.create(loc, typeGen.make_VM_ref(arrayClass), methodExpr, args);
            methodCall.setIsMethodCall(!clone.is_static_method());
            methodCall.setIsEmitTimeVirtual(clone.is_virtual());
            return Optional.of(methodCall);
        }

        // apply passes only the index; update passes the index then the value, so get(1) is read
        // only on the update path.
        List<Expression> indexAndValue = xlateApplyArgs(apply.args());
        Expression index = indexAndValue.get(0);

        type_t arrayElementType = arrayClass.getArrayElement();
        E_subscript e_subscript = E_subscript.create(loc, arrayElementType, array, index);
        if (methodSymbol == getGlobalDefinitions().Array_apply()) {
            return Optional.of(e_subscript);
        }

        Expression value = indexAndValue.get(1);
        Expression assign = E_assign.create(loc, typeGen.get_void(), e_subscript, BinaryOp.BIN_ASSIGN, value);
        return Optional.of(assign);
    }

    /**
     * 'lock.synchronized(body)' becomes a synchronized statement. The lock is the select's
     * qualifier and the body is its single argument, translated as a statement.
     */
    private Optional<Statement> xlateSynchronizedBlock(Trees.Apply apply) {
        Symbols.Symbol symbol = apply.symbol();
        if (symbol != getGlobalDefinitions().Object_synchronized()) {
            return Optional.empty();
        }

        Trees.Select select = (Trees.Select) apply.fun();
        Expression lock = xlateExpression(select.qualifier());
        Statement body = xlateStatement(apply.args().head());
        EmitSourceRegion loc = xlateLocation(apply.pos());
        return Optional.of(S_synchronized.create(loc, lock, body));
    }

    /**
     * Applications of label symbols are jumps. Loop labels are rejected because while and do-while
     * loops are rebuilt from their LabelDef with the back-jumps removed, so reaching one here
     * means the loop was not recognized. The target label must already be registered in the
     * current method.
     */
    private Optional<Statement> xlateLabelJump(Trees.Apply apply) {
        if (!apply.fun().symbol().isLabel()) {
            return Optional.empty();
        }

        if (getGlobalNames().isLoopHeaderLabel((Names.TermName) apply.symbol().name())) {
            throw new IllegalStateException(
                    "Should not translate a loop label directly: " + apply.symbol().defString());
        }

        S_label label = currentMethod.findLabel(apply.symbol());
        Statement gotoStmt = S_goto.create(EmitSourceRegion.getUnknownRegion(), label);

        // Match end label defs expect a temp variable to be returned to, so emit
        // that as well if needed
        if (isMatchEndLabelDefSymbol(apply.symbol())) {
            local_or_param_t tempVar = currentMethod.findLocalVariableOrParameter(apply.symbol());
            Expression lhs = E_variable.create(EmitSourceRegion.getUnknownRegion(), tempVar.getType(), tempVar);
            Expression assignment = E_assign.create(EmitSourceRegion.getUnknownRegion(), typeGen.get_void(), lhs,
                    BinaryOp.BIN_ASSIGN, xlateExpression(apply.args().head()));
            List<Statement> statements = Collections.unmodifiableList(
                    Arrays.asList(S_expr.create(assignment.getLoc(), assignment), gotoStmt));

            EmitSourceRegion loc = xlateLocation(apply.pos());
            Statement compoundStmt = S_compound.create(loc, statements, null);
            compoundStmt.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);

            return Optional.of(compoundStmt);
        }
        return Optional.of(gotoStmt);
    }

    /**
     * Translates the table's replacement tree when the argument's symbol is a key, and the
     * argument itself otherwise.
     */
    private Expression xlateApplyArg(Trees.Tree argument, Map<Symbols.Symbol, Trees.Tree> symbolTable) {
        Symbols.Symbol symbol = argument.symbol();
        return Optional.ofNullable(symbolTable.get(symbol))
                       .map(this::xlateExpression)
                       .orElseGet(() -> xlateExpression(argument));
    }

    /**
     * Handles a constructor body that calls another constructor of the class or of its parent. The
     * call is not kept in the body: it is recorded as a constructor initializer of the current
     * method, and a placeholder skip takes its place. A tree that is not such a call throws.
     */
    private S_skip xlateConstructorCallInitializer(Trees.Tree tree, Map<Symbols.Symbol, Trees.Tree> symbolTable) {
        Optional<Trees.Apply> constructorCallInitializer = ifConstructorCallInitializer(tree);
        if (!constructorCallInitializer.isPresent()) {
            throw new IllegalArgumentException(tree.symbol().defString() + " is not a valid constructor call initializer");
        }

        Trees.Apply apply = constructorCallInitializer.get();
        EmitSourceRegion loc = xlateLocation(apply.pos());

        Symbols.Symbol symbol = apply.fun().symbol();
        fe_function_t constructor = xlateMethodSymbol(symbol);

        List<Expression> args = xlateApplyArgs(apply.args(), symbolTable);
        // Only the enclosing instance is computed; captured locals are not passed for these calls.
        Expression enclosingClassRef = xlateEnclosingClassRef(apply, args, symbolTable);

        IN_ctor initCtor = IN_ctor.create(constructor, enclosingClassRef, args, null);
        currentMethod.addCtorInit(loc, initCtor);

        return S_skip.create(loc, SkipType.ST_PLACEHOLDER);
    }

    /**
     * Recognizes a constructor call whose named or default arguments were lifted into temporaries:
     * every statement is an artifact ValDef and the result is a constructor call. The temporaries
     * become the substitution table, so the initializer uses their right-hand sides and no
     * declarations are emitted for them.
     */
    private Optional<S_skip> xlateConstructorCallInitializerWithNamedOrDefaultArgs(Trees.Block block) {
        boolean areAllStatementsArtifactValDefs = JavaConverters.asJavaCollection(block.stats())
                                                          .stream()
                                                          .allMatch((statement) -> statement instanceof Trees.ValDef
                                                                                           && statement.symbol()
                                                                                                      .isArtifact());
        Optional<Trees.Apply> constructorCallInitializer = ifConstructorCallInitializer(block.expr());
        boolean isConstructorCallInitializerBlock = areAllStatementsArtifactValDefs
                                                            && constructorCallInitializer.isPresent();
        if (!isConstructorCallInitializerBlock) {
            return Optional.empty();
        }

        Map<Symbols.Symbol, Trees.Tree> symbolTable = xlateBlockAsSymbolTable(block);
        return Optional.of(xlateConstructorCallInitializer(constructorCallInitializer.get(), symbolTable));
    }

    private Optional<S_skip> xlateConstructorCallInitializer(Trees.Apply apply) {
        return ifConstructorCallInitializer(apply)
                       .map((constructorCallInitializer) -> {
                           return xlateConstructorCallInitializer(constructorCallInitializer, Collections.emptyMap());
                       });
    }

    /**
     * Looks for boxing first among the compiler's runtime box and unbox methods, then in the
     * Predef conversion table; Left means box and Right means unbox. The value being boxed or
     * unboxed is the first argument. For Predef.int2Integer(i), the result is a box of i typed
     * with the Apply's type.
     */
    private Optional<Expression> xlateAutoBoxingAndUnboxing(Trees.Apply apply) {
        Symbols.Symbol symbol = apply.symbol();

        Optional<Either<fe_function_t, fe_function_t>> boxOrUnboxMethod;
        if (global.currentRun().runDefinitions().isBox().apply(symbol)) {
            boxOrUnboxMethod = Optional.of(Left.apply(xlateMethodSymbol(symbol)));
        }
        else if (global.currentRun().runDefinitions().isUnbox().apply(symbol)) {
            boxOrUnboxMethod = Optional.of(Right.apply(xlateMethodSymbol(symbol)));
        }
        else {
            boxOrUnboxMethod = Optional.ofNullable(PREDEF_BOX_METHOD_MAP.get(symbol))
                                       .map((isBoxMethod) -> isBoxMethod ? Left.apply(xlateMethodSymbol(symbol)) :
                                                                                   Right.apply(xlateMethodSymbol(symbol)));
        }

        return boxOrUnboxMethod.map((value) -> {
            BoxData boxData = JvmBoxData.create(value.isLeft() ? BoxKind.BK_BOX : BoxKind.BK_UNBOX,
                    value.isLeft() ? value.left().get() : null,
                    value.isRight() ? value.right().get() : null);

            EmitSourceRegion loc = xlateLocation(apply.pos());
            type_t type = xlateType(apply.tpe());
            Expression expression = xlateExpression(apply.args().head());
            return E_box.create(loc, type, expression, boxData);
        });
    }

    /**
     * Tries the special forms in a fixed order and falls back to an ordinary call. For loops and
     * label jumps come first. The operator, conversion, allocation, array, synchronized,
     * constructor-call and boxing checks each return empty when the symbol is not theirs, so the
     * first match wins.
     */
    private Either<Expression, Statement> xlateApply(Trees.Apply apply) {
        Option<Either<Expression, Statement>> forLoop = xlateForApply(apply);
        if (forLoop.isDefined()) {
            return forLoop.get();
        }

        Optional<Statement> labelJump = xlateLabelJump(apply);
        if (labelJump.isPresent())  {
            return Right.apply(labelJump.get());
        }

        Optional<Expression> numericConversion = xlateNumericConversion(apply);
        if (numericConversion.isPresent()) {
            return Left.apply(numericConversion.get());
        }

        Optional<Expression> binaryExpression = xlateBinaryExpression(apply);
        if (binaryExpression.isPresent()) {
            return Left.apply(binaryExpression.get());
        }

        Optional<Expression> unaryExpression = xlateUnaryExpression(apply);
        if (unaryExpression.isPresent()) {
            return Left.apply(unaryExpression.get());
        }

        Optional<Expression> allocationExpression = xlateObjectAllocation(apply);
        if (allocationExpression.isPresent()) {
            return Left.apply(allocationExpression.get());
        }

        Optional<Expression> arrayMethodCall = xlateArrayMethodCall(apply);
        if (arrayMethodCall.isPresent()) {
            return Left.apply(arrayMethodCall.get());
        }

        Optional<Statement> synchronizedBlock = xlateSynchronizedBlock(apply);
        if (synchronizedBlock.isPresent()) {
            return Right.apply(synchronizedBlock.get());
        }

        Optional<S_skip> skip = xlateConstructorCallInitializer(apply);
        if (skip.isPresent()) {
            return Right.apply(skip.get());
        }

        Optional<Expression> boxing = xlateAutoBoxingAndUnboxing(apply);
        if (boxing.isPresent()) {
            return Left.apply(boxing.get());
        }

        // The callee is translated as a Select or TypeApply, which yields a call carrying only its
        // receiver; the explicit arguments are appended below.
        Expression expression = xlateExpression(apply.fun());

        // We already handle the xlating of Object_asInstanceOf and
        // Object_isInstanceOf in the xlate of 'typeApplys', so we don't want to
        // return a method call
        if (apply.fun().symbol() == getGlobalDefinitions().Object_asInstanceOf()
                    || apply.fun().symbol() == getGlobalDefinitions().Object_isInstanceOf()) {
            return Left.apply(expression);
        }

        // A callee that does not translate to a call throws ClassCastException here.
        E_funCall methodCall = (E_funCall) expression;
        // A synthetic application hides the whole call, which also drops its position.
        if (isImplicit(apply)) {
            methodCall.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            methodCall.setLoc(EmitSourceRegion.getUnknownRegion());
        }
        // The receiver comes first and the arguments follow, matching the function types built by
        // xlateMethodSymbolType, where the instance parameter is first.
        List<Expression> xlatedArgs = new ArrayList<>(methodCall.getArgs());
        xlatedArgs.addAll(xlateApplyArgs(apply.args()));
        methodCall.setArgs(xlatedArgs);

        return Left.apply(methodCall);
    }

    /**
     * Uses only the first type argument. asInstanceOf[T] becomes an explicit cast to T,
     * isInstanceOf[T] an instanceof test with a boolean result, and any other generic method a
     * call on the qualifier with its type argument dropped.
     */
    private Expression xlateTypeApply(Trees.TypeApply typeApply) {
        Trees.Select select = (Trees.Select) typeApply.fun();

        Expression expression = xlateExpression(select.qualifier());
        type_t typeArgument = xlateType(typeApply.args().head());
        EmitSourceRegion loc = xlateLocation(typeApply.pos());

        Symbols.Symbol symbol = typeApply.symbol();
        if (symbol == getGlobalDefinitions().Object_asInstanceOf()) {
            return E_cast.create(loc, typeArgument, expression, CastKind.CK_EXPLICIT);
        }
        else if (symbol == getGlobalDefinitions().Object_isInstanceOf()) {
            return E_instanceof.create(loc, typeGen.get_java_boolean(), expression, typeArgument);
        }
        else if (symbol instanceof Symbols.MethodSymbol) {
            fe_function_t method = xlateMethodSymbol(symbol);
            List<Expression> args = method.is_static_method() ? Collections.emptyList() : Collections.singletonList(expression);
            Expression methodExpr = E_variable.create(loc, method.get_type(), method);
            E_funCall methodCallExpr = E_funCall.create(loc, method.get_return_type(), methodExpr, args);
            methodCallExpr.setIsMethodCall(!method.is_static_method());
            methodCallExpr.setIsEmitTimeVirtual(method.is_virtual());
            return methodCallExpr;
        }
        else {
            throw new UnimplementedASTException("Unimplemented symbol in TypeApply: " + symbol.defString());
        }
    }

    /**
     * An array literal becomes a new of the element type's array class, initialized with an
     * aggregate of the translated elements in order.
     */
    private Expression xlateArrayValue(Trees.ArrayValue arrayValue) {
        fe_class_type_t arrayClass = xlateArrayClassSymbol(arrayValue.elemtpt());
        List<Initializer> initializers = JavaConverters.asJavaCollection(arrayValue.elems())
                                                 .stream()
                                                 .map(this::xlateExpression)
                                                 .map(IN_expr::create)
                                                 .collect(Collectors.toList());

        type_t type = xlateType(arrayValue.tpe());
        Initializer initializer = IN_aggregate.create(initializers, null);

        NewInfo newInfo = ScalaNewInfo.create(initializer, arrayClass, PossiblyImplicit.PI_EXPLICIT);
        EmitSourceRegion loc = xlateLocation(arrayValue.pos());
        return E_new.create(loc, type, newInfo);
    }

    /**
     * Only TypeTree is supported; any other tree throws ClassCastException or
     * UnimplementedASTException.
     */
    private type_t xlateTypTree(Trees.Tree tree) {
        return xlateTypTree((Trees.TypTree) tree);
    }

    private type_t xlateTypTree(Trees.TypTree typTree) {
        if (typTree instanceof Trees.TypeTree) {
            return xlateTypeTree((Trees.TypeTree) typTree);
        }
        else {
            throw new UnimplementedASTException(typTree.getClass().getName() + " is not implemented");
        }
    }

    private type_t xlateTypeTree(Trees.TypeTree typeTree) {
        return xlateType(typeTree.tpe());
    }

    /**
     * 'super' becomes the current method's 'this' implicitly cast to the parent type, so member
     * selects on it resolve against the parent; xlateSelect keeps such calls non-virtual.
     */
    private Expression xlateSuper(Trees.Super superTree) {
        EmitSourceRegion loc = xlateLocation(superTree.pos());
        Expression thisExpr = E_variable.create(loc, currentMethod.getThisParameter().get_type(),
                currentMethod.getThisParameter());
        type_t type = xlateType(superTree.tpe());
        return E_cast.create(loc, type, thisExpr, CastKind.CK_IMPLICIT);
    }

    /**
     * 'this' of the class being translated is the current method's receiver. 'this' of an object's
     * module class is its singleton global, which must already be cached under "Name$.MODULE$", or
     * NullPointerException is thrown. 'this' of any other class throws.
     */
    private Expression xlateThis(Trees.This thisTree) {
        EmitSourceRegion loc = xlateLocation(thisTree.pos());
        Symbols.Symbol symbol = thisTree.symbol();

        variable_t thisVariable;
        if (symbol == currentClassSymbol) {
            if (currentMethod == null) {
                throw new IllegalStateException("No current method in xlateThis");
            }
            thisVariable = currentMethod.getThisParameter();
        }
        // Trying to access our singleton object 'this' variable
        else if (symbol.isModuleClass()) {
            String moduleClassName = xlateMangledSymbolName(symbol);
            String singletonObjectName = moduleClassName + "." + "MODULE$";
            thisVariable = Objects.requireNonNull(singletons.get(singletonObjectName),
                    "Unable to get single object from module class " + symbol.defString());
        }
        else {
            throw new IllegalStateException("Trying to access 'this' parameter from a different class; current class "
                    + currentClassSymbol.defString() + ", " + "target class " + symbol.defString());
        }

        return E_variable.create(loc, thisVariable.get_type(), thisVariable);
    }

    private Expression xlateAssign(Trees.Assign assign) {
        // The assignment itself decides the point and end; only the start is moved to the left
        // side.
        Position pos = assign.pos();
        // Use the beginning of the LHS, because the position is sometimes
        // distinct from the position of the assignment / equals sign
        if (assign.lhs().pos().isDefined() && assign.pos().isDefined()) {
            pos = new RangePosition(assign.pos().source(), assign.lhs().pos().start(),
                    assign.pos().point(), assign.pos().end());
        }

        EmitSourceRegion loc = xlateLocation(pos);

        Expression lhs = xlateExpression(assign.lhs());
        Expression rhs = xlateExpression(assign.rhs());

        return E_assign.create(loc, typeGen.get_void(), lhs, BinaryOp.BIN_ASSIGN, rhs);
    }

    /**
     * Null, and the unit value, are represented as an integer literal 0 of pointer-to-void type.
     */
    private Expression createNullLiteral(EmitSourceRegion loc) {
        return E_intLit.create(loc, typeGen.get_void_p(), 0L);
    }

    /**
     * Booleans are integer literals 1 and 0 of the Java boolean type.
     */
    private Expression createBooleanLiteral(EmitSourceRegion loc, boolean value) {
        return E_intLit.create(loc, typeGen.get_java_boolean(), (value ? 1L : 0L));
    }

    /**
     * Maps a compiler constant to a literal by its tag. Integral tags, Char included, become
     * integer literals of their own type; Float and Double become float literals; String a string
     * literal; Null and Unit the null literal. A class constant becomes a class literal, or a
     * MethodType instance when it holds a method type. A constant holding a term symbol becomes a
     * reference to that symbol.
     */
    private Expression xlateConstant(EmitSourceRegion loc, Constants.Constant constant) {
        type_t type = xlateType(constant.tpe());

        if (constant.tag() == global.BooleanTag()) {
            return createBooleanLiteral(loc, constant.booleanValue());
        }
        else if (constant.tag() == global.ByteTag()) {
            return E_intLit.create(loc, type, constant.byteValue());
        }
        else if (constant.tag() == global.ShortTag()) {
            return E_intLit.create(loc, type, constant.shortValue());
        }
        else if (constant.tag() == global.CharTag()) {
            return E_intLit.create(loc, type, constant.charValue());
        }
        else if (constant.tag() == global.IntTag()) {
            return E_intLit.create(loc, type, constant.intValue());
        }
        else if (constant.tag() == global.LongTag()) {
            return E_intLit.create(loc, type, constant.longValue());
        }
        else if (constant.tag() == global.FloatTag()) {
            return E_floatLit.create(loc, type, constant.floatValue());
        }
        else if (constant.tag() == global.DoubleTag()) {
            return E_floatLit.create(loc, type, constant.doubleValue());
        }
        else if (constant.tag() == global.StringTag()) {
            return E_stringLit.create(loc, type, constant.stringValue());
        }
        else if (constant.tag() == global.ClazzTag()) {
            Types.Type typeValue = constant.typeValue();
            return (typeValue instanceof Types.MethodType || typeValue instanceof Types.NullaryMethodType) ?
                           xlateJavaLangInvokeMethodTypeInstance(typeValue) : E_classLit.create(loc, type, xlateType(typeValue));
        }
        else if (constant.tag() == global.NullTag() || constant.tag() == global.UnitTag()) {
            return createNullLiteral(loc);
        }
        else if (constant.value() instanceof Symbols.TermSymbol) {
            Symbols.TermSymbol termSymbol = (Symbols.TermSymbol) constant.value();
            symbol_t xlatedSymbol = xlateTermSymbol(termSymbol);
            return E_variable.create(loc, xlatedSymbol.get_type(), xlatedSymbol);
        }
        else {
            throw new UnimplementedASTException("Trying to xlate " + constant.value().getClass().getName() + " as a literal");
        }
    }

    /**
     * Returns the tree kept in the compiler's original-tree attachment, if the tree has one.
     */
    private Optional<Trees.Tree> getOriginal(Trees.Tree tree) {
        Option<StdAttachments.OriginalTreeAttachment> originalAttachment = tree.attachments()
                .get(scala.reflect.ClassTag$.MODULE$.apply(StdAttachments.OriginalTreeAttachment.class));
        if (originalAttachment.isDefined()) {
            return Optional.of(originalAttachment.get().original());
        }
        return Optional.empty();
    }

    /**
     * Translates the constant and, when the literal carries an original tree, attaches that tree's
     * translation to the literal. If the original fails to translate, only a warning is printed
     * and the literal is still returned without it. Only integer, float and string literals can
     * hold an original; other results such as class or null literals ignore it.
     */
    private Expression xlateLiteral(Trees.Literal literal) {
        EmitSourceRegion loc = xlateLocation(literal.pos());
        Constants.Constant constant = literal.value();

        Expression expression = xlateConstant(loc, constant);
        Optional<Trees.Tree> original = getOriginal(literal);
        if (original.isPresent()) {
            try {
                Supplier<Expression> originalExpr = () -> {
                    return xlateExpression(original.get());
                };

                // Attach the original expression to the literal
                if (expression.kind() == Expression.Kind.E_INTLIT) {
                    expression.asE_intLit().setOriginal_expr(originalExpr.get());
                }
                else if (expression.kind() == Expression.Kind.E_FLOATLIT) {
                    expression.asE_floatLit().setOriginal_expr(originalExpr.get());
                }
                else if (expression.kind() == Expression.Kind.E_STRINGLIT) {
                    expression.asE_stringLit().setOriginal_expr(originalExpr.get());
                }
            }
            catch (RuntimeException e) {
                System.err.println("[WARNING]: Threw away the original expression `" + original.get() + "`");
            }
        }

        return expression;
    }

    /**
     * A return of the unit literal becomes a bare return with a null expression.
     */
    private Statement xlateReturn(Trees.Return aReturn) {
        EmitSourceRegion loc = xlateLocation(aReturn.pos());
        Expression expression = null;
        if (!isVoidLiteral(aReturn.expr())) {
            expression = xlateExpression(aReturn.expr());
        }

        return S_return.create(loc, expression);
    }

    private Expression xlateIf(Trees.If anIf) {
        // Sometimes positions are defined on generated code for if statements.
        EmitSourceRegion loc = isImplicit(anIf) ? EmitSourceRegion.getUnknownRegion() :
                                       xlateLocation(anIf.pos());
        Expression condExpr = xlateExpression(anIf.cond());
        Expression thenExpr = xlateExpression(anIf.thenp());
        Expression elseExpr;

        // If there is no else present, pass a BoxedUnit value in
        if (anIf.elsep().isEmpty()) {
            symbol_t boxedUnit = xlateTermSymbol(getGlobalDefinitions().BoxedUnit_UNIT());
            elseExpr = E_variable.create(EmitSourceLoc.getUnknownRegion(), boxedUnit.get_type(), boxedUnit);
        }
        else {
            elseExpr = xlateExpression(anIf.elsep());
        }

        type_t type = xlateType(anIf.tpe());
        // Both branches are expressions even when the 'if' is used as a statement, and the result
        // is typed with the Scala type of the whole if.
        return E_cond.create(loc, type, condExpr, thenExpr, elseExpr, CondExprKind.CEK_TERNARY);
    }

    // When a return expression is present, the loop and that expression are
    // combined into a single expression; otherwise the loop is a statement.
    private Either<Expression, Statement> createWhileLoopNode(Statement whileStmt,
            Optional<Trees.Tree> returnExpression) {
        // The compound is wrapped with the return expression's type; its last statement is an
        // expression statement, so that type is kept.
        if (returnExpression.isPresent()) {
            Expression retExpr = xlateExpression(returnExpression.get());
            List<Statement> statements = Collections.unmodifiableList(
                    Arrays.asList(whileStmt, S_expr.create(retExpr.getLoc(), retExpr)));
            S_compound compound = S_compound.create(whileStmt.getLoc(), statements, null);
            return Left.apply(wrapCompoundInExpression(compound, retExpr.getType()));
        }

        return Right.apply(whileStmt);
    }

    // While loops in scala are translated as labelDefs. The 'body' expression
    // is embedded in an if statement that checks if a condition holds. The rhs
    // is terminated with a jump-back to the body label definition.
    private Optional<Either<Expression, Statement>> xlateWhileLoop(Trees.LabelDef labelDef) {
        // Detect that this body corresponds to a while loop
        String termName = xlateMangledSymbolName(labelDef.symbol());
        if (!termName.startsWith(getGlobalNames().WHILE_PREFIX())) {
            return Optional.empty();
        }

        Condition condition;
        // The loop test is the If whose branch contains the jump back to this label; its condition
        // becomes the loop condition.
        Option<Trees.Tree> ifStatementContainingRecursiveCall = labelDef.find(
                treeFilterFunctions.treeIsIfStatementContainingRecursiveCall(termName));
        Statement body;
        Optional<Trees.Tree> returnExpression = Optional.empty();

        // Handle loops like 'while(true)'
        if (ifStatementContainingRecursiveCall.isEmpty()) {
            // With no such If, the condition is a constant true and the whole right-hand block,
            // minus the jump that ends it, is the body.
            condition = CN_expr.create(createBooleanLiteral(EmitSourceLoc.getUnknownRegion(), true));

            Trees.Block bodyBlock = (Trees.Block) labelDef.rhs();
            // removeBlockExpr drops the trailing back-jump, which would otherwise be translated as
            // a label jump and rejected as a loop-header jump.
            bodyBlock = removeBlockExpr(bodyBlock);
            body = xlateStatement(bodyBlock);
        }
        else {
            Trees.If ifTree = (Trees.If) ifStatementContainingRecursiveCall.get();
            Expression condExpr = xlateExpression(ifTree.cond());
            condition = CN_expr.create(condExpr);

            // Isolate the body of the while loop from the if statement that
            // decides it
            Trees.Block bodyBlock = (Trees.Block) ifTree.thenp();
            // Again drops the back-jump at the end of the then-branch, leaving only the user's
            // loop body.
            bodyBlock = removeBlockExpr(bodyBlock);
            body = xlateStatement(bodyBlock);

            // The result expression of an enclosing block becomes the loop's result
            if (labelDef.rhs() instanceof Trees.Block) {
                Trees.Block outerBlock = (Trees.Block) labelDef.rhs();
                returnExpression = Optional.of(outerBlock.expr());
            }
        }

        // The loop takes the position of the label definition.
        EmitSourceRegion loc = xlateLocation(labelDef.pos());
        Statement whileStmt = S_while.create(loc, condition, body);

        return Optional.of(createWhileLoopNode(whileStmt, returnExpression));
    }

    /**
     * Recognized only by the do-while label prefix. The body block found inside the label ends
     * with If(cond, jump back); that condition becomes the loop condition and the rest of the
     * block becomes the body. A label with this prefix but no such block throws.
     */
    private Optional<Either<Expression, Statement> > xlateDoWhileLoop(Trees.LabelDef labelDef) {
        String termName = xlateMangledSymbolName(labelDef.symbol());
        if (!termName.startsWith(getGlobalNames().DO_WHILE_PREFIX())) {
            return Optional.empty();
        }

        // The right-hand side must be a Block, or this cast throws ClassCastException.
        Trees.Block outerBlock = (Trees.Block) labelDef.rhs();
        Expression condition;
        Statement body;
        Optional<Trees.Tree> returnExpression = Optional.empty();

        // Isolate the 'if' block that makes the loop a do-while loop
        Option<Trees.Tree> doWhileBodyBlock = labelDef.find(treeFilterFunctions.treeIsDoWhileBodyBlock(termName));
        if (doWhileBodyBlock.isEmpty()) {
            throw new IllegalStateException("could not find body statement for do-while loop");
        }
        Trees.Block bodyBlock = (Trees.Block) doWhileBodyBlock.get();

        // Get condition
        Trees.If ifTree = (Trees.If) bodyBlock.expr();
        condition = xlateExpression(ifTree.cond());

        // Get potential return expression
        if (!(outerBlock.expr() instanceof Trees.If)) {
            // When the outer block's result is not the looping If itself, it is the value of the
            // whole loop expression.
            returnExpression = Optional.of(outerBlock.expr());
        }

        // Get body statement (excluding condition that makes loop do-while)
        bodyBlock = removeBlockExpr(bodyBlock);
        body = xlateStatement(bodyBlock);

        EmitSourceRegion loc = xlateLocation(labelDef.pos());
        Statement whileStmt = S_doWhile.create(loc, body, condition);
        return Optional.of(createWhileLoopNode(whileStmt, returnExpression));
    }

    /**
     * Loops are tried first. Any other label becomes its S_label from the current method with the
     * statement filled in. A match end's statement is a result of the temporary its jumps assign,
     * so the value reaches the enclosing match; other labels translate their right-hand side.
     * Labels must be registered beforehand, as xlateLabelsInMatchExpression does for labels inside
     * matches.
     */
    private Either<Expression, Statement> xlateLabelDef(Trees.LabelDef labelDef) {
        {
            Optional<Either<Expression, Statement>> whileLoop = xlateWhileLoop(labelDef);
            if (whileLoop.isPresent()) {
                return whileLoop.get();
            }
        }
        {
            Optional<Either<Expression, Statement>> doWhileLoop = xlateDoWhileLoop(labelDef);
            if (doWhileLoop.isPresent()) {
                return doWhileLoop.get();
            }
        }

        Statement stmt;
        if (isMatchEndLabelDef(labelDef)) {
            local_or_param_t tempVar = currentMethod.findLocalVariableOrParameter(labelDef.symbol());
            Expression matchReturn = E_variable.create(EmitSourceRegion.getUnknownRegion(),
                    tempVar.getType(), tempVar);
            stmt = S_result.create(matchReturn.getLoc(), matchReturn);
        }
        else {
            stmt = xlateStatement(labelDef.rhs());
        }

        S_label label = currentMethod.findLabel(labelDef.symbol());
        label.setStmt(stmt);
        return Right.apply(label);
    }

    /**
     * True only for a ClassDef whose symbol the compiler reports as an anonymous function class.
     */
    private static boolean treeIsAnonClassDef(Trees.Tree tree) {
        if (tree instanceof Trees.ClassDef) {
            Trees.ClassDef classDef = (Trees.ClassDef) tree;
            return classDef.symbol().isAnonymousFunction();
        }
        return false;
    }

    private void xlatePackageDef(Trees.PackageDef packageDef) {
        // Process top level anonymous class definitions after all other statements
        Collection<Trees.Tree> stats = JavaConverters.asJavaCollection(packageDef.stats());
        // partitioningBy keeps source order within each group, so ordinary statements keep their
        // order and the anonymous function classes follow in theirs. Those carrying the ignore
        // attachment are dropped.
        Map<Boolean, List<Trees.Tree>> isAnonClassToStats = stats.stream().collect(
                Collectors.partitioningBy(AstEmitter::treeIsAnonClassDef));

        isAnonClassToStats.get(false).stream().forEach(this::xlateTree);
        isAnonClassToStats.get(true)
                .stream()
                .filter((tree) -> !tree.hasAttachment(ClassTag$.MODULE$.apply(
                        PatchedScalac.DrarinexIgnoreAnonClassAttachment$.class)))
                .forEach(this::xlateTree);
    }

    /**
     * Synthesizes, once per array class, a public, final, compiler-generated constructor taking
     * the array reference and an int, registered under "T[].<init>(Int)Unit". The cache is shared
     * across units, but every call adds the constructor again to the current unit and to the
     * array's ClassInfo.
     */
    private fe_function_t getArrayConstructor(fe_class_type_t arrayClass) {
        if (!arrayClass.is_array_class()) {
            throw new IllegalArgumentException(arrayClass.get_name() + " is not an array class");
        }

        fe_function_t constructor = functions.computeIfAbsent(arrayClass.get_name() + ".<init>(Int)Unit", name -> {
            vector_type_t paramTypes = vector_type_t.create();
            paramTypes.push_back(typeGen.make_VM_ref(arrayClass));
            paramTypes.push_back(typeGen.get_java_int());

            function_type_t type = function_type_t.get_function(paramTypes, typeGen.get_void(),
                    (byte) function_type_t.function_type_flags_t.FT_METHOD, new BitmapByte(), null,
                    PerInvocationInfo.getInvocInfo().getTypeCache());

            return fe_function_t.create(TU_LANG.TU_LANG_SCALA, DeclFlags.DF_COMPILER_GENERATED | DeclFlags.DF_FINAL, name,
                    arrayClass.getDeclLoc(), type, AccessKeyword.AK_PUBLIC, true, false, null);
        });

        currentTU.addFunctionReference(constructor);
        currentTU.addFunction(constructor);

        ClassInfo arrayClassInfo = getClassInfo(arrayClass);
        arrayClassInfo.addMethodIfAbsent(constructor);
        return constructor;
    }

    /**
     * Synthesizes, once per array class, a public, virtual, final clone method that takes the
     * array reference and returns the same array type, keyed "T[].clone()T[]". Every call
     * registers it with the current unit and the array's ClassInfo.
     */
    private fe_function_t getArrayCloneMethod(fe_class_type_t arrayClass) {
        if (!arrayClass.is_array_class()) {
            throw new IllegalArgumentException(arrayClass.get_name() + " is not an array class");
        }

        String arrayClassName = arrayClass.get_name();
        fe_function_t clone = functions.computeIfAbsent(arrayClassName + ".clone()" + arrayClassName, (name) -> {
            vector_type_t paramTypes = vector_type_t.create();
            paramTypes.push_back(typeGen.make_VM_ref(arrayClass));

            function_type_t type = function_type_t.get_function(paramTypes, typeGen.make_VM_ref(arrayClass),
                    (byte) function_type_t.function_type_flags_t.FT_METHOD, new BitmapByte(), null,
                    PerInvocationInfo.getInvocInfo().getTypeCache());

            return fe_function_t.create(TU_LANG.TU_LANG_SCALA,
                    DeclFlags.DF_VIRTUAL | DeclFlags.DF_FINAL | DeclFlags.DF_COMPILER_GENERATED, name,
                    arrayClass.getDeclLoc(), type, AccessKeyword.AK_PUBLIC, false, false, null);
        });

        currentTU.addFunctionReference(clone);
        currentTU.addFunction(clone);

        ClassInfo arrayClassInfo = getClassInfo(arrayClass);
        arrayClassInfo.addMethodIfAbsent(clone);
        return clone;
    }

    private fe_class_type_t xlateArrayClassSymbol(Types.Type elementType) {
        return xlateArrayClassSymbol(xlateType(elementType), xlateTypeName(elementType));
    }

    private fe_class_type_t xlateArrayClassSymbol(Trees.Tree elementType) {
        return xlateArrayClassSymbol(xlateType(elementType), xlateTypeName(elementType));
    }

    /**
     * Returns the shared array class named elementTypeName + "[]". For Array[Array[Int]] the
     * element type is Array[Int], named "int[]", so the class is "int[][]" with a reference to
     * "int[]" as its element type. Each call registers the class, its definition, constructor and
     * clone, and its parents Object, java.io.Serializable and Cloneable with the current unit and
     * ClassInfo.
     */
    private fe_class_type_t xlateArrayClassSymbol(type_t elementType, String elementTypeName) {
        fe_class_type_t arrayClass = classes.computeIfAbsent(elementTypeName + "[]", name -> {
            fe_class_type_t result = fe_class_type_t.create(name, EmitSourceLoc.getBuiltinRegion(),
                    TU_LANG.TU_LANG_SCALA, ClassKey.CK_ARRAY, DeclFlags.DF_FINAL | DeclFlags.DF_COMPILER_GENERATED,
                    AccessKeyword.AK_PUBLIC, 0);
            // Each class has a single dimension; deeper arrays nest through an element type that
            // is itself an array class reference.
            result.setArrayElement(elementType, 1);
            return result;
        });

        currentTU.addClass(arrayClass);
        currentTU.makeClassDefinition(arrayClass);

        getArrayConstructor(arrayClass);
        getArrayCloneMethod(arrayClass);

        ClassInfo arrayClassInfo = getClassInfo(arrayClass);
        arrayClassInfo.addParentIfAbsent(xlateClassSymbol(getGlobalDefinitions().ObjectClass()));
        arrayClassInfo.addParentIfAbsent(xlateClassSymbol(getGlobalDefinitions().JavaSerializableClass()));
        arrayClassInfo.addParentIfAbsent(xlateClassSymbol(getGlobalDefinitions().JavaCloneableClass()));
        return arrayClass;
    }

    fe_class_type_t xlateClassSymbol(Symbols.Symbol symbol) {
        // Throws ClassCastException for symbols that are not class symbols.
        return xlateClassSymbol((Symbols.ClassSymbol) symbol);
    }

    /**
     * Creates the class the first time it is seen, from the symbol's position, kind, access and
     * flags, and caches it by mangled name; later calls return the same object. Every call adds
     * the class to the current unit, so a class first seen in another unit is still referenced
     * here.
     */
    private fe_class_type_t xlateClassSymbol(Symbols.ClassSymbol classSymbol) {
        fe_class_type_t drarinexClass = classes.computeIfAbsent(xlateMangledSymbolName(classSymbol),
            (mangledClassName) -> {
                EmitSourceRegion loc = xlateLocation(classSymbol.pos());
                int classKey = xlateClassKey(classSymbol);
                int visibility = xlateAccessKeyword(classSymbol);
                int flags = xlateDeclFlags(classSymbol);
                return fe_class_type_t.create(mangledClassName, loc, TU_LANG.TU_LANG_SCALA, classKey, flags,
                        visibility, 0);
            }
        );

        // This handles the case where we encounter this symbol for a class
        // we haven't emitted yet
        currentTU.addClass(drarinexClass);

        // If we have annotations associated with this class that we aren't
        // currently processing, then collect them. The annotations will often
        // indirectly query this class in the current translation unit. Because
        // we've already created and added the class we're processing to the tu,
        // this will lead to all the annotations emitting properly.
        if (drarinexClass.hasFlag(DeclFlags.DF_ANNOTATED) && !classesPendingAnnotations.contains(classSymbol)) {
            // The symbol is marked before its annotations are translated and unmarked in finally,
            // so a failure inside the annotations does not leave the class marked.
            try {
                classesPendingAnnotations.add(classSymbol);
                drarinexClass.setClassAnnotations(xlateAnnotations(classSymbol));
            }
            finally {
                classesPendingAnnotations.remove(classSymbol);
            }
        }

        return drarinexClass;
    }

    /**
     * Throws ClassCastException for symbols that are not module symbols.
     */
    private fe_global_variable_t xlateModuleSymbol(Symbols.Symbol symbol) {
        return xlateModuleSymbol((Symbols.ModuleSymbol) symbol);
    }

    /**
     * Caches one static final global per object, named by xlateMangledSymbolName (for example
     * "p.Foo$.MODULE$") and typed with the object's type. Each call records it with the object's
     * ClassInfo and references it from the current unit. Getters of a module, which are methods,
     * are rejected.
     */
    private fe_global_variable_t xlateModuleSymbol(Symbols.ModuleSymbol moduleSymbol) {
        if (!moduleSymbol.isModuleNotMethod()) {
            throw new IllegalArgumentException("Trying to translate a getter of a module as a global module; "
                    + "xlateMethodSymbol is probably what you want: " + moduleSymbol.defString());
        }

        fe_global_variable_t singleton = singletons.computeIfAbsent(
                xlateMangledSymbolName(moduleSymbol), (name) -> {
                    int visibility = xlateAccessKeyword(moduleSymbol);
                    type_t type = xlateType(moduleSymbol.tpe());
                    EmitSourceRegion loc = xlateLocation(moduleSymbol.pos());
                    return fe_global_variable_t.create(TU_LANG.TU_LANG_SCALA,
                            DeclFlags.DF_STATIC | DeclFlags.DF_FINAL, visibility, name, type, loc, null);
                });

        ClassInfo ownerClassInfo = getClassInfo(moduleSymbol.moduleClass());
        ownerClassInfo.addSingletonIfAbsent(singleton);
        currentTU.addGlobalReference(singleton);
        return singleton;
    }

    /**
     * Defines an object's singleton in the current unit. Its initializer is 'new ModuleClass()'
     * through the primary constructor with no arguments, positioned at the class declaration.
     */
    private void xlateGlobalModuleDef(Symbols.Symbol classSymbol) {
        fe_global_variable_t singleton = xlateModuleSymbol(classSymbol.sourceModule());
        currentTU.addGlobal(singleton);

        fe_function_t constructor = xlateMethodSymbol(classSymbol.primaryConstructor());
        Initializer initializer = IN_ctor.create(constructor, null, Collections.emptyList(), null);
        fe_class_type_t moduleClass = xlateClassSymbol(classSymbol);
        NewInfo newInfo = ScalaNewInfo.create(initializer, moduleClass, PossiblyImplicit.PI_EXPLICIT);
        Expression initExpr = E_new.create(moduleClass.getDeclLoc(), singleton.get_type(), newInfo);

        Declaration declaration = Declaration.create(singleton, IN_expr.create(initExpr));
        singleton.setDeclAst(declaration);
    }

    /**
     * Translates a class definition and its body with currentClassSymbol set to that class, and
     * restores the previous symbol at the end. The order matters. The class and its definition
     * exist before members are translated. Members are translated before constructors are
     * finalized, so every instance field is known to ClassInfo by then. Parents and their cross
     * references follow, and an object gets its singleton last.
     */
    private void xlateClassDef(Trees.ClassDef classDef) {
        Symbols.Symbol symbol = classDef.symbol();

        // Set the active class symbol for this extent of its processing
        Symbols.Symbol previousClassSymbol = currentClassSymbol;
        currentClassSymbol = symbol;

        // Record the .class output before xlateClassSymbol, which may
        // translate annotations referring to other classes
        collectedClassFiles.addClassOutput(symbol);

        fe_class_type_t drarinexClass = xlateClassSymbol(symbol);
        xrefEmitter.addClassXref(symbol, XrefVerb.DECLARE, PatchedScalac.namePos(classDef));

        currentTU.makeClassDefinition(drarinexClass);
        final ClassInfo classInfo = getClassInfo(drarinexClass);
        // Each member goes through xlateTree, which translates a DefDef's body and registers a
        // field ValDef's field.
        classDef.impl().body().foreach(this::xlateTree);
        // Runs after all members so that xlateConstructorDef sees every instance field.
        JavaConverters.asJavaCollection(classDef.impl().body())
                .stream()
                .filter((tree) -> tree instanceof Trees.DefDef && tree.symbol().isClassConstructor())
                .forEach((tree) -> xlateConstructorDef((Trees.DefDef) tree));
        JavaConverters.asJavaCollection(classDef.impl().parents())
            .stream()
            .map(Trees.Tree::symbol)
            .map(this::xlateClassSymbol)
            .forEach(classInfo::addParentIfAbsent);

        // Parent cross references are emitted only for classes that are not synthetic, and skipped
        // for the default parents listed in skipXrefForParent.
        if (!currentClassSymbol.isSynthetic()) {
            JavaConverters.asJavaCollection(classDef.impl().parents())
                    .stream()
                    .filter((tree) -> !skipXrefForParent(symbol, tree.symbol()))
                    .forEach(xrefEmitter::processTypTree);
        }

        // If the module of a module class is a method, then the module class is not actually
        // meant to be a singleton.
        if (symbol.isModuleClass() && symbol.sourceModule().isModuleNotMethod()) {
            xlateGlobalModuleDef(symbol);
        }

        currentClassSymbol = previousClassSymbol;
    }

    /**
     * Object is always skipped; for case classes, so are the Product and Serializable parents.
     */
    private boolean skipXrefForParent(Symbols.Symbol clazz, Symbols.Symbol parent) {
        return parent == getGlobalDefinitions().ObjectClass()
                       || (clazz.isCaseClass() && (parent == getGlobalDefinitions().ProductRootClass()
                                                           || parent == getGlobalDefinitions().SerializableClass()));
    }

    /**
     * The primary constructor receives every instance field known to its class as a member
     * initializer. Every constructor then finalizes its initializer list, including the entries
     * xlateConstructorCallInitializer recorded while its body was translated.
     */
    private void xlateConstructorDef(Trees.DefDef constructorDef) {
        final Symbols.Symbol symbol = constructorDef.symbol();
        final MethodInfo methodInfo = getMethodInfo(symbol);

        if (symbol.isPrimaryConstructor()) {
            getClassInfo(symbol.enclClass()).getInstanceFields().forEach(methodInfo::addMemberInit);
        }
        methodInfo.setCtorInits();
    }

    /**
     * Names a type the way mangled names spell it. Array[T] gives T's name plus "[]", so
     * Array[String] gives "java.lang.String[]"; any other type is named after its type symbol. An
     * ArgsTypeRef of any class other than Array throws.
     */
    private String xlateTypeName(Types.Type type) {
        Symbols.Symbol typeSymbol = type.typeSymbol();
        if (type instanceof Types.ArgsTypeRef) {
            if (typeSymbol != getGlobalDefinitions().ArrayClass()) {
                throw new UnimplementedASTException("Unexpected symbol for ArgsTypeRef type: " + typeSymbol.toString());
            }

            Types.ArgsTypeRef argsTypeRef = (Types.ArgsTypeRef) type;
            String elementTypeName = xlateTypeName(argsTypeRef.args().head());
            return elementTypeName + "[]";
        }
        else {
            return xlateTypeName(typeSymbol);
        }
    }

    private String xlateTypeName(Trees.Tree tree) {
        Trees.TypTree typTree = (Trees.TypTree) tree;
        // TypTree is a trait, whose tpe() Java sees as the API's TypeApi: the tree's own tpe() is meant.
        return xlateTypeName(tree.tpe());
    }

    private String xlateTypeName(Symbols.Symbol symbol) {
        return xlateMangledSymbolName(symbol);
    }

    /**
     * Builds the name used both as cache key and as emitted name. Objects become their module
     * class's name plus ".MODULE$" and primitives their Java name; locals, instance fields, labels
     * and pattern-matcher symbols keep their bare encoded name. Everything else is prefixed with
     * its owner's enclosing class name. A method bar of class C in package p gives "p.C.bar",
     * because p is owned by the root and so is returned unqualified.
     */
    @Override
    public String xlateMangledSymbolName(Symbols.Symbol symbol) {
        // Module symbols are named after their singleton field
        if (symbol.isModuleNotMethod()) {
            String ownerClassName = xlateMangledSymbolName(symbol.moduleClass());
            return ownerClassName + "." + "MODULE$";
        }

        // Primitive types are named by their primitive type name
        if (PRIMITIVE_TYPE_NAME_MAP.containsKey(symbol)) {
            return PRIMITIVE_TYPE_NAME_MAP.get(symbol);
        }

        String name;
        // Outer-reference fields all share the name "this$0".
        if (symbol.isOuterField()) {
            name = OUTER_THIS_FIELD_NAME;
        }
        else {
            name = symbol.encodedName().trim();
        }
        if (symbol.isLocalToBlock() || (isField(symbol) && !symbol.isStaticMember())
                    || isPatternMatcherSynthesizedSymbol(symbol) || symbol.isLabel()) {
            return name;
        }

        // Add a '$' character to the module name
        if (symbol.isModuleClass() && !symbol.isPackageClass() && !symbol.isJava()) {
            name = name + "$";
        }

        if (isRootSymbol(symbol)) {
            return name;
        }

        String parentName = xlateMangledSymbolName(symbol.owner().enclClass());
        return parentName + "." + name;
    }

    private String xlateName(Names.Name name) {
        return name.encoded();
    }

    /**
     * Appends the parameter type names and the result type name. 'def f(a: Int, b: String):
     * Boolean' in p.C gives "p.C.f(int, java.lang.String)boolean", and a constructor gives
     * "p.C.<init>(int)void" because its result is taken as Unit. Overloads therefore get distinct
     * keys.
     */
    private String xlateMangledMethodName(Symbols.Symbol methodSymbol) {
        String paramTypeNames = JavaConverters.asJavaCollection(methodSymbol.tpe().paramTypes())
                                        .stream()
                                        .map(this::xlateTypeName)
                                        .collect(Collectors.joining(", "));
        return xlateMangledSymbolName(methodSymbol) + "(" + paramTypeNames + ")"
                       + xlateTypeName(getMethodSymbolReturnType(methodSymbol));
    }

    /**
     * Returns the single function for this symbol. The function type is computed on every call.
     * The function itself is created once per mangled signature, but each call adds a reference in
     * the current unit and records it, with its annotations, in the enclosing class's ClassInfo.
     */
    @Override
    @SuppressWarnings("WeakerAccess")
    public fe_function_t xlateMethodSymbol(Symbols.Symbol methodSymbol) {
        function_type_t type = xlateMethodSymbolType(methodSymbol);

        fe_function_t method = functions.computeIfAbsent(xlateMangledMethodName(methodSymbol), (name) -> {
            EmitSourceRegion loc = xlateLocation(methodSymbol.pos());
            int flags = xlateDeclFlags(methodSymbol);
            int visibility = xlateAccessKeyword(methodSymbol);
            boolean isConstructor = methodSymbol.isClassConstructor();

            return fe_function_t
                    .create(TU_LANG.TU_LANG_SCALA, flags, name, loc, type, visibility, isConstructor, false, null);
        });

        currentTU.addFunctionReference(method);
        ClassInfo classInfo = getClassInfo(methodSymbol.enclClass());
        classInfo.addMethodIfAbsent(method, xlateAnnotations(methodSymbol));

        return method;
    }

    /**
     * Declares the method in the current unit and, when it has a body, translates that body with
     * currentMethod set to its MethodInfo. The receiver parameter is added before the value
     * parameters, matching their order in the function type. A method without a body stays
     * declared only.
     */
    private void xlateDefDef(Trees.DefDef methodDef) {
        Symbols.Symbol methodSymbol = methodDef.symbol();
        fe_function_t method = xlateMethodSymbol(methodSymbol);

        xrefEmitter.addMethodDeclareXref(methodDef);
        currentTU.addFunction(method);

        // Methods without a body have nothing more to translate
        if (methodDef.rhs().isEmpty()) {
            return;
        }

        MethodInfo previousMethod = currentMethod;
        currentMethod = getMethodInfo(methodSymbol);

        // Add the 'this' parameter
        // Omit this in DF_STATIC methods
        if (!methodSymbol.isStaticMember()) {
            currentMethod.addThisParameter(typeGen.make_VM_ref(xlateClassSymbol(methodSymbol.enclClass())));
        }

        // Initialize all parameters
        JavaConverters.asJavaCollection(methodDef.vparamss())
            .stream()
            .map(JavaConverters::asJavaCollection)
            .flatMap(Collection::stream)
            .peek((paramDecl) -> {
                // The compiler symbol is marked as a parameter so that xlateValDef takes the
                // parameter path and emits no local declaration.
                paramDecl.symbol().setFlag(paramDecl.symbol().flags() | Flags$.MODULE$.PARAM());
            }).forEach(this::xlateValDef);

        try {
            // A non-void return type makes the body's final expression an implicit return.
            method.setBody(xlateCompound(methodDef.rhs(), !method.get_return_type().is_void()));
        }
        catch (RuntimeException e) {
            // With failOnRecoverableError set, the exception reaches xlateCompilationUnit and
            // fails the whole unit. Otherwise only this method loses its body, and the unit is
            // marked as having recoverable errors.
            if (config.failOnRecoverableError) {
                throw e;
            }
            else {
                System.err.println("[WARNING]: Encountered recoverable error, skipping body of method: "
                                           + currentMethod.getName());
                e.printStackTrace();
                currentTU.setHadRecoverableErrors(true);
                method.setBody(null);
            }
        }

        currentMethod = previousMethod;
    }

    // Explicit returns stay as they are; other trees become implicit returns
    private Statement xlatePossiblyImplicitReturn(Trees.Tree tree) {
        if (tree instanceof Trees.Return) {
            return xlateReturn((Trees.Return) tree);
        }
        else {
            Expression expression = xlateExpression(tree);
            Statement returnStmt = S_return.create(expression.getLoc(), expression);
            returnStmt.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            return returnStmt;
        }
    }

    /**
     * A unit literal or empty tree adds nothing, so a block ending in () gets neither a trailing
     * statement nor a 'return ()'.
     */
    private Optional<Statement> xlateBlockExpr(Trees.Tree tree, boolean isReturnValue) {
        if (isVoidLiteral(tree) || tree.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(isReturnValue ? xlatePossiblyImplicitReturn(tree) : xlateStatement(tree));
    }

    // Only local variables yield a statement; parameters and fields are
    // declared elsewhere.
    private Optional<Statement> xlateValDef(Trees.ValDef valDef)
    {
        Symbols.Symbol symbol = valDef.symbol();

        // Definitions marked as implicit trees get a synthetic symbol
        if (isImplicit(valDef)) {
            // Done before xlateDeclFlags reads the flags, so such variables come out as
            // compiler-generated.
            symbol.setFlag(symbol.flags() | Flags$.MODULE$.SYNTHETIC());
        }

        // Add local variables to the current method scope, if it exists
        if (symbol.isLocalToBlock()) {
            // The declared position comes from the symbol, not from the tree.
            EmitSourceRegion symbolLoc = xlateLocation(symbol.pos());
            String name = xlateMangledSymbolName(symbol);

            // If we encounter a variable with this name, then we're injecting
            // a translation fault to the translator to test that error handling works as expected
            if (name.equals("__drarinex_inject_translation_fault")) {
                throw new IllegalStateException("Error triggered purposely by naming variable "
                                                        + "__drarinex_inject_translation_fault");
            }

            type_t type = xlateType(valDef.tpt());
            int flags = xlateDeclFlags(symbol);
            vector_annotation_t annotations = xlateAnnotations(symbol);
            // xlateDefDef gives parameters the PARAM flag before they arrive here.
            if (symbol.isParameter()) {
                parameter_t param = currentMethod.addParameter(symbolLoc, symbol, name, type, flags, annotations);
                xrefEmitter.addLocalDeclareXref(param, valDef);

                // Parameters are declared in the arg list of the method
                return Optional.empty();
            }
            else {
                // The variable is registered before its initializer is translated, so a lookup of
                // its symbol inside the initializer resolves.
                local_variable_t localVariable = currentMethod.addLocalVariable(symbolLoc, symbol, name, type,
                        flags, annotations);
                xrefEmitter.addLocalDeclareXref(localVariable, valDef);

                Expression initExpr = xlateExpression(valDef.rhs());
                Initializer initializer = IN_expr.create(initExpr);
                Declaration declaration = Declaration.create(localVariable, initializer);

                // Use unknown source region for compiler-generated variables
                EmitSourceRegion loc = localVariable.hasFlag(DeclFlags.DF_COMPILER_GENERATED)
                                               ? EmitSourceRegion.getUnknownRegion() : xlateLocation(valDef.pos());

                Statement decl = S_decl.create(loc, declaration);
                int implicitness = boolToImplicit(localVariable.hasFlag(DeclFlags.DF_COMPILER_GENERATED));
                decl.setIsImplicit(implicitness);
                return Optional.of(decl);
            }
        }
        else if (isField(symbol)) {
            symbol_t field = xlateTermSymbol(symbol);
            if (symbol.isStaticMember()) {
                fe_global_variable_t staticField = (fe_global_variable_t) field;
                Declaration declaration = Declaration.create(staticField, IN_zero.create());
                staticField.setDeclAst(declaration);
                currentTU.addGlobal(staticField);
            }
            return Optional.empty();
        }
        else {
            throw new UnimplementedASTException("Only parameters, local variables, and instance fields are implemented");
        }
    }

    /**
     * The pattern-match translator returns None when the block is not a match it handles, which
     * lets xlateBlock continue.
     */
    private Option<Expression> xlateOptimizedPatternMatch(Trees.Block block) {
        return new PatternMatchingTranslator(global, this).translate(block);
    }

    /**
     * Returns None when the Apply is not a for loop this translator handles.
     */
    private Option<Either<Expression, Statement>> xlateForApply(Trees.Apply apply) {
        return new ForTranslator(global, this).translate(apply);
    }

    private Either<Expression, Statement> xlateBlock(Trees.Block block) {
        return xlateBlock(block, false /* hasReturnValue */);
    }

    /**
     * A handled pattern match is the only way for a block to yield an expression. Constructor
     * calls with lifted arguments yield a placeholder, and every other block yields a compound
     * statement with its own scope. The result expression follows the statements, as an implicit
     * return when hasReturnValue is set.
     */
    private Either<Expression, Statement> xlateBlock(Trees.Block block, boolean hasReturnValue) {
        Option<Expression> patternMatch = xlateOptimizedPatternMatch(block);
        if (patternMatch.isDefined()) {
            return Left.apply(patternMatch.get());
        }

        Optional<S_skip> skip = xlateConstructorCallInitializerWithNamedOrDefaultArgs(block);
        if (skip.isPresent()) {
            return Right.apply(skip.get());
        }

        currentMethod.pushScope(false /* isCatchScope */);
        List<Statement> statements = JavaConverters.asJavaCollection(block.stats())
                                             .stream()
                                             .map(this::xlateStatement)
                                             .collect(Collectors.toList());

        xlateBlockExpr(block.expr(), hasReturnValue).ifPresent(statements::add);
        EmitSourceRegion loc = xlateLocation(block.pos());

        S_compound blockStatement = S_compound.create(loc, statements, currentMethod.getCurrentScope());
        currentMethod.popScope();
        return Right.apply(blockStatement);
    }

    /**
     * Pattern-matcher symbols count as locals, so they are looked up in the current method rather
     * than treated as fields.
     */
    private boolean isLocalVariableOrParameter(Symbols.Symbol symbol) {
        return symbol.isLocalToBlock() || isPatternMatcherSynthesizedSymbol(symbol);
    }

    private boolean hasDrarinexSyntheticAttachment(Trees.Tree tree) {
        return tree.hasAttachment(scala.reflect.ClassTag$.MODULE$.apply(
                PatchedScalac.DrarinexSyntheticAttachment$.class));
    }

    // Use the existence of this attachment to filter out for loops
    private boolean hasForAttachment(Trees.Tree tree) {
        return tree.hasAttachment(scala.reflect.ClassTag$.MODULE$.apply(
                scala.reflect.internal.StdAttachments.ForAttachment$.class));
    }

    /**
     * Symbols the code treats as compiler-made: synthetic, artifact, specialized, mixed-in members
     * and outer parameters. They become DF_COMPILER_GENERATED, and allocations of such classes
     * lose their position.
     */
    private boolean isImplicit(Symbols.Symbol symbol) {
        return symbol.isSynthetic() || symbol.isArtifact() || symbol.isSpecialized()
                       || symbol.hasFlag(Flags$.MODULE$.MIXEDIN()) || symbol.isOuterParam();
    }

    /**
     * A tree counts as implicit when it carries the synthetic attachment or comes from a for
     * comprehension.
     */
    private boolean isImplicit(Trees.Tree tree) {
        return hasDrarinexSyntheticAttachment(tree) || hasForAttachment(tree);
    }

    private int xlateImplicitness(Trees.Tree tree) {
        return boolToImplicit(isImplicit(tree));
    }

    private int boolToImplicit(boolean isImplicit) {
        return isImplicit ? PossiblyImplicit.PI_IMPLICIT : PossiblyImplicit.PI_EXPLICIT;
    }

    @Override
    public symbol_t xlateTermSymbol(Symbols.Symbol symbol) {
        // Throws ClassCastException for symbols that are not term symbols.
        return xlateTermSymbol((Symbols.TermSymbol) symbol);
    }

    /**
     * Locals and parameters come from the current method and must already be declared there.
     * Fields are added to their class's ClassInfo on first use, static ones as globals and
     * instance ones as fields, with a reference in the current unit. Objects and methods go to
     * their own translators, and anything else throws.
     */
    private symbol_t xlateTermSymbol(Symbols.TermSymbol termSymbol) {
        String name = xlateMangledSymbolName(termSymbol);

        if (isLocalVariableOrParameter(termSymbol)) {
            return currentMethod.findLocalVariableOrParameter(termSymbol);
        }
        else if (isField(termSymbol)) {
            EmitSourceRegion loc = xlateLocation(termSymbol.pos());
            type_t type = xlateType(termSymbol.tpe());
            int flags = xlateDeclFlags(termSymbol);
            int visibility = xlateAccessKeyword(termSymbol);
            vector_annotation_t annotations = xlateAnnotations(termSymbol);

            ClassInfo classInfo = getClassInfo(termSymbol.enclClass());
            if (termSymbol.isStaticMember()) {
                fe_global_variable_t staticField = classInfo
                        .addStaticFieldIfAbsent(loc, name, type, flags, visibility, annotations);
                currentTU.addGlobalReference(staticField);
                return staticField;
            }
            else {
                field_t field = classInfo.addInstanceFieldIfAbsent(loc, name, type, flags, visibility, annotations);
                currentTU.addFieldReference(field);
                return field;
            }
        }
        else if (termSymbol.isModuleNotMethod()) {
            return xlateModuleSymbol(termSymbol);
        }
        else if (termSymbol.isMethod()) {
            return xlateMethodSymbol(termSymbol);
        }
        else {
            throw new UnimplementedASTException(termSymbol.getClass().getName() + " is not implemented");
        }
    }

    private Expression xlateIdent(Trees.Ident ident) {
        Symbols.Symbol symbol = ident.symbol();
        symbol_t xlatedSymbol = xlateTermSymbol(symbol);

        EmitSourceRegion loc = xlateLocation(ident.pos());

        if (isLocalVariableOrParameter(symbol)) {
            // Each use of a local also records a cross reference at the identifier's position.
            xrefEmitter.addLocalUseXref(symbol, (local_or_param_t) xlatedSymbol, ident.pos());
        }

        return E_variable.create(loc, xlatedSymbol.get_type(), xlatedSymbol);
    }

    private Expression xlateThrow(Trees.Throw aThrow) {
        EmitSourceRegion loc = xlateLocation(aThrow.pos());
        Expression expression = xlateExpression(aThrow.expr());
        // Typed with the throw tree's own type.
        type_t type = xlateType(aThrow.tpe());
        return E_throw.create(loc, type, expression);
    }

    /**
     * 'e @ pattern' declares e as a local in the current catch scope, typed with the bind's type
     * and with a cross reference for its declaration.
     */
    private Optional<local_variable_t> xlateBindAsCatchVariable(Trees.Tree tree) {
        if (!(tree instanceof Trees.Bind)) {
            return Optional.empty();
        }

        Trees.Bind bind = (Trees.Bind) tree;
        String name = xlateMangledSymbolName(bind.symbol());
        EmitSourceRegion loc = xlateLocation(bind.pos());
        type_t type = xlateType(bind.tpe());
        int flags = xlateDeclFlags(bind.symbol());
        local_variable_t localVar = currentMethod.addLocalVariable(loc, bind.symbol(), name, type, flags);
        xrefEmitter.addLocalDeclareXrefForCatchVariable(localVar, bind);
        return Optional.of(localVar);
    }

    private boolean isRootIdent(Trees.Tree tree) {
        return tree instanceof Trees.Ident && isRootSymbol(tree.symbol());
    }

    /**
     * An identifier whose symbol counts as a root, NoSymbol included, declares an unnamed wildcard
     * variable.
     */
    private Optional<local_variable_t> xlateIdentAsCatchVariable(Trees.Tree tree) {
        if (isRootIdent(tree)) {
            local_variable_t variable = currentMethod.addWildcardVariable(xlateLocation(tree.pos()),
                    xlateType(tree.tpe()), xlateDeclFlags(tree.symbol()));
            return Optional.of(variable);
        }
        return Optional.empty();
    }

    /**
     * For 'x: E' the variable comes from x and is retyped to E.
     */
    private Optional<local_variable_t> xlateTypedAsCatchVariable(Trees.Tree tree) {
        if (!(tree instanceof Trees.Typed)) {
            return Optional.empty();
        }

        Trees.Typed typed = (Trees.Typed) tree;
        local_variable_t catchVar = xlateCatchVariable(typed.expr());
        type_t type = xlateType(typed.tpt());
        catchVar.setType(type);
        return Optional.of(catchVar);
    }

    private Optional<local_variable_t> xlateAlternativeAsCatchVariable(Trees.Tree tree) {
        if (!(tree instanceof Trees.Alternative)) {
            return Optional.empty();
        }

        // Represent the first alternative as the catch variable, typed with
        // the type of the whole alternative
        Trees.Alternative alternative = (Trees.Alternative) tree;
        Trees.Tree head = alternative.trees().head();
        local_variable_t catchVar = xlateCatchVariable(head);
        catchVar.setType(xlateType(tree.tpe()));
        return Optional.of(catchVar);
    }

    private local_variable_t xlateCatchVariable(Trees.Tree tree) {
        Optional<local_variable_t> catchVar = xlateBindAsCatchVariable(tree);
        if (catchVar.isPresent()) {
            return catchVar.get();
        }

        Optional<local_variable_t> identCatchVar = xlateIdentAsCatchVariable(tree);
        if (identCatchVar.isPresent()) {
            return identCatchVar.get();
        }

        Optional<local_variable_t> typedCatchVar = xlateTypedAsCatchVariable(tree);
        if (typedCatchVar.isPresent()) {
            return typedCatchVar.get();
        }

        Optional<local_variable_t> alternativeCatchVar = xlateAlternativeAsCatchVariable(tree);
        if (alternativeCatchVar.isPresent()) {
            return alternativeCatchVar.get();
        }

        throw new UnimplementedASTException("Unable to translate tree as a catch variable");
    }

    /**
     * 'case _: A | _: B' gives the types [A, B]. Typed alternatives contribute their ascribed
     * type; any other alternative contributes its own tree type.
     */
    private Optional<vector_type_t> xlateAlternativeAsMultiCatchTypes(Trees.Tree tree) {
        if (!(tree instanceof Trees.Alternative)) {
            return Optional.empty();
        }

        Trees.Alternative alternative = (Trees.Alternative) tree;

        vector_type_t catchTypes = vector_type_t.create();
        for (Trees.Tree subPattern : JavaConverters.asJavaCollection(alternative.trees())) {
            if (subPattern instanceof Trees.Typed) {

                Trees.Typed typed = (Trees.Typed) subPattern;
                catchTypes.push_back(xlateType(typed.tpt()));
            }
            else {
                catchTypes.push_back(xlateType(subPattern.tpe()));
            }
        }

        return Optional.of(catchTypes);
    }

    private Optional<vector_type_t> xlateBindAsMultiCatchTypes(Trees.Tree tree) {
        if (!(tree instanceof Trees.Bind)) {
            return Optional.empty();
        }

        Trees.Bind bind = (Trees.Bind) tree;
        return xlateAlternativeAsMultiCatchTypes(bind.body());
    }

    /**
     * Null when the pattern catches a single type. An alternative, bare or under a bind, gives one
     * type per alternative.
     */
    private vector_type_t xlateMultiCatchTypes(Trees.Tree pattern) {
        Optional<vector_type_t> alternativeMCTs = xlateAlternativeAsMultiCatchTypes(pattern);
        if (alternativeMCTs.isPresent()) {
            return alternativeMCTs.get();
        }

        Optional<vector_type_t> bindMCTs = xlateBindAsMultiCatchTypes(pattern);
        if (bindMCTs.isPresent()) {
            return bindMCTs.get();
        }

        return null;
    }

    /**
     * Each handler opens a catch scope, and the catch variable is declared inside it, so the
     * variable belongs to that handler alone. The case body becomes an implicit compound holding
     * its result.
     */
    private Handler xlateCaseDefAsHandler(Trees.CaseDef caseDef) {
        currentMethod.pushScope(true /* isCatchScope */);

        EmitSourceRegion loc = xlateLocation(caseDef.pos());
        local_variable_t catchVar = xlateCatchVariable(caseDef.pat());

        // The handler body is the result of the case body
        Expression handlerBodyExpr = xlateExpression(caseDef.body());
        List<Statement> statements = Collections.singletonList(
                S_result.create(handlerBodyExpr.getLoc(), handlerBodyExpr));

        S_compound body = S_compound.create(loc, statements, currentMethod.getCurrentScope());
        body.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
        currentMethod.popScope();

        return Handler.create(catchVar, xlateMultiCatchTypes(caseDef.pat()), null, null, null, body);
    }

    /**
     * Builds a try whose protected block yields its value through S_result, with one handler per
     * case and an optional finalizer. It is wrapped as an expression of the try's type; because
     * the last statement is a try, that type is kept.
     */
    private Expression xlateTry(Trees.Try aTry) {
        EmitSourceRegion loc = xlateLocation(aTry.pos());
        type_t type = xlateType(aTry.tpe());

        Expression bodyExpr = xlateExpression(aTry.block());
        S_result s_result = S_result.create(bodyExpr.getLoc(), bodyExpr);

        // Only create a finalizer if specified
        S_compound finalizer = null;
        if (aTry.finalizer().nonEmpty()) {
            finalizer = xlateCompound(aTry.finalizer());
        }

        List<Handler> handlers = JavaConverters.asJavaCollection(aTry.catches())
                                         .stream()
                                         .map(this::xlateCaseDefAsHandler)
                                         .collect(Collectors.toList());

        Statement tryStmt = S_try.create(loc, s_result, handlers, finalizer, null);
        S_compound compound = wrapStatementInCompound(tryStmt);

        return wrapCompoundInExpression(compound, type);
    }

    // S_case objects are usually created in the context of a 'switch' block
    // Create them here directly
    private Optional<List<Statement>> xlateAlternativeAsCases(Trees.Tree tree) {
        if (!(tree instanceof Trees.Alternative)) {
            return Optional.empty();
        }

        // Each alternative becomes its own case label, so 'case 1 | 2 =>' gives two labels sharing
        // one body.
        Trees.Alternative alternative = (Trees.Alternative) tree;
        return Optional.of(JavaConverters.asJavaCollection(alternative.trees())
                       .stream()
                       .map(this::xlateExpression)
                       .map(expr -> S_case.create(expr.getLoc(), expr))
                       .collect(Collectors.toList()));
    }

    /**
     * A case the compiler's treeInfo reports as default gives one default label. An alternative
     * gives several case labels, and any other pattern is translated as a single case value.
     */
    private List<Statement> xlateCaseDefLabels(Trees.CaseDef caseDef) {
        // Construct a default case if encountered
        if (global.treeInfo().isDefaultCase(caseDef)) {
            return Collections.singletonList(S_default.create(xlateLocation(caseDef.pos())));
        }

        Trees.Tree tree = caseDef.pat();
        Optional<List<Statement>> cases = xlateAlternativeAsCases(tree);
        if (cases.isPresent()) {
            return cases.get();
        }

        Expression caseExpr = xlateExpression(tree);
        S_case caseStmt = S_case.create(caseExpr.getLoc(), caseExpr);

        return Collections.singletonList(caseStmt);
    }

    /**
     * The case labels come first and the body's result statement follows directly after them.
     */
    private List<Statement> xlateCaseDefAsStatements(Trees.CaseDef caseDef) {
        List<Statement> statements = new ArrayList<>();
        List<Statement> cases = xlateCaseDefLabels(caseDef);
        statements.addAll(cases);

        // Create the body of the case as a result statement
        Expression caseBody = xlateExpression(caseDef.body());
        EmitSourceRegion loc = xlateLocation(caseDef.pos());
        statements.add(S_result.create(loc, caseBody));

        return statements;
    }

    /**
     * Builds a switch on the selector whose body lists every case's labels and result in order.
     * The body opens a scope, and every label definition inside the match is registered first so
     * that jumps to later labels already find them. The switch is then wrapped as an expression of
     * the match's type.
     */
    private Expression xlateMatch(Trees.Match aMatch) {
        Condition condition = CN_expr.create(xlateExpression(aMatch.selector()));
        currentMethod.pushScope(false /* isCatchScope */);

        // Define all labels in the match first, so that jumps to them can be
        // resolved while walking the match body
        xlateLabelsInMatchExpression(aMatch);

        List<Statement> statements = JavaConverters.asJavaCollection(aMatch.cases())
                                             .stream()
                                             .map(this::xlateCaseDefAsStatements)
                                             .flatMap(Collection::stream)
                                             .collect(Collectors.toList());

        EmitSourceRegion loc = xlateLocation(aMatch.pos());
        S_compound switchBody = S_compound.create(loc, statements, currentMethod.getCurrentScope());
        currentMethod.popScope();

        Statement switchStmt = S_switch.create(loc, condition, switchBody);
        S_compound wrapperBody = wrapStatementInCompound(switchStmt);

        return wrapCompoundInExpression(wrapperBody, xlateType(aMatch.tpe()));
    }

    /**
     * Instance methods get FT_METHOD and varargs methods FT_VARARG_ARRAY; a static method without
     * varargs has no flags.
     */
    private byte xlateFunctionTypeFlags(Symbols.Symbol methodSymbol) {
        byte flags = (byte) function_type_t.function_type_flags_t.FT_NONE;

        // Account for non-static methods
        if (!methodSymbol.isStaticMember()) {
            flags |= function_type_t.function_type_flags_t.FT_METHOD;
        }

        if (methodSymbol.isVarargsMethod()) {
            flags |= function_type_t.function_type_flags_t.FT_VARARG_ARRAY;
        }

        return flags;
    }

    /**
     * Instance methods take a reference to their enclosing class as the first parameter, followed
     * by the declared parameter types. 'def f(a: Int): String' in class C gives (ref C, int)
     * returning ref String, with FT_METHOD. Constructors return void.
     */
    private function_type_t xlateMethodSymbolType(Symbols.Symbol methodSymbol) {
        vector_type_t paramTypes = vector_type_t.create();

        if (!methodSymbol.isStaticMember()) {
            paramTypes.push_back(typeGen.make_VM_ref(xlateClassSymbol(methodSymbol.enclClass())));
        }

        JavaConverters.asJavaCollection(methodSymbol.tpe().paramTypes())
            .stream()
            .map(this::xlateType)
            .forEach(paramTypes::push_back);

        type_t returnType = xlateType(getMethodSymbolReturnType(methodSymbol));
        byte flags = xlateFunctionTypeFlags(methodSymbol);
        return function_type_t.get_function(paramTypes, returnType, flags, new BitmapByte(), null,
                PerInvocationInfo.getInvocInfo().getTypeCache());
    }

    /**
     * Empty for non-primitive types. Unit maps to void, and each other primitive maps to the Java
     * type of the same name.
     */
    private Optional<type_t> xlatePrimitiveType(Types.Type type) {
        Symbols.Symbol typeSymbol = type.typeSymbol();
        if (!typeSymbol.isPrimitiveValueClass()) {
            return Optional.empty();
        }

        type_t primitiveType;
        if (typeSymbol == getGlobalDefinitions().UnitClass()) {
            primitiveType = typeGen.get_void();
        }
        else if (typeSymbol == getGlobalDefinitions().ByteClass()) {
            primitiveType = typeGen.get_java_byte();
        }
        else if (typeSymbol == getGlobalDefinitions().ShortClass()) {
            primitiveType = typeGen.get_java_short();
        }
        else if (typeSymbol == getGlobalDefinitions().CharClass()) {
            primitiveType = typeGen.get_java_char();
        }
        else if (typeSymbol == getGlobalDefinitions().IntClass()) {
            primitiveType = typeGen.get_java_int();
        }
        else if (typeSymbol == getGlobalDefinitions().LongClass()) {
            primitiveType = typeGen.get_java_long();
        }
        else if (typeSymbol == getGlobalDefinitions().FloatClass()) {
            primitiveType = typeGen.get_java_float();
        }
        else if (typeSymbol == getGlobalDefinitions().DoubleClass()) {
            primitiveType = typeGen.get_java_double();
        }
        else if (typeSymbol == getGlobalDefinitions().BooleanClass()) {
            primitiveType = typeGen.get_java_boolean();
        }
        else {
            throw new UnimplementedASTException("Trying to xlate " + typeSymbol.defString()
                                                        + " as a primitive type");
        }

        return Optional.of(primitiveType);
    }

    @Override
    public type_t xlateType(Trees.Tree tree) {
        // Only TypeTree trees are accepted, as xlateTypTree enforces.
        return xlateTypTree(tree);
    }

    /**
     * Primitive types become Java primitives and Array[T] becomes a reference to the synthesized
     * array class. Any other class becomes a reference to its class, which is also recorded as an
     * input with collectedClassFiles. An overloaded type takes its first alternative's type as
     * seen from the prefix; NoType and abstract type references become Object; anything else
     * throws.
     */
    @Override
    public type_t xlateType(Types.Type type) {
        if (type instanceof Types.NoType$) {
            return xlateType(getGlobalDefinitions().ObjectTpe());
        }

        Optional<type_t> primitiveType = xlatePrimitiveType(type);
        if (primitiveType.isPresent()) {
            return primitiveType.get();
        }

        Symbols.Symbol symbol = type.typeSymbol();
        if ((type instanceof Types.ArgsTypeRef)
                    && symbol == getGlobalDefinitions().ArrayClass()) {
            Types.ArgsTypeRef argsTypeRef = (Types.ArgsTypeRef) type;
            return typeGen.make_VM_ref(xlateArrayClassSymbol(argsTypeRef.args().head()));
        }
        else if (symbol instanceof Symbols.ClassSymbol) {
            collectedClassFiles.addClassInput(symbol);
            return typeGen.make_VM_ref(xlateClassSymbol((Symbols.ClassSymbol)symbol));
        }
        else if (type instanceof Types.OverloadedType) {
            Types.OverloadedType overloadedType = (Types.OverloadedType) type;
            return xlateType(overloadedType.pre().memberType(overloadedType.alternatives().head()));
        }
        else if (PatchedScalac.isAbstractNoArgsTypeRef(type)) {
            // We can't get further information about an abstract type reference,
            // so just treat it as an Object.
            return xlateType(getGlobalDefinitions().ObjectTpe());
        }
        else {
            throw new UnimplementedASTException(type.getClass().getName() + " is not implemented yet: " + type.toString());
        }
    }

    private Initializer xlateLiteralAnnotArg(AnnotationInfos.LiteralAnnotArg literalAnnotArg) {
        // Literal arguments are given no position here.
        return IN_expr.create(xlateConstant(EmitSourceLoc.getUnknownRegion(), literalAnnotArg.value()));
    }

    /**
     * Each element may itself be a literal, an array or a nested annotation, so arrays of arrays
     * nest aggregates.
     */
    private Initializer xlateArrayAnnotArg(AnnotationInfos.ArrayAnnotArg arrayAnnotArg) {
        List<Initializer> initializers = Arrays.stream(arrayAnnotArg.args())
                                                 .map(this::xlateClassfileAnnotArg)
                                                 .collect(Collectors.toList());
        return IN_aggregate.create(initializers, null);
    }

    private Initializer xlateNestedAnnotArg(AnnotationInfos.NestedAnnotArg nestedAnnotArg) {
        return IN_annotation.create(xlateAnnotationInfo(nestedAnnotArg.annotation()));
    }

    private Initializer xlateClassfileAnnotArg(AnnotationInfos.ClassfileAnnotArg classfileAnnotArg) {
        if (classfileAnnotArg instanceof AnnotationInfos.LiteralAnnotArg) {
            return xlateLiteralAnnotArg((AnnotationInfos.LiteralAnnotArg) classfileAnnotArg);
        }
        else if (classfileAnnotArg instanceof AnnotationInfos.ArrayAnnotArg) {
            return xlateArrayAnnotArg((AnnotationInfos.ArrayAnnotArg) classfileAnnotArg);
        }
        else if (classfileAnnotArg instanceof AnnotationInfos.NestedAnnotArg) {
            return xlateNestedAnnotArg((AnnotationInfos.NestedAnnotArg) classfileAnnotArg);
        }
        throw new UnimplementedASTException(classfileAnnotArg.getClass().getName() + " is not implemented");
    }

    /**
     * For a Java annotation argument such as value = "x", gives the explicit pair ("value", "x").
     */
    private AnnotationPair xlateAnnotationPair(Tuple2<Names.Name, AnnotationInfos.ClassfileAnnotArg> pair) {
        String name = xlateName(pair._1());
        Initializer initializer = xlateClassfileAnnotArg(pair._2());
        return AnnotationPair.createc(name, initializer, PossiblyImplicit.PI_EXPLICIT);
    }

    /**
     * Empty unless the annotation's original tree is a block, which is the form taken when named
     * or default arguments are lifted into temporaries.
     */
    private Map<Symbols.Symbol, Trees.Tree> xlateAnnotationNamedOrDefaultArgumentSymbolTable(
            AnnotationInfos.AnnotationInfo annotationInfo) {
        Trees.Tree original = annotationInfo.original();
        if (!(original instanceof Trees.Block)) {
            return Collections.emptyMap();
        }
        return xlateBlockAsSymbolTable((Trees.Block) original);
    }

    /**
     * Maps each ValDef statement's symbol to its right-hand side and ignores other statements.
     * Collectors.toMap throws if two ValDefs share a symbol.
     */
    private Map<Symbols.Symbol, Trees.Tree> xlateBlockAsSymbolTable(Trees.Block block) {
        return JavaConverters.asJavaCollection(block.stats())
                       .stream()
                       .filter((tree) -> tree instanceof Trees.ValDef)
                       .map((valDef) -> (Trees.ValDef) valDef)
                       .collect(Collectors.toMap(Trees.SymTree::symbol, Trees.ValDef::rhs));
    }

    /**
     * The constructor is the one called in the original tree: either the Apply itself or the Apply
     * that ends a block of lifted arguments. Without an original tree, the annotation class's
     * primary constructor is used.
     */
    private Symbols.Symbol getAnnotationInfoConstructorSymbol(AnnotationInfos.AnnotationInfo annotationInfo) {
        Trees.Tree original = annotationInfo.original();
        if (original instanceof Trees.Apply) {
            return original.symbol();
        }
        else if (original instanceof Trees.Block) {
            return ((Trees.Block) original).expr().symbol();
        }
        else {
            return annotationInfo.symbol().primaryConstructor();
        }
    }

    /**
     * Null when the annotation has no arguments. Scala-style arguments become a single implicit
     * "value" pair whose initializer constructs the annotation class with those arguments.
     * Java-style arguments become one explicit pair per named argument, in order.
     */
    private AnnotationPairArenaVec xlateAnnotationContents(AnnotationInfos.AnnotationInfo annotationInfo) {
        if (annotationInfo.scalaArgs().isEmpty() && annotationInfo.javaArgs().isEmpty()) {
            return null;
        }

        AnnotationPairArenaVec annotationPairVector = AnnotationPairArenaVec.create();

        // Scala arguments become a single 'value' holding the constructed
        // annotation; otherwise the java arguments are translated as pairs
        if (!annotationInfo.scalaArgs().isEmpty()) {
            Symbols.Symbol constructorSymbol = getAnnotationInfoConstructorSymbol(annotationInfo);
            fe_function_t constructor = xlateMethodSymbol(constructorSymbol);
            Map<Symbols.Symbol, Trees.Tree> symbolTable = xlateAnnotationNamedOrDefaultArgumentSymbolTable(annotationInfo);
            List<Expression> args = xlateApplyArgs(annotationInfo.scalaArgs(), symbolTable);

            Initializer initializer = IN_ctor.create(constructor, null, args, null);
            NewInfo newInfo = ScalaNewInfo
                                      .create(initializer, xlateClassSymbol(annotationInfo.symbol()),
                                              PossiblyImplicit.PI_IMPLICIT);
            EmitSourceRegion loc = xlateLocation(annotationInfo.pos());
            type_t type = xlateType(annotationInfo.tpe());
            Expression expression = E_new.create(loc, type, newInfo);

            AnnotationPair annotationPair = AnnotationPair
                                                     .createc("value", IN_expr.create(expression),
                                                             PossiblyImplicit.PI_IMPLICIT);
            annotationPairVector.push_back(annotationPair);
        }
        else {
            // JavaArgs is a Tuple2 containing the annotation argument name, and the value
            JavaConverters.asJavaCollection(annotationInfo.javaArgs())
                    .stream()
                    .map(this::xlateAnnotationPair)
                    .forEach(annotationPairVector::push_back);
        }

        return annotationPairVector;
    }

    private Annotation xlateAnnotationInfo(AnnotationInfos.AnnotationInfo annotationInfo) {
        Symbols.Symbol annotationSymbol = getAnnotationInfoSymbol(annotationInfo);
        // The class comes from getAnnotationInfoSymbol, so annotations with Scala arguments are
        // recorded under StaticAnnotation. Contents that fail to translate are reported on stderr
        // and left unset.
        Annotation annotation = Annotation.create(xlateClassSymbol(annotationSymbol));

        // A failure while translating the annotation contents must not abort
        // the translation; the annotation is kept without its contents.
        try {
            annotation.setContents(xlateAnnotationContents(annotationInfo));
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        return annotation;
    }

    private boolean isAnnotationWithIncompleteInfo(AnnotationInfos.AnnotationInfo annotationInfo) {
        // An annotation is incomplete when an argument refers to a compiler-generated
        // local symbol and the original tree is missing.
        return annotationInfo.scalaArgs().exists(new AbstractFunction1<Trees.Tree, Object>() {
            @Override
            public Object apply(Trees.Tree scalaArg) {
                return !scalaArg.find(new AbstractFunction1<Trees.Tree, Object>() {
                    @Override
                    public Object apply(Trees.Tree tree) {
                        Symbols.Symbol symbol = tree.symbol();
                        return symbol != null && symbol.isLocalToBlock() && isImplicit(symbol);
                    }
                }).isEmpty();
            }
        }) && annotationInfo.original().isEmpty();
    }

    private boolean isAnnotationWithPlaceholderSymbol(AnnotationInfos.AnnotationInfo annotationInfo) {
        // A StubSymbol is a placeholder symbol also used to represent symbols
        // that failed to load. Skip annotations whose arguments refer to one.
        return annotationInfo.scalaArgs().exists(new AbstractFunction1<Trees.Tree, Object>() {
            @Override
            public Object apply(Trees.Tree scalaArg) {
                return !scalaArg.find(new AbstractFunction1<Trees.Tree, Object>() {
                    @Override
                    public Object apply(Trees.Tree tree) {
                        return tree.symbol() instanceof Symbols.StubSymbol;
                    }
                }).isEmpty();
            }
        });
    }

    /**
     * Null when the symbol has no annotations. Otherwise returns a vector of those that pass both
     * filters, which is empty if all are filtered out.
     */
    private vector_annotation_t xlateAnnotations(Symbols.Symbol symbol) {
        if (symbol.annotations().isEmpty()) {
            return null;
        }

        vector_annotation_t annotations = vector_annotation_t.create();
        JavaConverters.asJavaCollection(symbol.annotations())
            .stream()
            .filter((annotationInfo) -> !isAnnotationWithIncompleteInfo(annotationInfo)
                                                && !isAnnotationWithPlaceholderSymbol(annotationInfo))
            .map(this::xlateAnnotationInfo)
            .forEach(annotations::push_back);
        return annotations;
    }

    /**
     * Annotations with Scala arguments are attributed to StaticAnnotation, whose "value" then
     * holds the constructed annotation instance; others keep their own class.
     */
    private Symbols.Symbol getAnnotationInfoSymbol(AnnotationInfos.AnnotationInfo annotationInfo) {
        return annotationInfo.scalaArgs().isEmpty() ? annotationInfo.symbol() :
                       getGlobalDefinitions().StaticAnnotationClass();
    }

    /**
     * Checked in order, so a trait is an interface whatever else holds. A class whose direct
     * superclass is the annotation base class is an annotation, a Java enum is an enum, and
     * everything else is a class.
     */
    private int xlateClassKey(Symbols.ClassSymbol classSymbol) {
        if (classSymbol.isTraitOrInterface()) {
            return ClassKey.CK_INTERFACE;
        }
        else if (classSymbol.superClass() == getGlobalDefinitions().AnnotationClass()) {
            return ClassKey.CK_ANNOTATION;
        }
        else if (classSymbol.isJavaEnum()) {
            return ClassKey.CK_ENUM;
        }
        else {
            return ClassKey.CK_CLASS;
        }
    }

    /**
     * Private wins over protected; anything else is public.
     */
    private int xlateAccessKeyword(Symbols.Symbol symbol) {
        if (symbol.isPrivate()) {
            return AccessKeyword.AK_PRIVATE;
        }
        else if (symbol.isProtected()) {
            return AccessKeyword.AK_PROTECTED;
        }
        else {
            return AccessKeyword.AK_PUBLIC;
        }
    }

    /**
     * Combines independent flags. A non-static method that is not a constructor is always virtual,
     * and a val or final symbol is final. A symbol with any annotation gets DF_ANNOTATED, which
     * xlateClassSymbol checks before translating class annotations.
     */
    @Override
    public int xlateDeclFlags(Symbols.Symbol symbol) {
        int flags = DeclFlags.DF_NONE;

        if (symbol.isVal() || symbol.isFinal()) {
            flags |= DeclFlags.DF_FINAL;
        }

        if (symbol.isMethod() && !symbol.isConstructor() && !symbol.isStaticMember()) {
            // Use non-static method as a proxy for methods we want to mark
            // as virtual
            flags |= DeclFlags.DF_VIRTUAL;
        }

        if (symbol.isAccessor()) {
            // Properties in scala will naturally show up as accesssors
            flags |= DeclFlags.DF_ACCESSOR;
        }

        if (symbol.isAbstract()) {
            flags |= DeclFlags.DF_PURE_ABSTRACT;
        }

        if (isImplicit(symbol)) {
            flags |= DeclFlags.DF_COMPILER_GENERATED;
        }

        if (symbol.hasFlag(Flags$.MODULE$.SYNCHRONIZED())) {
            flags |= DeclFlags.DF_SYNCHRONIZED;
        }

        if (symbol.isBridge()) {
            flags |= DeclFlags.DF_BRIDGE_METHOD;
        }

        if (!symbol.annotations().isEmpty()) {
            flags |= DeclFlags.DF_ANNOTATED;
        }

        if (symbol.isStaticMember()) {
            flags |= DeclFlags.DF_STATIC;
        }

        return flags;
    }

    // Naively output a regular translation unit for a given compilation unit
    private void xlateCompilationUnit(CompilationUnits.CompilationUnit cu) {
        currentTU = createTranslationUnit(cu);

        // Any errors encountered during the translation of the current compilation
        // unit will be bubble up to here
        try {
            xlateTree(cu.body());
        }
        catch (RuntimeException e ) {
            errorState.hasErrors = true;
            currentTU.setIsFailure(true);
            System.err.println("[ERROR]: Exception while emitting " + getSourceFileName(cu.source()));
            e.printStackTrace();
        }
    }

    /**
     * The unit's primary file is its own source. Every other registered source, Java ones
     * included, is added as a secondary file so that positions in it resolve.
     */
    private TranslationUnit createTranslationUnit(CompilationUnits.CompilationUnit cu) {
        String primaryFileName = getSourceFileName(cu.source());
        InputFile primaryFile = sourceFiles.get(primaryFileName);
        TranslationUnit tu = TranslationUnit.create(TU_LANG.TU_LANG_SCALA, primaryFile, false);
        sourceFiles.entrySet()
            .stream()
            .filter((entry) -> !primaryFileName.equals(entry.getKey()))
            .map(Map.Entry::getValue)
            .forEach(tu::addSourceFile);
        return tu;
    }

    // Undefined positions and positions outside the known source files
    // map to an unknown region.
    @Override
    public EmitSourceRegion xlateLocation(Position position) {
        if (!position.isDefined()) {
            return EmitSourceLoc.getUnknownRegion();
        }

        String sourceFileName = getSourceFileName(position.source());
        if (!sourceFiles.containsKey(sourceFileName)) {
            return EmitSourceLoc.getUnknownRegion();
        }

        // Regionalize the position
        Position startPosition = position.focusStart();
        Position endPosition = position.focusEnd();
        EmitSourceLoc startLoc = EmitSourceLoc
                                         .create(sourceFileName, startPosition.line(), startPosition.column());
        EmitSourceLoc endLoc = EmitSourceLoc
                                       .create(sourceFileName, endPosition.line(), endPosition.column());
        return EmitSourceRegion.create(startLoc, endLoc);
    }

    /**
     * Translates the symbol's class first, so the class is also registered with the current unit.
     */
    ClassInfo getClassInfo(Symbols.Symbol symbol) {
        fe_class_type_t drarinexClass = xlateClassSymbol(symbol);
        return getClassInfo(drarinexClass);
    }

    /**
     * One ClassInfo per class name, created on first request.
     */
    private ClassInfo getClassInfo(fe_class_type_t drarinexClass) {
        return classInfos.computeIfAbsent(drarinexClass.get_name(), (name) -> new ClassInfo(drarinexClass));
    }

    /**
     * Keyed by function name; the symbol given on first creation is the one stored.
     */
    private MethodInfo getMethodInfo(Symbols.Symbol symbol) {
        fe_function_t method = xlateMethodSymbol(symbol);
        return getMethodInfo(method, symbol);
    }

    private MethodInfo getMethodInfo(fe_function_t method, Symbols.Symbol symbol) {
        return methodInfos.computeIfAbsent(method.get_name(), (name) -> new MethodInfo(method, symbol));
    }

    // Matches constructor calls that are not allocations, such as calls to
    // a super or auxiliary constructor
    private Optional<Trees.Apply> ifConstructorCallInitializer(Trees.Tree tree) {
        if (!(tree instanceof Trees.Apply)) {
            return Optional.empty();
        }

        Trees.Apply apply = (Trees.Apply) tree;
        if (!(apply.fun() instanceof Trees.Select)) {
            return Optional.empty();
        }

        Trees.Select select = (Trees.Select) apply.fun();
        // 'super.<init>(a)' and 'this.<init>()' match; 'new C(a)', whose qualifier is New, and
        // calls of non-constructors do not.
        return select.qualifier() instanceof Trees.New || !apply.fun().symbol().isClassConstructor()
                ? Optional.empty() : Optional.of(apply);
    }

    /**
     * An inner class constructor takes the outer instance as its first parameter.
     */
    private boolean isInnerClassConstructor(Symbols.Symbol symbol) {
        return symbol.isClassConstructor() && symbol.firstParam().isOuterParam();
    }

    /**
     * Treats the root, the root package, direct members of an effective root and NoSymbol as
     * roots, where mangled names stop prefixing owners.
     */
    private boolean isRootSymbol(Symbols.Symbol symbol) {
        return symbol.isRoot() || symbol.isRootPackage() || symbol.owner().isEffectiveRoot()
                       || symbol instanceof Symbols.NoSymbol;
    }

    private boolean isVoidLiteral(Trees.Tree tree) {
        if (!(tree instanceof Trees.Literal)) {
            return false;
        }

        Trees.Literal literal = (Trees.Literal) tree;
        return literal.value().tag() == global.UnitTag();
    }

    private boolean isNullLiteral(Trees.Tree tree) {
        if (!(tree instanceof Trees.Literal)) {
            return false;
        }

        Trees.Literal literal = (Trees.Literal) tree;
        return literal.value().tag() == global.NullTag();
    }

    @Override
    public boolean isMatchEndLabelDef(Trees.Tree tree) {
        return tree instanceof Trees.LabelDef && isMatchEndLabelDefSymbol(tree.symbol());
    }

    /**
     * Requires a label symbol synthesized for case code whose mangled name begins with "matchEnd";
     * null is rejected.
     */
    private boolean isMatchEndLabelDefSymbol(Symbols.Symbol symbol) {
        return symbol != null && symbol.isLabel() && global.treeInfo().isSynthCaseSymbol(symbol)
                    && xlateMangledSymbolName(symbol).startsWith(MATCH_END_LABELDEF_NAME_PREFIX);
    }

    // Symbols synthesized by the pattern matcher: synthetic and ownerless, and
    // not packages, modules, methods or parameters.
    private boolean isPatternMatcherSynthesizedSymbol(Symbols.Symbol symbol) {
        return !symbol.hasPackageFlag() && !symbol.isModule() && !symbol.isMethod()
                       && !symbol.isParameter() && symbol.isSynthetic()
                       && symbol.owner() instanceof Symbols.NoSymbol;
    }

    /**
     * A field owned by a class and not a method; getters and setters are methods and therefore not
     * fields.
     */
    boolean isField(Symbols.Symbol symbol) {
        return symbol.isField() && symbol.owner().isClass() && !symbol.isMethod();
    }

    Definitions.DefinitionsClass getGlobalDefinitions() {
        return global.definitions();
    }

    private StdNames.TermNames getGlobalNames() {
        return global.nme();
    }

    private Mirrors.Roots getGlobalMirror() {
        return (Mirrors.Roots) global.rootMirror();
    }

    @Override
    public MethodInfo currentMethod() {
        return currentMethod;
    }

    @Override
    public void addLocalDeclareXref(local_or_param_t localOrParam, Trees.ValDef valDef) {
        xrefEmitter.addLocalDeclareXref(localOrParam, valDef);
    }

    private Types.Type getMethodSymbolReturnType(Symbols.Symbol methodSymbol) {
        // Constructors are treated as returning Unit, which maps to void, whatever result their
        // symbol's type declares.
        return methodSymbol.isClassConstructor() ? getGlobalDefinitions().UnitTpe() : methodSymbol.tpe().resultType();
    }

    // Keep the statements of the block, replacing its result expression
    // with a unit literal
    private Trees.Block removeBlockExpr(Trees.Block block) {
        // The unit literal is dropped later by xlateBlockExpr, so the block ends with its
        // statements.
        return block.copy(block.stats(), global.gen().mkLiteralUnit());
    }

    /**
     * Registers a label for every LabelDef nested anywhere in the tree, with an unknown position
     * and keyed by symbol, so gotos and label definitions can look it up in either order. Only
     * Match and Block trees are accepted.
     */
    private void xlateLabelsInMatchExpression(Trees.Tree tree) {
        if (!(tree instanceof Trees.Match) && !(tree instanceof Trees.Block)) {
            throw new IllegalArgumentException(tree.getClass().getName()
                                                       + " is probably not a match expression");
        }

        scala.collection.immutable.List<Trees.Tree> labelDefs = tree.filter(
                new scala.runtime.AbstractFunction1<Trees.Tree, Object>() {
                    @Override
                    public Object apply(Trees.Tree subtree) {
                        return subtree instanceof Trees.LabelDef;
                    }
                });

        JavaConverters.asJavaCollection(labelDefs)
                .stream()
                .map((labelDef) -> (Trees.LabelDef) labelDef)
                .forEach((labelDef) -> {
                    String name = xlateMangledSymbolName(labelDef.symbol());
                    currentMethod.addLabel(EmitSourceRegion.getUnknownRegion(), labelDef.symbol(), name);
                });
    }

    /**
     * Adds one entry for every overload of the operator on that class, since each overload has its
     * own symbol; Int's + alone has one per operand type.
     */
    private void addPrimitiveOperatorToStream(Stream.Builder<Map.Entry<Symbols.Symbol, Integer>> builder,
            Symbols.ClassSymbol classSymbol, Names.TermName operatorName, int operator) {
        Symbols.Symbol operatorSymbol = getGlobalDefinitions().getMemberMethod(classSymbol, operatorName);
        JavaConverters.asJavaCollection(operatorSymbol.alternatives())
                .stream()
                .map((overload) -> new AbstractMap.SimpleImmutableEntry<>(overload, operator))
                .forEach(builder::add);
    }

    /**
     * Collects the overload symbols of every primitive value class except Unit. Every class gets
     * == and !=, and numeric classes also get arithmetic and comparisons. All classes except Float
     * and Double get &, | and ^, and the numeric ones among them also get the shifts. So Boolean's
     * & maps to BIN_BITAND, while its && maps to BIN_AND.
     */
    private Map<Symbols.Symbol, Integer> getBinaryOpMap() {
        // Add the binary operator relationship for all of the symbols
        Map<Symbols.Symbol, Integer> map = JavaConverters.asJavaCollection(getGlobalDefinitions().ScalaValueClassesNoUnit())
                                                   .stream()
                                                   .flatMap(primitiveValueClass -> {
                                                       Stream.Builder<Map.Entry<Symbols.Symbol, Integer>> builder = Stream
                                                                                                                            .builder();

                                                       // Handle all binary operators that have two primitive classes as inputs
                                                       addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                               getGlobalNames().EQ(), BinaryOp.BIN_EQUAL);
                                                       addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                               getGlobalNames().NE(), BinaryOp.BIN_NOTEQUAL);

                                                       // Handle numeric operators that are only defined for primitive numeric values
                                                       if (primitiveValueClass.isNumericValueClass()) {
                                                           addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                                   getGlobalNames().ADD(), BinaryOp.BIN_PLUS);
                                                           addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                                   getGlobalNames().SUB(), BinaryOp.BIN_MINUS);
                                                           addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                                   getGlobalNames().MUL(), BinaryOp.BIN_MULT);
                                                           addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                                   getGlobalNames().DIV(), BinaryOp.BIN_DIV);
                                                           addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                                   getGlobalNames().MOD(), BinaryOp.BIN_MOD);
                                                           addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                                   getGlobalNames().LT(), BinaryOp.BIN_LESS);
                                                           addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                                   getGlobalNames().LE(), BinaryOp.BIN_LESSEQ);
                                                           addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                                   getGlobalNames().GT(), BinaryOp.BIN_GREATER);
                                                           addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                                   getGlobalNames().GE(), BinaryOp.BIN_GREATEREQ);
                                                       }

                                                       if (primitiveValueClass == getGlobalDefinitions().DoubleClass()
                                                                   || primitiveValueClass == getGlobalDefinitions().FloatClass()) {
                                                           return builder.build();
                                                       }

                                                       // Handle logical operators that are not defined for Doubles or Floats
                                                       addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                               getGlobalNames().AND(), BinaryOp.BIN_BITAND);
                                                       addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                               getGlobalNames().OR(), BinaryOp.BIN_BITOR);
                                                       addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                               getGlobalNames().XOR(), BinaryOp.BIN_BITXOR);

                                                       // Handle shift operators that are not defined for Booleans
                                                       if (primitiveValueClass.isNumericValueClass()) {
                                                           addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                                   getGlobalNames().ASR(), BinaryOp.BIN_RSHIFT);
                                                           addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                                   getGlobalNames().LSL(), BinaryOp.BIN_LSHIFT);
                                                           addPrimitiveOperatorToStream(builder, primitiveValueClass,
                                                                   getGlobalNames().LSR(), BinaryOp.BIN_URSHIFT);
                                                       }

                                                       return builder.build();
                                                   })
                                                   .distinct()
                                                   .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Add the boolean, string concatenation and reference comparison operators
        map.put(getGlobalDefinitions().Boolean_and(), BinaryOp.BIN_AND);
        // Each put overwrites any entry with the same key, so these codes take precedence.
        map.put(getGlobalDefinitions().Boolean_or(), BinaryOp.BIN_OR);
        map.put(getGlobalDefinitions().String_$plus(), BinaryOp.BIN_STRCAT);
        map.put(getGlobalDefinitions().Object_eq(), BinaryOp.BIN_EQUAL);
        map.put(getGlobalDefinitions().Object_ne(), BinaryOp.BIN_NOTEQUAL);

        return Collections.unmodifiableMap(map);
    }

    /**
     * Numeric classes get unary + and -, and all of them except Float and Double also get ~.
     * Boolean's ! is added separately.
     */
    private Map<Symbols.Symbol, Integer> getUnaryOpMap() {
        // Add the unary operator relationship for all of the symbols
        Map<Symbols.Symbol, Integer> map = JavaConverters.asJavaCollection(getGlobalDefinitions().ScalaNumericValueClasses())
                .stream()
                .flatMap(numericValueClass -> {
                    Stream.Builder<Map.Entry<Symbols.Symbol, Integer>> builder = Stream.builder();

                    // Handle all of the unary plus/minus operators
                    addPrimitiveOperatorToStream(builder, numericValueClass, getGlobalNames().UNARY_$plus(), UnaryOp.UNY_PLUS);
                    addPrimitiveOperatorToStream(builder,numericValueClass, getGlobalNames().UNARY_$minus(), UnaryOp.UNY_MINUS);

                    if (numericValueClass == getGlobalDefinitions().FloatClass() || numericValueClass == getGlobalDefinitions().DoubleClass()) {
                        return builder.build();
                    }

                    // Handle the unary bit operators for all of the operator
                    // that aren't Doubles or Floats
                    addPrimitiveOperatorToStream(builder, numericValueClass, getGlobalNames().UNARY_$tilde(), UnaryOp.UNY_BITNOT);

                    return builder.build();
                })
                .distinct()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Add the boolean not operator
        map.put(getGlobalDefinitions().Boolean_not(), UnaryOp.UNY_NOT);

        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns the seven conversion methods of one numeric class, including the identity one such
     * as Int.toInt.
     */
    private List<Symbols.TermSymbol> getNumericConversionMethods(Symbols.Symbol numericClass) {
        List<Names.TermName> conversionNames = Collections.unmodifiableList(Arrays.asList(getGlobalNames().toByte(),
                getGlobalNames().toShort(), getGlobalNames().toChar(),
                getGlobalNames().toInt(), getGlobalNames().toLong(),
                getGlobalNames().toFloat(), getGlobalNames().toDouble()));

        return conversionNames.stream()
                .map((conversionName -> getGlobalDefinitions().getMemberMethod(numericClass, conversionName)))
                .collect(Collectors.toList());
    }

    private Set<Symbols.Symbol> getNumericConversionSet() {
        return Collections.unmodifiableSet(JavaConverters.asJavaCollection(getGlobalDefinitions().ScalaNumericValueClasses())
                .stream()
                .map(this::getNumericConversionMethods)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()));
    }

    /**
     * Resolves Predef's conversion methods by building their names from the table below, for
     * example "int2Integer" (true, boxing) and "Integer2int" (false, unboxing).
     */
    private Map<Symbols.Symbol, Boolean> getPredefBoxMethodMap() {
        Map<String, String> primitiveAndBoxedClassNames = new HashMap<>();
        primitiveAndBoxedClassNames.put("byte", "Byte");
        primitiveAndBoxedClassNames.put("short", "Short");
        primitiveAndBoxedClassNames.put("char", "Character");
        primitiveAndBoxedClassNames.put("int", "Integer");
        primitiveAndBoxedClassNames.put("long", "Long");
        primitiveAndBoxedClassNames.put("float", "Float");
        primitiveAndBoxedClassNames.put("double", "Double");
        primitiveAndBoxedClassNames.put("boolean", "Boolean");

        Map<Symbols.Symbol, Boolean> map = new HashMap<>();

        // Add in symbols with the mapping "a2B";
        // 'a' is the primitive type, B is the boxed type name.
        // Example: "byte2Byte" maps to the method symbol for 'scala.Predef.byte2Byte'.
        primitiveAndBoxedClassNames.entrySet().stream()
            .map(entry -> entry.getKey() + "2" + entry.getValue())
            .map(global::newTermName)
            .map(boxMethodName -> getGlobalDefinitions()
                    .getMemberMethod(getGlobalDefinitions().PredefModule().moduleClass(), boxMethodName))
            .forEach(boxMethod -> map.put(boxMethod, true));

        // Add in symbols with the mapping "B2a";
        // 'a' is the primitive type, B is the boxed type name.
        // Example: "Byte2byte" maps to the method symbol for 'scala.Predef.Byte2byte'
        primitiveAndBoxedClassNames.entrySet().stream()
            .map(entry -> entry.getValue() + "2" + entry.getKey())
            .map(global::newTermName)
            .map(unboxMethodName -> getGlobalDefinitions()
                .getMemberMethod(getGlobalDefinitions().PredefModule().moduleClass(), unboxMethodName))
            .forEach(unboxMethod -> map.put(unboxMethod, false));

        return Collections.unmodifiableMap(map);
    }

    /**
     * These names are how primitive types appear in mangled method names, for example
     * "p.C.f(int)void".
     */
    private Map<Symbols.Symbol, String> getPrimitiveTypeNameMap() {
        Map<Symbols.Symbol, String> map = new HashMap<>();
        map.put(getGlobalDefinitions().UnitClass(), "void");
        map.put(getGlobalDefinitions().BooleanClass(), "boolean");
        map.put(getGlobalDefinitions().ByteClass(), "byte");
        map.put(getGlobalDefinitions().ShortClass(), "short");
        map.put(getGlobalDefinitions().CharClass(), "char");
        map.put(getGlobalDefinitions().IntClass(), "int");
        map.put(getGlobalDefinitions().LongClass(), "long");
        map.put(getGlobalDefinitions().FloatClass(), "float");
        map.put(getGlobalDefinitions().DoubleClass(), "double");
        return Collections.unmodifiableMap(map);
    }
}

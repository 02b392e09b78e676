/*
 * Tracks the translation state of one Scala method symbol while it is turned into an
 * fe_function_t. It maps Scala symbols to the parameters, local variables and labels created for
 * them, and keeps a stack of block scopes. Parameters take consecutive indices from one counter,
 * so the order of addThisParameter and addParameter calls decides each index. Local variables
 * attach to whatever scope is on top of the stack, so a scope must be pushed before locals are
 * added and popped when the block ends. Constructor initializers are gathered in a stream builder
 * and handed to the function once by setCtorInits.
 */
package com.drarinex.capture.scala;

import FrontierAPISwig.BaseClassInit;
import FrontierAPISwig.CtorInit;
import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.IN_ctor;
import FrontierAPISwig.IN_zero;
import FrontierAPISwig.LabelScope;
import FrontierAPISwig.MemberInit;
import FrontierAPISwig.MemberInitSyntacticForm;
import FrontierAPISwig.PeerCtorInit;
import FrontierAPISwig.PossiblyImplicit;
import FrontierAPISwig.S_label;
import FrontierAPISwig.TU_LANG;
import FrontierAPISwig.block_scope_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.field_t;
import FrontierAPISwig.local_or_param_t;
import FrontierAPISwig.local_variable_t;
import FrontierAPISwig.parameter_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.vector_annotation_t;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import scala.reflect.internal.Symbols;

public class MethodInfo {

  private fe_function_t method;

  /**
   * Keys are Scala symbols; findLocalVariableOrParameter falls back to this map only after
   * localVariables misses.
   */
  private Map<Symbols.Symbol, parameter_t> parameters = new HashMap<>();

  private Map<Symbols.Symbol, local_variable_t> localVariables = new HashMap<>();

  private Map<Symbols.Symbol, S_label> labels = new HashMap<>();

  /* Stack of block scopes; the innermost scope is on top. */
  private Deque<block_scope_t> blockScopes = new ArrayDeque<>();

  /**
   * Next parameter position, incremented for every parameter created, including 'this', so the
   * first one created gets 0.
   */
  private int paramIndex = 0;

  private final Symbols.Symbol symbol;

  /**
   * Held apart from parameters because 'this' has no Scala symbol key; at most one is allowed per
   * method.
   */
  private Optional<parameter_t> thisParameter = Optional.empty();
  /**
   * Collects member and constructor initializers in call order; a Stream.Builder can be built only
   * once, so setCtorInits can succeed a single time per method.
   */
  private Stream.Builder<CtorInit> ctorInitBuilder = Stream.builder();

  public MethodInfo(fe_function_t method, Symbols.Symbol symbol) {
    this.method = method;
    this.symbol = symbol;
  }

  /**
   * Add member initializations
   */
  public void addMemberInit(field_t field) {
    // Compiler-generated zero initialization of the field, placed at the method's declaration
    // location.
    MemberInit memberInit =
        MemberInit.create(
            method.getDeclLoc(),
            IN_zero.create(),
            field,
            MemberInitSyntacticForm.MISF_COMPILER_GENERATED);
    memberInit.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
    ctorInitBuilder.accept(memberInit);
  }

  public void addCtorInit(EmitSourceRegion loc, IN_ctor initCtor) {
    // In a primary constructor the delegated call is recorded as initialization of the base class
    // that owns the called constructor; in any other constructor it is a call to a peer
    // constructor.
    CtorInit ctorInit = isPrimaryConstructor() ?
              BaseClassInit.create(loc, initCtor, initCtor.getCtorVar().get_owner_class()) :
              PeerCtorInit.create(loc, initCtor);
    ctorInitBuilder.accept(ctorInit);
  }

  public void setCtorInits(){
    // Initializer lists are only valid on constructors, so any other function is rejected before
    // the builder is consumed.
    if (!method.is_ctor()) {
      throw new IllegalStateException(
          "Should not add CtorInits to non constructor " + method.get_name());
    }
    method.setInits(ctorInitBuilder.build().collect(Collectors.toList()));
  }


  private void pushScope(boolean isForConditionScope, boolean isCatchScope) {
    // The new scope's parent is the current top, which is null when the stack is empty because
    // ArrayDeque.peek returns null, making that scope the outermost one.
    block_scope_t newScope = block_scope_t.create(method, getCurrentScope(), isForConditionScope, isCatchScope);
    this.blockScopes.push(newScope);
  }

  public void pushScope(boolean isCatchScope) { pushScope(false, isCatchScope);
  }

  public void pushForConditionScope() {
    pushScope(true, false);
  }

  /**
   * Returns null rather than throwing when no scope is open.
   */
  public block_scope_t getCurrentScope() {
    return this.blockScopes.peek();
  }

  /**
   * ArrayDeque.pop throws NoSuchElementException on an empty stack, so every pop needs a matching
   * earlier push.
   */
  public void popScope() {
    this.blockScopes.pop();
  }

  public parameter_t addParameter(EmitSourceRegion loc, Symbols.Symbol symbol, String name, type_t type, int flags, vector_annotation_t annotations) {
    // A duplicate symbol is rejected rather than overwritten, which would leave the earlier
    // parameter unreachable by lookup.
    if (this.parameters.containsKey(symbol)) {
      throw new IllegalStateException(
          "Parameter " + name + " already exists in method " + method.get_name());
    }
    parameter_t param = createParameter(loc, name, type, flags, annotations);
    this.parameters.put(symbol, param);
    return param;
  }

  private parameter_t createParameter(EmitSourceRegion loc, String name, type_t type, int flags, vector_annotation_t annotations) {
    parameter_t parameter =
        parameter_t.create(loc, flags, name, type, method, this.paramIndex++, null);
    parameter.setAnnotations(annotations);
    return parameter;
  }

  public local_variable_t addLocalVariable(
      EmitSourceRegion loc, Symbols.Symbol symbol, String name, type_t type, int flags) {
    return addLocalVariable(loc, symbol, name, type, flags, null);
  }

  public local_variable_t addLocalVariable(
    EmitSourceRegion loc, Symbols.Symbol symbol, String name, type_t type, int flags, vector_annotation_t annotations) {
    if (this.localVariables.containsKey(symbol)) {
      throw new IllegalStateException(
          "Local variable " + name + " already exists in method " + method.get_name());
    }
    local_variable_t localVariable = createLocalVariable(loc, name, type, flags, annotations);
    this.localVariables.put(symbol, localVariable);
    return localVariable;
  }

  private local_variable_t createLocalVariable(
      EmitSourceRegion loc, String name, type_t type, int flags, vector_annotation_t annotations) {
    // Locals are owned by a block scope, so one must be pushed first.
    if (getCurrentScope() == null) {
      throw new IllegalStateException(
          "Trying to add local variable " + name + " to method " + method.get_name() + " without a scope");
    }
    local_variable_t localVariable =
        local_variable_t.create(
            loc, TU_LANG.TU_LANG_SCALA, flags, name, type, getCurrentScope(), 0, null);
    localVariable.setAnnotations(annotations);
    return localVariable;
  }

  /**
   * Wildcards are created in the current scope but never registered in localVariables, so they
   * cannot be looked up by symbol and repeated "_" names never clash.
   */
  public local_variable_t addWildcardVariable(EmitSourceRegion loc, type_t type, int flags) {
    String name = "_";
    return createLocalVariable(loc, name, type, flags, null);
  }

  public parameter_t addThisParameter(type_t type) {
    if (method.is_static_method()) {
      throw new IllegalStateException(
          "Adding 'this' parameter to static method " + method.get_name());
    }
    // The lambda throws if 'this' was already added, so a second call fails before any parameter
    // index is used.
    this.thisParameter.ifPresent(
        __ -> {
          throw new IllegalStateException(
              "Method " + method.get_name() + " already has the 'this' parameter");
        });
    parameter_t thisParameterVariable = createParameter(method.getDeclLoc(), "this", type, DeclFlags.DF_COMPILER_GENERATED, null);
    this.thisParameter = Optional.of(thisParameterVariable);
    return thisParameterVariable;
  }

  public void addLabel(EmitSourceRegion loc, Symbols.Symbol symbol, String name) {
    // Labels are not tied to the current scope; a later addLabel with the same symbol replaces the
    // earlier label.
    S_label label = S_label.createc(loc, null, name, LabelScope.LS_UNSCOPED);
    label.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
    this.labels.put(symbol, label);
  }

  public S_label findLabel(Symbols.Symbol symbol) {
    // Fails with a NullPointerException carrying a readable message when the symbol was never
    // added with addLabel.
    return Objects.requireNonNull(
        this.labels.get(symbol),
        "Unable to find label " + symbol.defString() + " in method " + method.get_name());
  }

  public parameter_t getThisParameter() {
    return thisParameter.orElseThrow(
        () -> new IllegalStateException("No this parameter in method " + method.get_name()));
  }

  public local_or_param_t findLocalVariableOrParameter(Symbols.Symbol symbol) {
    // A symbol present in both maps resolves to the local; one missing from both throws
    // NullPointerException.
    if (this.localVariables.containsKey(symbol)) {
      return this.localVariables.get(symbol);
    }
    return Objects.requireNonNull(
        this.parameters.get(symbol),
        "Unable to find variable " + symbol.defString() + " in method " + method.get_name());
  }

  public fe_function_t getDrarinexFunction() {
    return method;
  }

  public String getName() {
    return method.get_name();
  }

  public boolean isPrimaryConstructor() {
    return this.symbol.isPrimaryConstructor();
  }

  public boolean isSynthetic() {
    return this.symbol.isSynthetic();
  }

  public boolean isArtifact() {
    return this.symbol.isArtifact();
  }

  public boolean isImplicit() {
    return this.symbol.isImplicit();
  }

  public boolean hasFlag(int flag) {
    return method.hasFlag(flag);
  }
}

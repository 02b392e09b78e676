/*
 * Rebuilds a Scala `match`, already lowered by the compiler into a synthetic x<N> scrutinee
 * ValDef, a run of LabelDefs and a match-end label, as a Frontier switch wrapped in a
 * statement-expression. `translate` checks the lowered shape, rewrites scrutinee references to
 * carry the already translated scrutinee expression, and hands each LabelDef to its own
 * CaseTranslator. A CaseTranslator gathers the synthetic If tests, synthetic guards, user guard
 * and matchEnd argument from its label, never descending into the matchEnd call. `xlatePattern`
 * then tries pattern shapes in a fixed order and builds nested PatternAST nodes. Translators share
 * mutable per-case state (syntheticGuards, guardExpr, body), so the guard is combined only after
 * the pattern is built, and scopes are pushed and popped in nested pairs on the emitter's current
 * method.
 */
package com.drarinex.capture.scala

import scala.collection.mutable.ArrayBuffer
import scala.tools.nsc.Global

/**
 * Translates Scala's intermediate pattern matching representation into the Frontier AST.
 * <p>
 * There is a one-to-one correspondence between label defs and switch cases, which is
 * what makes most of this possible.
 */
class PatternMatchingTranslator(val global: Global, val emitter: AstEmitterAdapter) {
  import FrontierAPISwig._
  import global._
  // The members the maker's patched scalac added, on stock scalac (stubs/scalac).
  private[this] val patched = new PatchedScalac[global.type](global)
  import patched._

  /**
   * Scala sequences reach the Frontier create methods through this conversion; it is also called
   * explicitly, which gives the same result.
   */
  private[this] implicit def toJavaList[T](seq: Seq[T]): java.util.List[T] = scala.collection.JavaConverters.seqAsJavaListConverter(seq).asJava

  //===========================================
  //  Misc Pattern Matching Utils
  //===========================================
  private[this] def matchEndLabelDef(tree: Tree): Option[LabelDef] =  tree match {
    // Only the block's final expression is inspected. It may be the label itself, a Return
    // wrapping it, or a call through the label with type arguments. The candidate is kept only if
    // the emitter accepts it as a match-end label, so any other shape yields None.
    case Block(_, expr) =>
      val lastLabel = expr match {
        case Return(label: LabelDef) => Some(label)
        case Apply(TypeApply(Select(label: LabelDef, _), _), _) => Some(label)
        case label: LabelDef => Some(label)
        case _ => None
      }
      lastLabel.filter(emitter.isMatchEndLabelDef)
    case _ => None
  }

  private[this] def matchValDef(tree: Tree): Option[ValDef] = tree match {
    // The scrutinee is taken only from the block's first statement, and only when it is synthetic
    // and its decoded name is `x` followed by digits, such as x1 or x23. A user `val x1` fails the
    // synthetic test.
    case Block((valDef: ValDef) :: _, _) if valDef.symbol.isSynthetic && valDef.symbol.decodedName.matches("x[0-9]+") =>
       Some(valDef)
    case _ =>
      None
  }

  //===========================================
  // High-level structure and conventions
  //===========================================
  def translate(block: Block): Option[Expression] = {
    // Each `return None` leaves translate itself. No scope has been pushed yet at that point, so
    // bailing out needs no cleanup.
    val matchEndLabel = matchEndLabelDef(block).getOrElse(return None)
    val scrutVar = matchValDef(block).getOrElse(return None)

    // This scope encloses the whole switch. Every per-case scope is pushed and popped inside it,
    // and it is popped just before the result is built.
    emitter.currentMethod.pushScope(isCatchScope = false)
    val bodyStmts = new ArrayBuffer[Statement]
    val switchBody = new ArrayBuffer[Statement]

    // Only LabelDef statements are kept, in their order in the block. The scrutinee ValDef and any
    // other statements are left out.
    val labels = block.stats.collect { case labelDef: LabelDef => labelDef }
    labels match {
      // If there aren't any case statements, then it's just a scrutinee with a match error
      // val x1 = expr
      // matchEnd(x1)
      case Seq(LabelDef(_, _, Apply(fun, args))) if fun.symbol == matchEndLabel.symbol =>
        // With one label whose body immediately jumps to matchEnd, no switch is built. The output
        // is the scrutinee declaration followed by a result of the matchEnd argument.
        bodyStmts += emitter.xlateStatement(scrutVar)
        bodyStmts += S_result.create(emitter.xlateLocation(args.head.pos), emitter.xlateExpression(args.head))
      case _ =>
        // The scrutinee is translated only once. That single Expression becomes the switch
        // condition and is also attached to every rewritten reference below.
        val drarinexScrutineeExpr = emitter.xlateExpression(scrutVar.rhs)

        // Given
        //
        // x1 = scrutinee
        // if x1 matches case1
        // if x1 matches case2...
        //
        // we rewrite all occurrences of x1 to be <expr of scrutinee>.
        val scrutVarRef = Ident(scrutVar.name).setSymbol(scrutVar.symbol).setType(scrutVar.rhs.tpe).updateAttachment(
          DrarinexDuplicateExpressionAttachment(drarinexScrutineeExpr)
        )
        // Every Ident of the scrutinee symbol inside the labels is replaced by scrutVarRef. Case
        // code then refers to the scrutinee expression instead of to the synthetic x<N> variable.
        val substituter = gen.mkTreeSubstituter(List(scrutVar.symbol), List(scrutVarRef))
        // The cast assumes each label still transforms to a LabelDef; substituting Idents leaves
        // the enclosing LabelDef node in place.
        val transformedLabels = labels.map(substituter.transform).map(_.asInstanceOf[LabelDef])
        // For everything except the last label def, we have a 1-1 between them and switch cases.
        // Save the last label def for later, so that if there is no user-specified default case, we can generate
        // one for our switch.
        switchBody ++= transformedLabels.dropRight(1).flatMap(xlateLabelDef(scrutVar, matchEndLabel))

        // Only an unguarded S_caseFromPatternAST whose pattern is a bare wildcard counts. A
        // guarded `case _ if c` can fail, and a used binding `case y =>` becomes a NamedPattern,
        // so in both cases the synthetic default is still translated.
        def statementsContainWildcardCase(statements: Seq[Statement]): Boolean = {
          statements.exists {
            case stmt: S_caseFromPatternAST if stmt.getPattern().kind() == PatternAST.Kind.WILDCARDPATTERN =>
              stmt.getGuardExpr() == null
            case _ => false
          }
        }

        // If the last case is the synthetic default _ case, and the user defined an actual default _ case,
        // skip it, as we already have one.  Otherwise, translate it.
        transformedLabels.last match {
            // If the last case is a synthetic wildcard statement
          case l if l.hasAttachment[DrarinexSyntheticDefaultLabelAttachment.type] &&
            // and the rest of the cases contained the wildcard case
            statementsContainWildcardCase(switchBody) =>
            // then we can discard it.
          case l => switchBody ++= xlateLabelDef(scrutVar, matchEndLabel)(l)
        }

        // The current scope here is the match-level scope, because each CaseTranslator has already
        // popped its own scope.
        val compound = S_compound.create(emitter.xlateLocation(block.pos), toJavaList(switchBody), emitter.currentMethod.getCurrentScope)
        val condition = CN_expr.create(drarinexScrutineeExpr)
        // The switch borrows its location from the compound, which spans the whole match block.
        val switch = S_switch.create(compound.getLoc, condition, compound)
        bodyStmts += switch
    }

    val loc = emitter.xlateLocation(block.pos)
    // The outer compound holds the scrutinee declaration and result in the no-case shape, and the
    // single switch otherwise.
    val body = S_compound.create(loc, toJavaList(bodyStmts), emitter.currentMethod.getCurrentScope)

    // This pop pairs with the push at the start and must come before returning, or later
    // translation would land in this scope.
    emitter.currentMethod.popScope()
    // The statement-expression takes the type of the whole lowered block, which is the type of the
    // `match`.
    Some(E_statement.create(loc, emitter.xlateType(block.tpe), body))
  }

  // Use case translator
  private[this] def xlateLabelDef(scrutVar: ValDef, matchEndLabel: LabelDef)(labelDef: LabelDef): Seq[Statement] =
    // A fresh CaseTranslator is built per label because its fields are computed from that label
    // when it is constructed. The curried form lets `flatMap` take it once scrutVar and
    // matchEndLabel are fixed.
    new CaseTranslator(labelDef, scrutVar, matchEndLabel).translate

  /**
   * A class that translates a single LabelDef and contains all the logic for translating guards and different
   * kinds of patterns and cataloging variables for use by the case statements.
   */
  class CaseTranslator(val labelDef: LabelDef, val scrutVar: ValDef, val matchEndLabel: LabelDef) {

    //===========================================
    // Overall Translation
    //===========================================

    // High-level method that does the overall bookkeeping and translates this case
    def translate: Seq[Statement] = {
      // We need to push another scope because we may be declaring variables during pattern matching (in NamedPattern)
      // that are used in the body.
      emitter.currentMethod.pushScope(isCatchScope = false)
      // The pattern is translated first because translators may append to syntheticGuards, replace
      // guardExpr or add statements to body. The guard built below must see those changes.
      val pattern = xlatePattern(scrutVar)
      // `guards` is the same buffer as syntheticGuards, not a copy, so the prepend below changes
      // the field.
      val guards = syntheticGuards
      // The user guard goes first. For user guard g and synthetic tests s1 and s2, reduceLeft
      // yields `(g && s1) && s2`, each `&&` typed Boolean.
      guardExpr.foreach(g => guards.prepend(g))
      val reducedGuard = if (guards.nonEmpty) Some(guards.reduceLeft {
        (a, b) => gen.mkAnd(a, b).setType(definitions.BooleanClass.tpe)
      }) else None
      // With no guards at all, the case gets a null guard expression.
      val xlatedGuard = reducedGuard.map(emitter.xlateExpression).orNull
      val caseStmt = getCaseStatement(pattern, xlatedGuard)

      // The body is translated after the pattern, so the variables that patterns declared in this
      // case's scope already exist when the body refers to them.
      val expr = emitter.xlateExpression(bodyExpression)
      // The result compound is appended after any statements that translators already put in body,
      // such as the declaration of an unboxed value.
      body += S_compound.create(expr.getLoc(), toJavaList(Seq(S_result.create(expr.getLoc(), expr))), emitter.currentMethod.getCurrentScope)

      // Implicit break, so that the case does not fall through to the next one
      val breakExpr = S_break.create(EmitSourceLoc.getUnknownRegion)
      breakExpr.setIsImplicit(PossiblyImplicit.PI_IMPLICIT)
      body += breakExpr
      // This pop pairs with the push at the top of translate. The case statement goes first,
      // followed by its body statements and the implicit break.
      emitter.currentMethod.popScope()
      caseStmt +: body
    }

    //===========================================
    //  Analysis of Scala Pattern Matching Structure
    //===========================================
    val ifTrees = collectFromCurrentLabel {
      // Only If trees marked synthetic are kept, in pre-order. Ifs inside the matchEnd call, which
      // is the case body, are never seen.
      case i:If if i.hasAttachment[DrarinexSyntheticAttachment.type] => i
    }
    /**
     * This takes the first argument of the first matchEnd call found in the label. `.head` throws
     * if the label never jumps to matchEnd.
     */
    val bodyExpression: Tree = labelDef.collect {
      case Apply(fun, args) if fun.symbol == matchEndLabel.symbol =>
        args.head
    }.head

    /**
     * Synthetic outer tests and isArray tests that will be and-ed together with the optional user-written guard.
     * The xlate* methods may append further guards to this list.
     */
    val syntheticGuards = collectFromCurrentLabel {
      // Outer-instance tests and isArray tests are kept wherever they appear before the body. They
      // join the user guard in translate.
      case t if t.hasAttachment[DrarinexOuterTestAttachment.type] ||
        t.hasAttachment[DrarinexIsArrayTestAttachment.type] => t
    }
    /**
     * This buffer holds the statements that follow the case statement. Translators may add to it
     * before translate appends the result and the break.
     */
    val body = new ArrayBuffer[Statement]

    /**
     * Only the first ValDef marked as a guard is used, through its right-hand side. It is a var
     * because typed-pattern unboxing rewrites it.
     */
    var guardExpr: Option[Tree] = collectFirstFromCurrentLabel {
      case v: ValDef if v.hasAttachment[DrarinexGuardAttachment.type] =>
        v.rhs
    }

    //===========================================
    //  Scala Pattern Matching Utils
    //===========================================

    def collectFirstIgnoreBody[T](tree: Tree, pf: PartialFunction[Tree, T]): Option[T] = {
      var result: Option[T] = None
      // The traversal is pre-order, so a matching parent wins over its children. Once a result
      // exists, nothing further is visited.
      val traverser = new Traverser() {
        override def traverse(t: Tree): Unit = {
          t match {
            // The call to matchEnd and its arguments, which hold the case body, are skipped
            // entirely.
            case Apply(fun, _) if fun.symbol == matchEndLabel.symbol => // do nothing, don't dive into body
            case x =>
              if (result.isEmpty) {
                if (pf.isDefinedAt(t)) {
                  result = Some(pf(t))
                }
                super.traverse(t)
              }
          }
        }
      }
      traverser.traverse(tree)
      result
    }
    def collectFirstFromCurrentLabel[T](pf: PartialFunction[Tree, T]): Option[T] = {
      collectFirstIgnoreBody(labelDef, pf)
    }
    /**
     * This is the same body-skipping traversal as collectFirstIgnoreBody, but it gathers every
     * match instead of stopping at the first.
     */
    def collectFromCurrentLabel[T](pf: PartialFunction[Tree, T]): ArrayBuffer[T] = {
      val results = new ArrayBuffer[T]()
      val traverser = new Traverser() {
        override def traverse(tree: Tree) {
          tree match {
            case Apply(fun, args) if fun.symbol == matchEndLabel.symbol => // do nothing, don't dive into body
            case x =>
              if (pf.isDefinedAt(x)) {
                results += pf(x)
              }
              super.traverse(tree)
          }
        }
      }
      traverser.traverse(labelDef)
      results
    }

    private[this] def getCaseStatement(pattern: PatternAST, guard: Expression): Statement = {
      // An expression pattern such as `case 1 =>` becomes a plain S_case on its expression. Every
      // other pattern kind becomes S_caseFromPatternAST. In both cases the guard may be null.
      if (pattern.kind() == PatternAST.Kind.EXPRPATTERN) {
        val caseStmt = S_case.create(pattern.getLoc, pattern.asInstanceOf[ExprPattern].getExpr)
        caseStmt.setGuardExpr(guard)
        caseStmt
      } else {
        val caseFromPat = S_caseFromPatternAST.create(pattern.getLoc, pattern)
        caseFromPat.setGuardExpr(guard)
        caseFromPat
      }
    }

    private[this] def findIfWithScrutVar(scrutVar: ValDef): Option[If] = {
      // Searches the tree, skipping the user-written guard
      def findIgnoringGuard(tree: Tree)(f: Tree => Boolean): Option[Tree] = {
        var result: Option[Tree] = None
        val traverser = new Traverser() {
          override def traverse(t: Tree) {
            // A subtree identical to the user guard is skipped together with its children. A
            // scrutinee mention that appears only in the guard therefore does not select an If.
            if (!guardExpr.exists(_ == t) && result.isEmpty) {
              if (f(t)) {
                result = Some(t)
              }
              super.traverse(t)
            }
          }
        }
        traverser.traverse(tree)
        result
      }

      // The result is the first synthetic If, in pre-order, whose condition mentions the symbol
      // outside the guard.
      ifTrees.find{ i =>
        findIgnoringGuard(i.cond)(treeReferencesSymbol(scrutVar.symbol)).isDefined
      }
    }

    //===========================================
    // Literal pattern
    //===========================================
    private[this] def xlateExpressionPattern(scrutVar: ValDef): Option[PatternAST] = {
      findIfWithScrutVar(scrutVar).flatMap {
        _.collectFirst {
          // Two lowered literal tests are recognised here. `value == x` is used for literals, and
          // `x eq value` for stable identifiers. Either way the other operand becomes the pattern
          // expression.
          case Apply(Select(value, nme.EQ), (i: Ident) :: _) if i.symbol == scrutVar.symbol =>
            value
          case Apply(Select(i: Ident, nme.eq), value :: _) if i.symbol == scrutVar.symbol =>
            value
        }
      }.map { value =>
        // For an alias such as `a @ 1`, the ExprPattern is wrapped in a NamedPattern that declares
        // `a`.
        val scrutAlias = getScrutAlias(scrutVar).map(xlateScrutVar)
        val exprPattern = ExprPattern.create(emitter.xlateLocation(value.pos), emitter.xlateExpression(value))
        scrutAlias.map(getNamedPattern(exprPattern)).getOrElse(exprPattern)
      }
    }

    //===========================================
    // Typed pattern
    //===========================================

    def getTypeAndSubScrut(scrutVar: ValDef, ifTree: If): Option[(Type, Option[ValDef])] = {
      def isScrutRef(scrutVar: ValDef)(tree: Tree) = tree match {
        case i: Ident => i.symbol == scrutVar.symbol
        case _ => false
      }
      def isScrutRefInside(scrutVar: ValDef)(tree: Tree) = tree match {
        case Apply(Select(_, nme.unbox), (i: Ident) :: _) => i.symbol == scrutVar.symbol
        case Select(i: Ident, nme.asInstanceOf_Ob) => i.symbol == scrutVar.symbol
        case Typed(i: Ident, _) => i.symbol == scrutVar.symbol
        case _ => false
      }

      // Three condition shapes give the tested type. An isInstanceOf type test gives its type
      // argument, `x ne null` gives the scrutinee's declared type, and `$isArray(x, 1)` gives
      // Object.
      ifTree.cond.collectFirst {
        // x.isInstanceOf[X] - synthetic type test
        case Apply(TypeApply(Select(scrut, _), tpt :: _), _) if scrut.symbol == scrutVar.symbol =>
          tpt.tpe

        // x ne null
        case Apply(Select(i: Ident, nme.ne), Literal(Constant(null)) :: _) if i.symbol == scrutVar.symbol =>
          scrutVar.tpt.tpe

        // x.$isArray(1)
        case Apply(fun, Ident(_) :: Literal(Constant(1)) :: _) if fun.symbol.name == nme.isArray =>
          definitions.ObjectTpe
      }.map { tpe =>
        // x1 = x.asInstanceOf[X]
        (tpe, collectFirstIgnoreBody(ifTree.thenp, {
          // The sub-scrutinee is the first ValDef before the body whose right-hand side is the
          // scrutinee itself, or contains an unbox call, an `asInstanceOf` or a Typed node on it.
          case v: ValDef if isScrutRef(scrutVar)(v.rhs) || v.rhs.exists(isScrutRefInside(scrutVar)(_)) => v
        }))
      }
    }

    private[this] def xlateTypedPattern(scrutVar: ValDef): Option[PatternAST] = {
      findIfWithScrutVar(scrutVar).flatMap { ifTree =>
        getTypeAndSubScrut(scrutVar, ifTree).map { case (typeCastType, subScrut) =>
          // `return` inside these closures leaves xlateTypedPattern directly. The order of
          // preference is a value-constructor pattern, then a constructor pattern, then an
          // extractor, and finally a plain IsPattern.
          subScrut.flatMap(xlateValueConstructorPattern(_, typeCastType.typeSymbol)).foreach(result => return Some(result))

          // A constructor pattern on the sub-scrutinee is wrapped in a binding of the outer
          // scrutinee. Only when that fails is the scrutinee itself tried as the constructor
          // subject.
          subScrut.flatMap(xlateConstructorPattern(_, ifTree).map(xlateScrutAndWrapInNamedPattern(scrutVar))).orElse(xlateConstructorPattern(scrutVar, ifTree)).foreach(result => return Some(result))

          // A primitive such as Int is tested as its boxed class. The variable for `case i: Int`
          // therefore has the boxed type, and the unboxed value is recovered separately.
          val translateUnboxing = typeCastType.typeSymbol.isPrimitiveValueClass
          val patternType = getBoxedType(typeCastType)
          val typedPattern = subScrut.map { valDef =>
            xlatePatternWithPossibleScrutAlias(xlateExtractorPattern, valDef).foreach(extractorPattern => return Some(extractorPattern))

            val varSym =
              if (translateUnboxing) {
                // Fresh symbol for the unboxed value
                val newSym = labelDef.symbol.newValue(TermName("_" + valDef.name), valDef.pos, valDef.symbol.flags)
                valDef.rhs.substituteSymbols(List(scrutVar.symbol), List(newSym))
                val unboxingCall = Apply(currentRun.runDefinitions.unboxMethod(valDef.tpt.tpe.typeSymbol), Ident(newSym).setType(patternType)).setType(valDef.tpt.tpe)
                val substituter = gen.mkTreeSubstituter(List(valDef.symbol), List(unboxingCall))
                // Only the user guard is rewritten, so that it reads `unbox(_n)` wherever it used
                // the unboxed variable. The body keeps its original references.
                guardExpr = guardExpr.map(substituter.transform)
                newSym
              } else {
                valDef.symbol
              }
            val variable = emitter.currentMethod.addLocalVariable(
              emitter.xlateLocation(valDef.pos),
              varSym,
              varSym.encodedName, emitter.xlateType(patternType), emitter.xlateDeclFlags(valDef.symbol)
            )
            // The body's references to the unboxed variable were not rewritten, so they need the
            // original ValDef declared as a body statement.
            if (translateUnboxing) {
              // The original ValDef is still emitted as a statement of the case body
              body += emitter.xlateStatement(valDef)
            }

            // The bound form is an IsPattern whose sub-pattern is a NamedPattern with no inner
            // pattern; it only declares the variable.
            IsPattern.create(variable.getLoc(), emitter.xlateType(patternType),
              getNamedPattern(null)(variable))
          }.getOrElse {
            // Without a sub-scrutinee, as in `case _: String =>`, the type test declares nothing.
            IsPattern.create(emitter.xlateLocation(ifTree.cond.pos), emitter.xlateType(patternType), null)
          }
          xlateScrutAndWrapInNamedPattern(scrutVar)(typedPattern)
        }
      }
    }

    //===========================================
    // Value class pattern: the condition constructs the value class around the scrutinee
    //===========================================

    private[this] def xlateValueClassConformingTypePattern(scrutVar: ValDef): Option[PatternAST] = {
      findIfWithScrutVar(scrutVar).flatMap { ifTree =>
        ifTree.cond.collectFirst {
          // This shape applies when the condition constructs a class instance around the
          // scrutinee, as in `new C(x)`.
          case Apply(Select(New(_), _), (i: Ident) :: _) if i.symbol == scrutVar.symbol =>
            // The construction test carries meaning of its own, so it joins the case guard.
            // Appending here works only because translate combines the guards after xlatePattern.
            syntheticGuards.append(ifTree.cond) // this guard must be included in the case statement
            ifTree.thenp match {
              // If the then-branch starts with a ValDef, that value is matched recursively. Any
              // other then-branch gives a wildcard.
              case Block((scrutAlias: ValDef) :: _, _) => xlatePattern(scrutAlias)
              case _ => WildcardPattern.create(EmitSourceLoc.getUnknownRegion)
            }
        }.map(xlateScrutAndWrapInNamedPattern(scrutVar))
      }
    }

    //===========================================
    // Tagged Union Tuple Pattern for Value Constructors (as opposed to Data Constructors)
    //===========================================
    private[this] def xlateValueConstructorPattern(scrutVar: ValDef, classSymbol: Symbol): Option[TaggedUnionPattern] = {
      // This is true when the sub-scrutinee's own tree, typically its right-hand side, contains an
      // If anywhere.
      val scrutVarInitializedFromIf = scrutVar.exists{
        case i:If => true
        case _ => false
      }
      if (classSymbol.isCaseClass && scrutVarInitializedFromIf) {
        // `.get` throws when the case class companion declares no `unapply`.
        val unapplyMethod = classSymbol.companionModule.info.decls.find(_.name == nme.unapply).get
        Some(TaggedUnionPattern.create(EmitSourceLoc.getUnknownRegion,
          emitter.xlateMethodSymbol(unapplyMethod),
          TuplePattern.create(EmitSourceLoc.getUnknownRegion, toJavaList(Seq(xlatePattern(scrutVar))))))
      } else {
        None
      }
    }

    //===========================================
    // Named pattern
    //===========================================
    private[this] def xlateScrutVar(scrutVar: ValDef): local_variable_t = {
      // Each call declares a new local in the current scope and records a declaration
      // cross-reference for it. Repeated calls for the same ValDef would therefore declare it
      // repeatedly.
      val localVar = emitter.currentMethod.addLocalVariable(emitter.xlateLocation(scrutVar.pos), scrutVar.symbol,
        scrutVar.symbol.encodedName, emitter.xlateType(scrutVar.tpt.tpe), emitter.xlateDeclFlags(scrutVar.symbol))
      emitter.addLocalDeclareXref(localVar, scrutVar)
      localVar
    }

    private[this] def getNamedPattern(subPattern: PatternAST)(localVar: local_variable_t): NamedPattern =
      NamedPattern.create(localVar.getLoc(), localVar, subPattern)

    // a.k.a. alias pattern, a @ p
    private[this] def xlateScrutAndWrapInNamedPattern(scrutVar: ValDef)(subPattern: PatternAST): PatternAST =
      // A binding is added only when the variable is used and is not the top-level scrutinee.
      // Otherwise subPattern is returned unchanged, even when it is null.
      Some(scrutVar).filter(scrutVarUsedInBodyOrGuard).map(xlateScrutVar).map(getNamedPattern(subPattern)).getOrElse(subPattern)

    /**
     * For example, Int maps to its boxed class. Non-primitive types are returned as they are.
     */
    private[this] def getBoxedType(tpe: Type) = if (tpe.typeSymbol.isPrimitiveValueClass) definitions.boxedClass(tpe.typeSymbol).tpe else tpe

    //===========================================
    // Tuple patterns
    //===========================================
    private[this] def xlateTuplePatternBlock(scrutVar: ValDef, block: Block, size: Int): Seq[PatternAST] = {
      // For each index i from 1 to size, the pattern comes from the first direct statement whose
      // right-hand side calls `_i`. With size 3 and only `_1` and `_3` extracted, the result is
      // [p1, _, p3].
      val tupleVars = 1.to(size).map { i =>
        val productAccessorName = nme.productAccessorName(i)
        block.stats.collectFirst {
          case v: ValDef if v.rhs.exists {
            case Apply(Select(_, `productAccessorName`), _) => true
            case _ => false
          } =>
            v
        }
      }
      tupleVars.map(_.map(xlatePattern(_)).getOrElse(WildcardPattern.create(EmitSourceLoc.getUnknownRegion)))
    }

    //===========================================
    //  Literal untyped pattern - named pattern
    //===========================================
    // a @ 1, a @ List(3,2,1)
    private[this] def getScrutAlias(scrutVar: ValDef): Option[ValDef] = getScrutAlias(new ScrutVar(scrutVar))

    private[this] def getScrutAlias(scrutTree: ScrutTree): Option[ValDef] = {
      def isScrutAlias(rhs: Tree, scrutTree: ScrutTree): Boolean = rhs match {
        // The alias must be exactly the scrutinee, or a Typed `asInstanceOf` cast of it. A guard
        // ValDef with the same shape is excluded so that the guard is not bound as an alias.
        case scrutTree(_) => true
        case Typed(Apply(TypeApply(Select(scrutTree(_), nme.asInstanceOf_Ob), _ :: _), Nil), _) => true
        case _ => false
      }
      collectFirstFromCurrentLabel {
        case v@ValDef(_, _, _, rhs) if isScrutAlias(rhs, scrutTree) && !v.hasAttachment[DrarinexGuardAttachment.type] => v
      }
    }

    private[this] def xlatePatternWithPossibleScrutAlias(patternTranslator: (ValDef) => Option[PatternAST], scrutVar: ValDef): Option[PatternAST] =
      // If an alias exists, the translator sees the alias instead of the scrutinee, and its result
      // is used even when it is None.
      getScrutAlias(scrutVar).map(patternTranslator(_)).getOrElse(patternTranslator(scrutVar))

    private[this] def xlateWildcardPattern(scrutVar: ValDef): Option[PatternAST] = {
      // Default case with unused scrutinee
      findIfWithScrutVar(scrutVar) match {
        // This only applies when no synthetic If tests the scrutinee. An alias is matched
        // recursively. Otherwise a used variable becomes a NamedPattern with no sub-pattern, and
        // an unused one becomes `_`.
        case None =>
          val scrutAlias = getScrutAlias(scrutVar)
          val namedPattern = scrutAlias.map(d => xlatePattern(d)).orElse {
            Some(scrutVar).filter(scrutVarUsedInBodyOrGuard).map(xlateScrutVar).map(getNamedPattern(null))
          }
          Some(namedPattern.getOrElse(WildcardPattern.create(EmitSourceLoc.getUnknownRegion)))
        // Some If tests the scrutinee, so this is not a wildcard, and xlatePattern will throw if
        // every other translator has also declined.
        case _ => None
      }
    }

    private[this] def treeReferencesSymbol(symbol: Symbol)(tree: Tree) = tree.exists {
      case i: Ident => i.symbol == symbol
      case _ => false
    }
    private[this] def scrutVarUsedInBodyOrGuard(scrutVar: ValDef): Boolean = {
      // Usage is checked in three places: the body expression, the user guard and the synthetic
      // guards. A reference in any one of them is enough.
      val scrutVarInBody = treeReferencesSymbol(scrutVar.symbol)(bodyExpression)

      val scrutVarInUserGuard = guardExpr.exists(treeReferencesSymbol(scrutVar.symbol))

      val scrutVarInSyntheticGuards = syntheticGuards.exists(treeReferencesSymbol(scrutVar.symbol))

      // The top-level scrutinee of the match is never bound by name
      (scrutVarInBody || scrutVarInUserGuard || scrutVarInSyntheticGuards) && scrutVar != this.scrutVar
    }

    //===========================================
    // Alternative patterns
    //===========================================

    private[this] def xlateAlternativePattern(scrutVar: ValDef): Option[PatternAST] = {
      findIfWithScrutVar(scrutVar).flatMap { ifTree =>
        ifTree.cond.collectFirst {
          // An alternative `p1 | p2` appears as a nested Block inside the condition. That Block
          // has its own match-end label and mentions the scrutinee.
          case block: Block if treeReferencesSymbol(scrutVar.symbol)(block) =>
            matchEndLabelDef(block).flatMap { matchEndLabel =>
              // The nested block qualifies only if every statement is a LabelDef. All but the last
              // statement are then translated as alternatives, each by its own CaseTranslator,
              // against the inner match-end label.
              if (block.stats.forall(_.isInstanceOf[LabelDef])) {
                val patterns = block.stats.dropRight(1).map { t =>
                  new CaseTranslator(t.asInstanceOf[LabelDef], scrutVar, matchEndLabel)
                }.map(_.xlatePattern(scrutVar))
                Some(AlternativePattern.create(emitter.xlateLocation(ifTree.cond.pos), toJavaList(patterns)))
              } else {
                None
              }
            }
        }.flatten
      }.map(xlateScrutAndWrapInNamedPattern(scrutVar))
    }

    //===========================================
    // Constructor patterns
    //===========================================

    private[this] def xlateConstructorPattern(scrutVar: ValDef, ifTree: If): Option[PatternAST] = {
      ifTree.thenp match {
        // If the then-branch block starts with this very ValDef, matching continues from the
        // block's final expression. Any other Block hands the If on, so its condition can serve as
        // a varargs length test.
        case Block(`scrutVar` :: _, expr) =>
          xlateConstructorPatternBlock(scrutVar, expr)
        case block: Block =>
          // Otherwise the whole If is handed over, so that its condition is kept
          xlateConstructorPatternBlock(scrutVar, ifTree)
        case _ => None
      }
    }.map(xlateScrutAndWrapInNamedPattern(scrutVar))

    private[this] def xlateConstructorPatternBlock(scrutVar: ValDef, expr: Tree): Option[PatternAST] = {
      // This shape requires a case-class-typed scrutinee and a Block, or an If whose then-branch
      // is a Block, that carries the sub-pattern attachment. An If condition is kept as the length
      // test.
      Some(scrutVar).filter(v => v.tpt.tpe.typeSymbol.isCaseClass).flatMap { _ =>
        expr match {
          case b: Block => Some((b, None))
          case If(cond, b: Block, _) => Some((b, Option(cond)))
          case _ => None
        }
      }.filter {
        _._1.hasAttachment[DrarinexSubPatternBlockAttachment.type]
      }.map {
        case (block, varargsCondition) =>
          val caseClassSymbol = scrutVar.tpt.tpe.typeSymbol
          // The accessors come in case-field order, which gives the order of the tuple elements
          // below.
          val caseClassGetters = caseClassSymbol.caseFieldAccessors
          // Varargs-ness of the primary constructor is looked up as it was before uncurry
          val caseClassIsVarArgs = enteringUncurry(caseClassSymbol.primaryConstructor.asMethod.isVarargs)

          // Sub-patterns are found through the case class getters rather than through tuple indices.
          val patterns = caseClassGetters.flatMap {
            getter => {
              // For a varargs case class, the last field is matched as a sequence, as in `C(a, xs
              // @ _*)`. flatMap splices those element patterns into the same tuple.
              if (caseClassIsVarArgs && getter == caseClassGetters.last) {
                // Matches a call of the varargs getter on the scrutinee
                object LastCaseGetter extends ScrutTree {
                  val scrutTree = new ScrutVar(scrutVar)
                  def unapply(tree: Tree): Option[Tree] = tree match {
                    case t @ Apply(sel @ Select(scrutTree(_), _), _) if sel.symbol == getter => Some(t)
                    case _ => None
                  }
                }
                xlateSequenceExtractorBlock(LastCaseGetter, block, varargsCondition)
              } else {
                // Any other field is taken from the first ValDef initialised by a call to its
                // getter. A field that is not extracted becomes `_`.
                collectFirstValDefInitializedBy(block, {
                  case Apply(fun, _) if fun.symbol == getter =>
                }).map(xlatePattern).orElse(Option(WildcardPattern.create(EmitSourceLoc.getUnknownRegion)))
              }
            }
          }
          val subPattern = wrapPatternsInTuple(patterns, block.pos)
          // A tuple class gives the bare TuplePattern, with no tagged union around it.
          if (definitions.isTupleSymbol(caseClassSymbol)) {
            subPattern
          } else {
            // Varargs classes are looked up by `unapplySeq` and others by `unapply`. An
            // AssertionError while reading the companion gives None, and the primary constructor
            // is used instead.
            val unapplyMethod = try {
              val companionDecls = caseClassSymbol.companionModule.info.decls
              if (caseClassIsVarArgs) companionDecls.find(_.name == nme.unapplySeq) else companionDecls.find(_.name == nme.unapply)
            } catch {
              case ae: AssertionError => None
            }
            val ctor = caseClassSymbol.primaryConstructor
            val dataConstructor = unapplyMethod.getOrElse(ctor)

            TaggedUnionPattern.create(emitter.xlateLocation(block.pos), emitter.xlateMethodSymbol(dataConstructor), subPattern)
          }
      }
    }

    def xlateQualifierTermSymbol(qualifier: Symbol): Option[symbol_t] = {
      qualifier match {
        // A null symbol, NoSymbol and method symbols give None. Callers then fall back to the
        // extractor method's own symbol.
        case x if x == null => None
        case NoSymbol => None
        // Methods are not translated as qualifiers
        case q if q.isMethod => None
        case s => Some(emitter.xlateTermSymbol(s))
      }
    }

    // Looks for an assignment like
    // x2 = Extractor.unapply(x1)
    def findExtractorScrut(scrutVar: ValDef) = {
      // Every ValDef outside the body is scanned. The first one whose right-hand side calls
      // `unapply` or `unapplySeq` with this scrutinee as first argument gives the result value,
      // the method symbol and the qualifier tree.
      collectFromCurrentLabel {
        case newScrut: ValDef => newScrut
      }.flatMap { newScrut =>
        newScrut.rhs.collectFirst {
          case Apply(sel@Select(_, nme.unapply | nme.unapplySeq), variable :: _) if variable.symbol == scrutVar.symbol => sel
        }.map(fun => (newScrut, fun.symbol, fun.qualifier))
      }.headOption
    }

    //===========================================
    // Option extractor patterns, including Some(p) and None
    //===========================================
    def xlateOptionExtractorPattern(scrutVar: ValDef): Option[PatternAST] = {
      // Extractor results are recognised by their isEmpty test, including value class extension methods
      def namesEqual(name: Name, other: Name) = {
        // This accepts `isEmpty` itself, and names that start with `isEmpty$extension`, which is
        // how the value class form of the test appears.
        name == other || name.decodedName.startsWith(other.decodedName + "$extension")
      }

      findExtractorScrut(scrutVar).flatMap { case (newScrut, extractorMethod, qualifier) =>
        // The extractor's If must test the result's emptiness, either as `r.isEmpty` or as
        // `isEmpty$extension(r)`, and its then-branch must be a Block.
        findIfWithScrutVar(newScrut).filter { i =>
          i.thenp.isInstanceOf[Block] &&
            i.cond.exists {
              case Select(id: Ident, name) if id.symbol == newScrut.symbol && namesEqual(name, nme.isEmpty) => true
              case Apply(Select(_, name), (id: Ident) :: _) if id.symbol == newScrut.symbol && namesEqual(name, nme.isEmpty) => true
              case _ => false
            }
        }.flatMap { i =>
          i.thenp match {
            // The first ValDef of the then-branch holds the extracted value and becomes the
            // sub-scrutinee.
            case Block((subScrut: ValDef) :: _, expr) =>
              val productGetter = "_([0-9]+)".r

              // This gathers N for every member named _N across the sub-scrutinee type's base
              // classes, in ascending order.
              val productGetters = subScrut.tpt.symbol.baseClasses.
                map(_.info.decls).flatten.toList.
                map(_.decodedName).flatMap {
                // The regex must match the whole decoded name, so `_12` gives 12 while `_1x` gives
                // nothing.
                case productGetter(i) => Some(i.toInt)
                case _ => None
              }.sorted
              // This counts the leading run of entries equal to 1, 2, 3, …; [1, 2, 4] gives 2 and
              // [2, 3] gives 0.
              val namedExtractorSize: Int = productGetters.zipWithIndex.takeWhile{case (value, index) => value == index + 1}.size

              // Check if there's any instance of extractedVar._1, which looks different from accessing a named field
              val exprContainsTupleDeconstruction = collectFirstIgnoreBody(expr, {
                case Select(qual, TermName(productGetter(_))) if qual.symbol == subScrut.symbol =>
              }).isDefined

              val patternLoc = emitter.xlateLocation(newScrut.rhs.pos)

              // A non-tuple result with at least `_1` and `_2`, whose `_N` members are accessed
              // directly, becomes a tuple pattern of that size. An `unapplySeq` becomes a sequence
              // pattern. Anything else is matched as a single value.
              val ast = if (!definitions.isTupleSymbol(subScrut.tpt.tpe.typeSymbol) && namedExtractorSize >= 2 && exprContainsTupleDeconstruction) {
                val patterns = xlateTuplePatternBlock(subScrut, expr.asInstanceOf[Block], namedExtractorSize)
                wrapPatternsInTuple(patterns, expr.pos)
              } else if (extractorMethod.name == nme.unapplySeq) {
                xlateUnapplySeqBlock(subScrut, expr)
              } else {
                xlatePattern(subScrut)
              }
              // The extractor's qualifier, usually its object, is preferred as the data
              // constructor. The `unapply` method is used only when the qualifier yields None.
              val dataConstructor = xlateQualifierTermSymbol(qualifier.symbol).getOrElse(
                emitter.xlateMethodSymbol(extractorMethod)
              )
              Some(TaggedUnionPattern.create(patternLoc, dataConstructor, ast))
            case _ =>
              None
          }
        }
      }
    }

    def wrapPatternsInTuple(patterns: Seq[PatternAST], pos: Position): TuplePattern =
      TuplePattern.create(emitter.xlateLocation(pos), toJavaList(patterns))

    def collectFirstValDefInitializedBy(block: Block, rhsPredicate: PartialFunction[Tree, Unit]) = {
      // Only direct statements are searched. A ValDef is chosen when any subtree of its right-hand
      // side is in the predicate's domain.
      block.stats.collectFirst {
        case valDef@ValDef(mods, name, tpt, rhs) if rhs.exists(rhsPredicate.isDefinedAt) => valDef
      }
    }

    def getTupleSize(symbol: Symbol) = {
      // The result is the position in the tuple class list plus one, so Tuple3 gives 3. A
      // non-tuple gives 0 because indexOf returns -1.
      definitions.TupleClass.seq.indexOf(definitions.unspecializedSymbol(symbol)) + 1
    }

    //===========================================
    // Unapply patterns
    //===========================================

    def xlateUnapplySeqBlock(scrutVar: ValDef, expr: Tree): PatternAST = {
      val scrutTypeSymbol = scrutVar.tpt.symbol

      // For a tuple result of size N, elements 1 to N-1 become plain tuple elements. Element N,
      // read as `_N` or `_N.asInstanceOf`, is matched as the sequence.
      if (definitions.isTupleSymbol(scrutTypeSymbol)) {
        // The last tuple element holds the sequence, the elements before it form a tuple pattern
        val tupleSize = getTupleSize(scrutTypeSymbol)
        val i = expr match {
          case i: If => i
          case _ =>
            // A tuple-returning `unapplySeq` is expected to have a length test. A non-If here
            // signals an unexpected lowered shape.
            throw new IllegalStateException("unapplySeq returns tuple but is not scrutinized with an if statement")
        }
        val thenp = i.thenp

        val scrutVarExtractor = new ScrutVar(scrutVar)
        val accessorName = nme.productAccessorName(tupleSize)
        val lastTupleEntry = new ScrutTree {
          override def unapply(tree: Tree) = tree match {
            case t@Apply(TypeApply(Select(Apply(Select(scrut, `accessorName`), _), castName), _), Nil) if scrutVarExtractor.unapply(scrut).isDefined && castName == nme.asInstanceOf_Ob => Some(t)
            case t@Apply(Select(scrut, `accessorName`), _) if scrutVarExtractor.unapply(scrut).isDefined => Some(t)
            case _ => None
          }
        }

        // The cast throws if the then-branch is not a Block.
        val tuplePatterns = xlateTuplePatternBlock(scrutVar, thenp.asInstanceOf[Block], tupleSize - 1)
        val seqPatterns = xlateSequenceExtractorBlock(lastTupleEntry, i.thenp, Option(i.cond))
        wrapPatternsInTuple(tuplePatterns ++ seqPatterns, thenp.pos)
      } else {
        // A non-tuple result is itself the sequence, so all of its element patterns form the
        // tuple.
        wrapPatternsInTuple(xlatePureSequenceExtractorBlock(new ScrutVar(scrutVar), expr), expr.pos)
      }
    }

    class ScrutVar(val scrutVar: ValDef) extends ScrutTree {
      /**
       * This extractor matches only an Ident of the given symbol. That lets sequence and
       * constructor code write `scrutTree(_)` for either a plain scrutinee or an accessor call on
       * it.
       */
      def unapply(tree: Tree): Option[Tree] = tree match {
        case i: Ident if i.symbol == scrutVar.symbol => Some(i)
        case _ => None
      }
    }

    def xlateSequenceExtractorBlock(scrutTree: ScrutTree, expr: Tree, cond: Option[Tree]): Seq[PatternAST] = {
      cond.flatMap {
        _.collectFirst {
          // The length test has the form `s.lengthCompare(n) OP 0`. The constant n is the number
          // of fixed elements, and the operator name records whether more elements are allowed.
          case Select(Apply(Select(scrutTree(_), nme.lengthCompare), Literal(Constant(size: Int)) :: _), name: Name) =>
            (size, name)
        }
      }.map { case (size, name) =>
        var starVar: Option[ValDef] = None
        val nonStarPatterns = expr match {
          case block: Block =>
            // A ValDef initialised by `s.drop(k)` holds the remaining elements, which a `rest @
            // _*` binds.
            starVar = collectFirstValDefInitializedBy(block, {
              case Apply(Select(scrutTree(_), nme.drop), Literal(Constant(_)) :: _) => ()
            })
            // Element i comes from the ValDef initialised by `s.apply(i)`, or is `_` when none
            // exists. For example, `Seq(a, _, c)` gives [pa, _, pc].
            0.until(size).map { i =>
              collectFirstValDefInitializedBy(block, {
                case Apply(Select(scrutTree(_), nme.apply), Literal(Constant(`i`)) :: _) => ()
              }).map(xlatePattern).getOrElse(WildcardPattern.create(EmitSourceLoc.getUnknownRegion))
            }
          case _ => IndexedSeq()
        }
        val patternBuffer = ArrayBuffer[PatternAST](nonStarPatterns: _*)
        // `>=` means at least n elements, so a trailing star is added, bound when a drop ValDef
        // exists. `Seq(a, rest @ _*)` gives [pa, rest @ _*], while an exact length adds no star.
        if (name == nme.GE) {
          val starPattern = StarPattern.create(EmitSourceLoc.getUnknownRegion)
          patternBuffer.append(starVar.map(xlateScrutVar).map(lv => getNamedPattern(starPattern)(lv)).getOrElse(starPattern))
        }
        patternBuffer
      }.getOrElse {
        // With no length test at all, the whole sequence is a single star, bound to an alias when
        // the code has one.
        val namedScrut = getScrutAlias(scrutTree)
        val starPattern = StarPattern.create(EmitSourceLoc.getUnknownRegion)
        Seq(namedScrut.map(d => xlateScrutAndWrapInNamedPattern(d)(starPattern)).getOrElse(starPattern))
      }
    }

    def xlatePureSequenceExtractorBlock(scrutTree: ScrutTree, expr: Tree) = expr match {
      // The If's condition serves as the length test, and its then-branch as the block holding the
      // element ValDefs.
      case i: If => xlateSequenceExtractorBlock(scrutTree, i.thenp, Option(i.cond))
      case _ => xlateSequenceExtractorBlock(scrutTree, expr, None)
    }

    trait ScrutTree {
      def unapply(tree: Tree): Option[Tree]
    }

    //===========================================
    // Boolean Unapply patterns
    //===========================================

    def xlateBooleanExtractorPattern(scrutVar: ValDef): Option[PatternAST] = {
      findIfWithScrutVar(scrutVar).flatMap { ifTree =>
        ifTree.cond.collectFirst {
          // A Boolean extractor such as `case Even() =>` calls `unapply` directly in the condition
          // and extracts nothing, so the pattern has a null sub-pattern.
          case Apply(sel@Select(_, nme.unapply), (i: Ident) :: _) if i.symbol == scrutVar.symbol => sel
        }.map { fun =>
          val dataConstructor = xlateQualifierTermSymbol(fun.qualifier.symbol).getOrElse(
            emitter.xlateMethodSymbol(fun.symbol)
          )
          TaggedUnionPattern.create(emitter.xlateLocation(ifTree.cond.pos), dataConstructor, null)
        }
      }
    }

    //===========================================
    // Extractor patterns
    //===========================================
    def xlateExtractorPattern(scrutVar: ValDef): Option[PatternAST] = {
      // The Boolean form is tried before the Option form. In both cases the scrutinee is bound
      // when it is used.
      xlateBooleanExtractorPattern(scrutVar).orElse(xlateOptionExtractorPattern(scrutVar)).map(xlateScrutAndWrapInNamedPattern(scrutVar))
    }

    //===========================================
    // Dispatch to correct logic
    //===========================================
    def xlatePattern(scrutVar: ValDef): PatternAST = {
      // Order matters: some translators record guards, variables or statements while they work.
      xlateAlternativePattern(scrutVar).orElse{
        // Each orElse alternative is by-name, so a translator runs only when every earlier one
        // returned None. An extractor that matches keeps the typed, value-class and literal
        // translators from adding guards or variables.
        xlateExtractorPattern(scrutVar)
      }.orElse{
        xlateTypedPattern(scrutVar)
      }.orElse{
        xlateValueClassConformingTypePattern(scrutVar)
      }.orElse{
        xlateExpressionPattern(scrutVar)
      }.orElse{
        // Wildcard comes last because it declines whenever some synthetic If tests the scrutinee.
        // If every translator declines, the exception names both the scrutinee and the label.
        xlateWildcardPattern(scrutVar)
      }.getOrElse(throw new IllegalStateException("unknown pattern: " + scrutVar + " in " + labelDef))
    }

  }

}

/**
 * Attached to each rewritten scrutinee reference, this holds the Frontier expression already
 * translated for the scrutinee.
 */
case class DrarinexDuplicateExpressionAttachment(reused: FrontierAPISwig.Expression)

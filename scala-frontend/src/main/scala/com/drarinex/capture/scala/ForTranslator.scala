/*
 * Lowers a `foreach` call that carries a ForAttachment, over an IterableLike receiver whose
 * argument is an anonymous Function1 class, into an iterator-driven loop statement. `translate`
 * first pattern-matches the call and finds the class's definition among the current run's units.
 * It then looks up the class's `apply` and constructor and the `iterator`, `hasNext` and `next`
 * members. It builds a synthetic `_iter` value and a loop variable, and rewrites the `apply` body
 * so captured fields, the lambda parameter and `this` refer to the enclosing method. The emitter
 * translates the pieces inside a pushed scope and wraps the loop in an S_forEach.
 */
package com.drarinex.capture.scala

import scala.language.{ existentials, implicitConversions }
import scala.tools.nsc.Global
import FrontierAPISwig.EmitSourceLoc;
import FrontierAPISwig.CN_expr;
import FrontierAPISwig.Expression;
import FrontierAPISwig.ForeachKind;
import FrontierAPISwig.FV_decl;
import FrontierAPISwig.S_compound;
import FrontierAPISwig.S_for;
import FrontierAPISwig.S_forEach;
import FrontierAPISwig.S_skip;
import FrontierAPISwig.Statement;
import scala.collection.JavaConverters._

class ForTranslator(val global: Global, val emitter: AstEmitterAdapter) {
  import emitter._
  import global._
  // The members the maker's patched scalac added, on stock scalac (stubs/scalac).
  private[this] val patched = new PatchedScalac[global.type](global)
  import patched._

  private[this] implicit def toJavaList[T](seq: Seq[T]): java.util.List[T] = seq.asJava

  /**
   * Walks every base class of the type's symbol in linearization order and returns the first
   * declaration with that name; later overloads are never seen.
   */
  private[this] def findDecl(tpe: Type, name: Name): Option[Symbol] =
    (tpe.typeSymbol.baseClasses map {_.info.decls}).flatten.toList find {_.name == name}

  private[this] def findClassDefinition(symbol: Symbol): Option[ClassDef] = {
    def unitToClassDef(unit: CompilationUnit) = {
      unit.body.collectFirst { case classDef: ClassDef if classDef.symbol == symbol => classDef }
    }
    // unlift makes unitToClassDef a partial function, so this yields the first unit's matching
    // ClassDef, or None when no unit defines the symbol.
    currentRun.units.toList collectFirst scala.Function.unlift(unitToClassDef)
  }

  // Lowers a `foreach` over an IterableLike, whose body is an anonymous function class,
  // into an iterator-driven loop.
  def translate(apply: Apply): Option[Either[Expression, Statement]] = for {
    Apply(fun, args) <- Some(apply)
    if fun.hasAttachment[ForAttachment.type]
    Select(qualifier, nme.foreach) <- Some(fun)
    if qualifier.tpe.baseClasses exists { _ == definitions.IterableLikeClass }
    // we assume the argument is an anonymous subclass of Function1[X, Unit]
    Block(_, Typed(Apply(Select(New(tpt), nme.CONSTRUCTOR), ctorArgs), _)) <- Some(args.head)

    anonClass = tpt.symbol
    anonClassDef <- findClassDefinition(anonClass)
    // The loop parameter is the first parameter of `apply`'s single parameter list; an `apply`
    // without parameters fails the match.
    anonDef @ DefDef(_, _, _, List(loopParam :: _), _, _) <-  anonClassDef.impl.body collectFirst {
      case dd: DefDef if dd.name == nme.apply => dd
    }
    ctorDef @ DefDef(_, _, _, List(ctorParams), _, _) <-  anonClassDef.impl.body collectFirst {
      case dd: DefDef if dd.name == nme.CONSTRUCTOR => dd
    }
    loopParamTpe = loopParam.tpt.tpe

    // A typed pattern in a generator is no filter in Scala 2: the collect keeps the MethodSymbol.
    iteratorMethod <- findDecl(qualifier.tpe, nme.iterator) collect { case m: MethodSymbol => m }
    iteratorTpe = iteratorMethod.returnType
    hasNextSym <- findDecl(iteratorTpe, nme.hasNext)
    nextSym <- findDecl(iteratorTpe, nme.next)
  } yield {
    // Any hand-written extra method would be lost once only the `apply` body is inlined, so such
    // classes are left as closures.
    val anonClassContainsOtherUserDefinedMethod = anonClassDef.impl.body exists { methodDef =>
      val symbol = methodDef.symbol
      methodDef.isInstanceOf[DefDef] &&
        !symbol.isSynthetic &&
        !symbol.isArtifact &&
        symbol.name != nme.apply &&
        symbol.name != nme.CONSTRUCTOR
    }
    if (anonClassContainsOtherUserDefinedMethod) {
      return None
    }
    // Tagged only after the bail-out above, so a class that stays a closure keeps no ignore
    // attachment.
    anonClassDef.updateAttachment(DrarinexIgnoreAnonClassAttachment)

    val iterSym = anonDef.symbol.newValue(TermName("_iter"), loopParam.pos,
      scala.reflect.internal.Flags.SYNTHETIC).setInfo(iteratorTpe)
    val init = ValDef(iterSym, Apply(Select(qualifier, nme.iterator) setSymbol iteratorMethod,
        List()) setType iteratorTpe)
    val hasNextCall = Apply(
      Select(Ident(iterSym) setSymbol iterSym, nme.hasNext) setSymbol hasNextSym,
      List()) setType definitions.BooleanTpe
    // The loop variable reuses the lambda parameter's name and type, and its initializer
    // `_iter.next()` advances the iterator on each pass.
    val loopVarSym = anonDef.symbol.newValue(loopParam.name, loopParam.pos, NoFlags).setInfo(loopParam.tpt.tpe)
    val loopVarDecl = ValDef(loopVarSym, Apply(
        Select(Ident(iterSym), nme.next) setSymbol nextSym,
          List()) setType loopParam.tpt.tpe)

    if (ctorParams.size != ctorArgs.size) {
      throw new IllegalStateException("size mismatch between constructor parameter list and argument list")
    }
    // Drops the outer-instance slot: constructor (outer, a, b) with arguments (this, x, y) gives
    // (x, y), matched by position to the accessor predicates.
    val capturedArgs = ctorParams.zip(ctorArgs).filterNot { case (param, _) => param.symbol.isOuterParam } map { case (_, arg) => arg }

    // Each predicate matches a `this.field` read of one constructor parameter accessor; the i-th
    // match is replaced by capturedArgs(i), so order and size must line up.
    val accessorCalls = anonClass.constrParamAccessors.filterNot(_.name.string_==("$outer ")) map {
      accessor =>
        ({
          case select @ Select(This(_), _) if select.symbol == accessor => true
          case _ => false
        }: Tree => Boolean)
    }

    // compose runs right to left: `this` of the anonymous class becomes the current class first,
    // then the parameter becomes the loop variable, then field reads become captured arguments.
    def totalTransform =
      new GenericTreeSubstituter(accessorCalls, capturedArgs).transform _ compose
      new TreeSubstituter(List(loopParam.symbol), List(Ident(loopVarSym) setType loopVarSym.tpe)).transform _ compose
      new ThisSubstituter(anonClass, This(currentClassSymbol.asInstanceOf[Symbol])).transform _

    val transformedMethodBody: Tree = totalTransform(anonDef.rhs)

    // Pushed before translating init, condition and body so their declarations share the scope
    // given to S_compound and S_for; popped after the statements are built.
    currentMethod().pushForConditionScope()
    val xlatedInit = xlateStatement(init)
    val conditionExpr = xlateExpression(hasNextCall)
    val xlatedLoopVarDecl = xlateStatement(loopVarDecl)
    val prettyBody = xlateStatement(transformedMethodBody)
    val loweredBody = S_compound.create(EmitSourceLoc.getUnknownRegion, Seq(xlatedLoopVarDecl, prettyBody), currentMethod().getCurrentScope())
    val loc = xlateLocation(apply.pos)
    // The update slot is a placeholder skip because advancing happens in the loop-variable
    // declaration.
    val loweredStmt = S_for.create(loc,
        xlatedInit, CN_expr.create(conditionExpr),
        S_skip.create(EmitSourceLoc.getUnknownRegion, FrontierAPISwig.SkipType.ST_PLACEHOLDER),
        loweredBody,
        currentMethod().getCurrentScope())
    val forEachStmt = S_forEach.create(loc,
        ForeachKind.FK_SCALA_FOR,
        loweredStmt,
        FV_decl.create(xlatedLoopVarDecl.asS_declC().getDecl()),
        xlatedInit.asS_declC().getDecl().getInit().asIN_exprC().getExpr().asE_funCall().getArgs().asScala.head,
        prettyBody);
    currentMethod().popScope()
    Right(forEachStmt)
  }

  /**
   * A subtree matching the i-th predicate is replaced by to(i) and not descended into; the first
   * matching predicate wins, and other trees recurse normally.
   */
  class GenericTreeSubstituter(from: List[Tree => Boolean], to: List[Tree])
      extends Transformer {
    override def transform(tree: Tree): Tree = {
      val index = from.zipWithIndex collectFirst {case (f, i) if f(tree) => i}
      index.map(to(_)).getOrElse(super.transform(tree))
    }
    // This check runs in the constructor, so mismatched lists fail before any transform is called.
    if (from.size != to.size) {
      throw new IllegalArgumentException("Size mismatch " + from + " " + to)
    }
  }
}

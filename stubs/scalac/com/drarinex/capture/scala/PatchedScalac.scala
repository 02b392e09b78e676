// Stand-in for the maker's patched Scala 2.12 compiler: the members it added to scalac, which the
// front end calls, rebuilt on stock scala-compiler 2.12.20. Each hands on to what stock scalac has.
// The six pattern-matcher attachments are only declared: the patched pattern matcher placed them on
// the trees, and that phase is not re-created here, so they are never present.
package com.drarinex.capture.scala

import scala.reflect.internal.Trees
import scala.reflect.internal.Types
import scala.reflect.internal.util.Position
import scala.tools.nsc.Global

/** Scala callers: `val patched = new PatchedScalac[global.type](global); import patched._` */
class PatchedScalac[G <: Global](val global: G) {
  import global._

  /** Tree.collectFirst: the first subtree, in `find` order, on which `pf` is defined. */
  implicit class TreeCollectFirst(tree: Tree) {
    def collectFirst[T](pf: PartialFunction[Tree, T]): Option[T] = tree.find(pf.isDefinedAt).map(pf)
  }

  /** gen.mkTreeSubstituter: the stock TreeSubstituter. */
  def mkTreeSubstituter(from: List[Symbol], to: List[Tree]): TreeSubstituter = new TreeSubstituter(from, to)

  implicit class GenTreeSubstituter(g: gen.type) {
    def mkTreeSubstituter(from: List[Symbol], to: List[Tree]): TreeSubstituter =
      PatchedScalac.this.mkTreeSubstituter(from, to)
  }

  implicit class IterableLikeDefinition(d: definitions.type) {
    def IterableLikeClass: ClassSymbol = rootMirror.getRequiredClass("scala.collection.IterableLike")
  }

  implicit class IteratorNames(n: nme.type) {
    def iterator: TermName = TermName("iterator")
    def hasNext: TermName = TermName("hasNext")
    def next: TermName = TermName("next")
  }

  case object DrarinexIgnoreAnonClassAttachment
  case object DrarinexSyntheticAttachment
  case object DrarinexSyntheticDefaultLabelAttachment
  case object DrarinexOuterTestAttachment
  case object DrarinexIsArrayTestAttachment
  case object DrarinexGuardAttachment
  case object DrarinexSubPatternBlockAttachment
}

/** The same members for the Java callers. */
object PatchedScalac {
  /** DefTree.namePos: the name's range, which starts at the definition's point in stock scalac. */
  def namePos(tree: Trees#DefTree): Position = {
    val pos = tree.pos
    if (!pos.isRange) pos.focus
    else pos.withStart(pos.point).withEnd(math.min(pos.end, pos.point + tree.name.decoded.length))
  }

  /** `tpe instanceof Types.AbstractNoArgsTypeRef`, a class private to stock scalac. */
  def isAbstractNoArgsTypeRef(tpe: Types#Type): Boolean =
    tpe.isInstanceOf[Types#AbstractTypeRef] && tpe.typeArgs.isEmpty
}

/*
 * Builds predicates over compiler trees that match an applied identifier with a given decoded
 * name, an `if` whose then-branch contains one, or a block ending in such an `if`.
 */
package com.drarinex.capture.scala

import scala.tools.nsc.Global

class TreeFilterFunctions(val global: Global) {
  import global._

  def treeIsRecursiveCall(termName: String): Tree ⇒ Boolean = {
    // Only the callee's decoded name is compared, so a call on a qualified selection does not
    // match.
    case Apply(ident: Ident, _) ⇒ ident.symbol.decodedName == termName
    case _ ⇒ false
  }

  def treeIsIfStatementContainingRecursiveCall(termName: String): Tree ⇒ Boolean = {
    case If(_, thenp, _) ⇒ thenp.exists(treeIsRecursiveCall(termName))
    case other ⇒ false
  }

  def treeIsDoWhileBodyBlock(termName: String): Tree ⇒ Boolean = {
    // Matches only when the `if` is the block's final expression; only the then-branch is
    // searched.
    case Block(_, If(_, thenp, _)) ⇒ thenp.exists(treeIsRecursiveCall(termName))
    case other ⇒ false
  }
}

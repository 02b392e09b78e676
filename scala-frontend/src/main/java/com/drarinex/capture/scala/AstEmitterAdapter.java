/*
 * Declares the translation services that emitting code calls. Each takes a Scala compiler
 * reflection object (a position, type, tree or symbol) and returns the matching FrontierAPISwig
 * object, and two queries report the method and class currently being emitted. The interface holds
 * no state; that context lives in the implementing class.
 */
package com.drarinex.capture.scala;

import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.S_compound;
import FrontierAPISwig.Statement;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.local_or_param_t;
import FrontierAPISwig.symbol_t;
import FrontierAPISwig.type_t;

import scala.reflect.internal.Symbols;
import scala.reflect.internal.Trees;
import scala.reflect.internal.Types;
import scala.reflect.internal.util.Position;

public interface AstEmitterAdapter {

    EmitSourceRegion xlateLocation(Position pos);

    type_t xlateType(Types.Type type);

    /**
     * Overload of the type translation that starts from a tree rather than from a Types.Type.
     */
    type_t xlateType(Trees.Tree tree);

    S_compound wrapStatementInCompound(Statement s);

    MethodInfo currentMethod();

    Statement xlateStatement(Trees.Tree tree);

    Expression xlateExpression(Trees.Tree tree);

    fe_function_t xlateMethodSymbol(Symbols.Symbol sym);

    void addLocalDeclareXref(local_or_param_t loc, Trees.ValDef vd);

    symbol_t xlateTermSymbol(Symbols.Symbol sym);

    boolean isMatchEndLabelDef(Trees.Tree t);

    Symbols.Symbol currentClassSymbol();

    int xlateDeclFlags(Symbols.Symbol sym);

    String xlateMangledSymbolName(Symbols.Symbol sym);
}

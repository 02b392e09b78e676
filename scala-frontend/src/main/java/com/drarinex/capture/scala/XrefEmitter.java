package com.drarinex.capture.scala;

import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.EmitSourceLoc;
import FrontierAPISwig.InputFile;
import FrontierAPISwig.TranslationUnit;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.local_or_param_t;
import FrontierAPISwig.symbol_t;

import scala.reflect.internal.Symbols;
import scala.reflect.internal.Trees;
import scala.reflect.internal.Types;
import scala.reflect.internal.util.OffsetPosition;
import scala.reflect.internal.util.Position;

public class XrefEmitter {
  private AstEmitter emitter;

  private static class LocationAndColumn {
    public final EmitSourceLoc location;
    // Column of the start of the position, as reported by the position itself.
    public final int column;

    public LocationAndColumn(EmitSourceLoc location, int column) {
      this.location = location;
      this.column = column;
    }
  }

  public XrefEmitter(AstEmitter emitter) {
    this.emitter = emitter;
  }

  private TranslationUnit currentTU() {
    return emitter.getCurrentTU();
  }

  private MethodInfo currentMethod() {
    return emitter.currentMethod();
  }

  private LocationAndColumn xlateLocationAndColumn(Position position) {

    // We need to use focused position in case this position is a Range-like entity.
    Position startPosition = position;
    if (position.isRange()) {
      // Line and column come from the focused start, while the file path still comes from the
      // original position.
      startPosition = position.focusStart();
    }

    EmitSourceLoc startLoc = EmitSourceLoc.create(position.source().path(),
            startPosition.line(),
            startPosition.column());

    return new LocationAndColumn(startLoc, startPosition.column());
  }

  // Process a type tree.
  //  - Note that the name for the resulting xref might be "fully qualified";
  //    in that case the position is narrowed to the simple name of the type.
  public void processTypTree(Trees.Tree typTree) {
    if (typTree instanceof Trees.TypeTree) {
      processTypeTree((Trees.TypeTree) typTree);
    }
  }

  private boolean inRange(int val, int start, int end) {
    return val >= start && val <= end;
  }

  private void processTypeTree(Trees.TypeTree typeTree) {
    if (typeTree.tpe().typeSymbol().isPrimitiveValueClass() ||
            typeTree.symbol().isImplicit()) {
      return;
    }
    if (PatchedScalac.isAbstractNoArgsTypeRef(typeTree.tpe())) {
      // No point to show this, it does not add any value.
      return;
    }
    Position pos = typeTree.pos();
    if (pos.isDefined()) {
      String lineContent = typeTree.pos().lineContent();
      // Position columns are 1-based, so subtracting one gives 0-based string indices; the end
      // column is then excluded by substring.
      int end = typeTree.pos().focusEnd().column() - 1;
      int start = typeTree.pos().focusStart().column() - 1;
      // Both bounds are inclusive of the line length, so substring never runs past the end of the
      // line.
      if (inRange(start, 0, lineContent.length()) && inRange(end, 0, lineContent.length())) {
        if (end > start) {
          String lineSnippet = lineContent.substring(start, end);
          // Only a dotted snippet can hold a qualified name such as "a.b.Foo"; for plain names the
          // original position is kept.
          if (lineSnippet.indexOf('.') != -1) {
            String decodedName = typeTree.symbol().decodedName();
            // lastIndexOf picks the final segment, so in "a.b.Foo" the name "Foo" is found at
            // index 4.
            int index = lineSnippet.lastIndexOf(decodedName);
            // The new position is the tree start plus that index, so for the example the xref
            // points at "Foo" rather than at "a".
            if (index != -1) {
              // Within the file content, shift the decodedName position relative to the original
              pos = new OffsetPosition(typeTree.pos().source(), typeTree.pos().start() + index);
            }
          }
        }
      }
    }
    // At minimum report a type use using the concrete type tree position
    addClassXref(typeTree.symbol(), XrefVerb.USE, pos);
  }

  private boolean shouldAddXrefForLocalSymbol(Symbols.Symbol symbol) {
    // Any single true condition suppresses the xref for a local or parameter.
    boolean dontAddXref =
            symbol.isSynthetic() ||
                    symbol.isArtifact() ||
                    symbol.isImplicit() ||
                    (symbol.isParameter() && symbol.owner().isBridge()) ||
                    currentMethod().isSynthetic() ||
                    currentMethod().isImplicit() ||
                    positionsEqual(symbol.pos(), emitter.currentClassSymbol().pos()) ||
                    symbol.encodedName().equals("$outer") ||
                    // When constructor are defined as parameters
                    (symbol.owner().isPrimaryConstructor()
                            && symbol.isParameter()
                            && emitter.getClassInfo(symbol.owner().owner()).hasInstanceField(symbol.encodedName()));

    return !dontAddXref;
  }

  public void addLocalDeclareXref(local_or_param_t localOrParam, Trees.ValDef valDef) {
    Symbols.Symbol symbol = valDef.symbol();
    if (!shouldAddXrefForLocalSymbol(symbol))
      return;

    // the .tpt may point to the same position as the symbol itself;
    // in that case, we shouldn't issue use xrefs
    if (!positionsEqual(valDef.tpt().pos(), symbol.pos())) {
      processTypTree(valDef.tpt());
    }

    addLocalXref(localOrParam, XrefVerb.DECLARE, getNamePosition(valDef));
  }

  //TODO Its not clear how this could be combined with addLocalDeclareXref()
  public void addLocalDeclareXrefForCatchVariable(local_or_param_t localOrParam, Trees.Bind bindNode) {
    addLocalXref(localOrParam, XrefVerb.DECLARE, bindNode.symbol().pos());
  }

  public void addLocalUseXref(Symbols.Symbol symbol, local_or_param_t localOrParam, Position pos) {
    if (!shouldAddXrefForLocalSymbol(symbol))
      return;

    addLocalXref(localOrParam, XrefVerb.USE, pos);
  }

  private boolean isBadPosition(Position pos)
    {
      InputFile locSourceFile = emitter.lookupSourceFile(pos.source().path());
      // Undefined positions, files unknown to the emitter and files other than the current TU's
      // primary file all count as bad.
      return !pos.isDefined() ||
              locSourceFile == null ||
              // Only positions in the primary source file of the current TU are accepted
              !locSourceFile.getFileNameStr().equals(currentTU().getPrimarySF().getFileNameStr());
    }

  private void addLocalXref(local_or_param_t localOrParam, int verb, Position pos) {

    if (isBadPosition(pos)) {
      return;
    }
    // Validate that the lineSnippet contains the identifier, at the position where
    // the identifier is supposed to be located
    String lineContent = pos.lineContent();
    // The name must occur at or after the position's 0-based column; otherwise no xref is added
    // for this position.
    if (lineContent.indexOf(localOrParam.get_name(), pos.focusStart().column() - 1) == -1)
      return;

    LocationAndColumn locAndColumn = xlateLocationAndColumn(pos);
    // Failures here drop only this one xref unless the configuration asks to fail.
    runCommandWithErrorHandling(
            () -> currentTU().addLocalXref(localOrParam, locAndColumn.location,
          locAndColumn.column, verb,
          currentMethod().getDrarinexFunction()));
  }

  public void addClassXref(Symbols.Symbol classSymbol, int verb, Position pos) {
    if (isBadPosition(pos)) return;

    String lineContent = pos.lineContent();
    if (lineContent.indexOf(classSymbol.decodedName(), pos.focusStart().column() - 1) == -1)
      return;

    fe_class_type_t clazz = emitter.xlateClassSymbol(classSymbol);

    LocationAndColumn locAndColumn = xlateLocationAndColumn(pos);
    runCommandWithErrorHandling(
            () -> currentTU().addXref(clazz, locAndColumn.location, locAndColumn.column, verb));
  }

  private void addSymbolXref(symbol_t symbol, int verb, Position pos) {
    if (isBadPosition(pos)) {
      return;
    }

    LocationAndColumn locAndColumn = xlateLocationAndColumn(pos);
    runCommandWithErrorHandling(
            () -> currentTU().addXref(symbol, locAndColumn.location, locAndColumn.column, verb));
  }

  // TODO: share it between classes.
  private void runCommandWithErrorHandling(Runnable command) {
      try {
        command.run();
      } catch (RuntimeException e) {
        // With failOnRecoverableError set, the exception reaches the caller instead of being
        // logged.
        if (emitter.config.failOnRecoverableError) {
          throw e;
        }
        System.err.println("[WARNING]: Dropping xref for due to the following error:");
        e.printStackTrace();
      }
  }

  public void processSelect(Trees.Select select) {
    Symbols.Symbol symbol = select.symbol();

    Position pos = select.pos();

    // The null check on currentMethod() must stay before the other currentMethod() calls, which
    // rely on short-circuit evaluation.
    boolean dontAddXref =
            symbol.isArtifact() ||
                    symbol.isSynthetic() ||
                    symbol.isSpecialized() ||
                    (currentMethod() == null) ||
                    currentMethod().isSynthetic() ||
                    currentMethod().isArtifact() ||
                    (emitter.currentClassSymbol().isCaseClass() && currentMethod().isPrimaryConstructor()) ||
                    (symbol.encodedName().equals("apply") && symbol.owner().isSynthetic());

    if (dontAddXref) return;
    Position methodNamePosition = getPointPosition(pos);
    {
      Trees.Tree qualifier = select.qualifier();
      if (qualifier.symbol() != null) {
        // A module qualifier other than Predef gets a class use xref on its module class, and this
        // is emitted before the early return for module symbols below.
        if (qualifier.symbol().isModule() &&
                (qualifier.symbol() != emitter.getGlobalDefinitions().PredefModule()))
          addClassXref(qualifier.symbol().moduleClass(), XrefVerb.USE, qualifier.pos());
      }
      if (symbol.isModule()) {
        return;
      }
    }
    // A setter is reported as its getter, so the name check and the call xref both use the
    // getter's name.
    if (symbol.isSetter()) {
      symbol = symbol.getter();
    }
    // Validate that the lineSnippet contains the identifier, at the position where
    // the method is supposed to be located
    String lineContent = pos.lineContent();
    // The name is checked against the whole select position, but the xref itself is placed at its
    // point.
    if (lineContent.indexOf(symbol.decodedName(), pos.focusStart().column() - 1) == -1) {
        return;
    }

    addSymbolXref(emitter.xlateMethodSymbol(symbol), XrefVerb.CALL, methodNamePosition);
  }

  public void addMethodDeclareXref(Trees.DefDef defDef) {
    Symbols.Symbol symbol = defDef.symbol();
    fe_function_t method = emitter.xlateMethodSymbol(symbol);

    boolean dontAddXref =
            symbol.isPrimaryConstructor() ||
                    symbol.isSetter() ||
                    symbol.isLifted() ||
                    symbol.isBridge() ||
                    symbol.isModule() ||
                    // Add back once we can handle Java methods
                    symbol.isJava() ||
                    method.hasFlag(DeclFlags.DF_COMPILER_GENERATED) ||
                    emitter.currentClassSymbol().isSynthetic();

    if (dontAddXref) return;

    // Constructors never report a type use for their tpt.
    if (!symbol.isConstructor()) {
      // the tpt may share the position of the name, in which case no type use is reported
      if (!positionsEqual(defDef.tpt().pos(), PatchedScalac.namePos(defDef))) {
        processTypTree(defDef.tpt());
      }
    }

    addSymbolXref(method, XrefVerb.DECLARE, getNamePosition(defDef));
  }

  // TODO: move to util
  // Return the point position of the node as an offset position.
  private static Position getPointPosition(Position pos) {
    // An undefined position is returned unchanged so that isBadPosition rejects it later.
    if (!pos.isDefined()) return pos;
    return new OffsetPosition(pos.source(), pos.point());
  }

  // TODO: move to util
  private static Position getNamePosition(Trees.DefTree defTree) {
    // Uses the name position when it is defined, so declare xrefs land on the identifier rather
    // than the start of the definition.
    Position namePos = PatchedScalac.namePos(defTree);
    if (!namePos.isDefined()) {
      // Fall back to the point position of the whole definition
      return getPointPosition(defTree.pos());
    }

    return namePos;
  }

  private static boolean positionsEqual(Position a, Position b) {
    // A range equals only another range whose focused start and end match; otherwise line and
    // column alone are compared.
    if (a.isRange()) {
      if (!b.isRange()) return false;

      Position aStart = a.focusStart();
      Position aEnd = a.focusEnd();
      Position bStart = b.focusStart();
      Position bEnd = b.focusEnd();
      return positionsEqual(aStart, bStart) && positionsEqual(aEnd, bEnd);
    }
    else {
      return a.line() == b.line() && a.column() == b.column();
    }
  }
}

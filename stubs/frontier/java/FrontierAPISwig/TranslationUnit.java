// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TranslationUnit {
  final int lang;
  final InputFile primaryFile;
  final Set<InputFile> sourceFiles = new LinkedHashSet<>();
  final Set<fe_class_type_t> classes = new LinkedHashSet<>();
  final Set<fe_class_type_t> classDefinitions = new LinkedHashSet<>();
  final Set<fe_function_t> functions = new LinkedHashSet<>();
  final Set<fe_function_t> functionReferences = new LinkedHashSet<>();
  final Set<fe_global_variable_t> globals = new LinkedHashSet<>();
  final Set<fe_global_variable_t> globalReferences = new LinkedHashSet<>();
  final Set<field_t> fieldReferences = new LinkedHashSet<>();
  final List<String> xrefs = new ArrayList<>();
  boolean isFailure;
  boolean hadRecoverableErrors;

  private TranslationUnit(int lang, InputFile primaryFile) {
    this.lang = lang;
    this.primaryFile = primaryFile;
  }

  /** Registers the unit with the invocation, for ast.write_to_emit. */
  public static TranslationUnit create(int lang, InputFile primaryFile, boolean b) {
    TranslationUnit tu = new TranslationUnit(lang, primaryFile);
    PerInvocationInfo.getInvocInfo().units.add(tu);
    return tu;
  }

  public void addSourceFile(InputFile f) {
    sourceFiles.add(f);
  }

  public InputFile getPrimarySF() {
    return primaryFile;
  }

  public void addClass(fe_class_type_t c) {
    classes.add(c);
  }

  public void makeClassDefinition(fe_class_type_t c) {
    classes.add(c);
    classDefinitions.add(c);
  }

  public void addFunction(fe_function_t f) {
    functions.add(f);
  }

  public void addFunctionReference(fe_function_t f) {
    functionReferences.add(f);
  }

  public void addGlobal(fe_global_variable_t g) {
    globals.add(g);
  }

  public void addGlobalReference(fe_global_variable_t g) {
    globalReferences.add(g);
  }

  public void addFieldReference(field_t f) {
    fieldReferences.add(f);
  }

  public void addXref(fe_class_type_t c, EmitSourceLoc loc, int column, int verb) {
    addXref(verb, "class " + c.name, loc, column);
  }

  public void addXref(symbol_t s, EmitSourceLoc loc, int column, int verb) {
    addXref(verb, s.toString(), loc, column);
  }

  public void addLocalXref(local_or_param_t v, EmitSourceLoc loc, int column, int verb, fe_function_t inFunction) {
    addXref(verb, "local " + v.name + " in " + inFunction, loc, column);
  }

  /** Dropped when the invocation has xrefs turned off (--skip_xrefs). */
  private void addXref(int verb, String target, EmitSourceLoc loc, int column) {
    if (PerInvocationInfo.getInvocInfo().enableXrefs) {
      xrefs.add(Names.of(XrefVerb.class, verb) + " " + target + " " + loc.path + ":" + loc.line + ":" + column);
    }
  }

  public void setIsFailure(boolean b) {
    isFailure = b;
  }

  public void setHadRecoverableErrors(boolean b) {
    hadRecoverableErrors = b;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class NamedPattern extends PatternAST {
  private local_variable_t var;
  private PatternAST subPatternOrNull;

  public static NamedPattern create(EmitSourceRegion loc, local_variable_t var, PatternAST subPatternOrNull) {
    NamedPattern node = new NamedPattern();
    node.loc = loc;
    node.var = var;
    node.subPatternOrNull = subPatternOrNull;
    return node;
  }
}

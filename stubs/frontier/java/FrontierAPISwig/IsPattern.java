// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class IsPattern extends PatternAST {
  private type_t type;
  private PatternAST subPatternOrNull;

  public static IsPattern create(EmitSourceRegion loc, type_t type, PatternAST subPatternOrNull) {
    IsPattern node = new IsPattern();
    node.loc = loc;
    node.type = type;
    node.subPatternOrNull = subPatternOrNull;
    return node;
  }
}

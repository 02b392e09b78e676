// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class TaggedUnionPattern extends PatternAST {
  private symbol_t dataConstructor;
  private PatternAST subPatternOrNull;

  public static TaggedUnionPattern create(EmitSourceRegion loc, symbol_t dataConstructor, PatternAST subPatternOrNull) {
    TaggedUnionPattern node = new TaggedUnionPattern();
    node.loc = loc;
    node.dataConstructor = dataConstructor;
    node.subPatternOrNull = subPatternOrNull;
    return node;
  }
}

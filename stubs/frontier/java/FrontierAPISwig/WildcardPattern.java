// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class WildcardPattern extends PatternAST {

  public static WildcardPattern create(EmitSourceRegion loc) {
    WildcardPattern node = new WildcardPattern();
    node.loc = loc;
    return node;
  }
}

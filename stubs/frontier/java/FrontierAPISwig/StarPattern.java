// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class StarPattern extends PatternAST {

  public static StarPattern create(EmitSourceRegion loc) {
    StarPattern node = new StarPattern();
    node.loc = loc;
    return node;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_default extends Statement {

  public static S_default create(EmitSourceRegion loc) {
    S_default node = new S_default();
    node.loc = loc;
    return node;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_break extends Statement {

  public static S_break create(EmitSourceRegion loc) {
    S_break node = new S_break();
    node.loc = loc;
    return node;
  }
}

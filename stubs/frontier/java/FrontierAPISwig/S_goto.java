// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_goto extends Statement {
  private S_label target;

  public static S_goto create(EmitSourceRegion loc, S_label target) {
    S_goto node = new S_goto();
    node.loc = loc;
    node.target = target;
    return node;
  }
}

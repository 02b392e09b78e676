// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_switch extends Statement {
  private Condition cond;
  private S_compound body;

  public static S_switch create(EmitSourceRegion loc, Condition cond, S_compound body) {
    S_switch node = new S_switch();
    node.loc = loc;
    node.cond = cond;
    node.body = body;
    return node;
  }
}

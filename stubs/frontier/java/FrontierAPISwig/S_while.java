// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_while extends Statement {
  private Condition cond;
  private Statement body;

  public static S_while create(EmitSourceRegion loc, Condition cond, Statement body) {
    S_while node = new S_while();
    node.loc = loc;
    node.cond = cond;
    node.body = body;
    return node;
  }
}

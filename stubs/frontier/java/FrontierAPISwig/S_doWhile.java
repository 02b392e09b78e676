// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_doWhile extends Statement {
  private Statement body;
  private Expression cond;

  public static S_doWhile create(EmitSourceRegion loc, Statement body, Expression cond) {
    S_doWhile node = new S_doWhile();
    node.loc = loc;
    node.body = body;
    node.cond = cond;
    return node;
  }
}

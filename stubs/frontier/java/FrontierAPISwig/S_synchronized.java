// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_synchronized extends Statement {
  private Expression lock;
  private Statement body;

  public static S_synchronized create(EmitSourceRegion loc, Expression lock, Statement body) {
    S_synchronized node = new S_synchronized();
    node.loc = loc;
    node.lock = lock;
    node.body = body;
    return node;
  }
}

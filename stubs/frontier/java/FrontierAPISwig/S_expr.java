// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_expr extends Statement {
  private Expression expr;

  public static S_expr create(EmitSourceRegion loc, Expression expr) {
    S_expr node = new S_expr();
    node.loc = loc;
    node.expr = expr;
    return node;
  }
}

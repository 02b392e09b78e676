// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class CN_expr extends Condition {
  private Expression expr;

  public static CN_expr create(Expression expr) {
    CN_expr node = new CN_expr();
    node.expr = expr;
    return node;
  }
}

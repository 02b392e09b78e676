// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class IN_expr extends Initializer {
  private Expression expr;

  public static IN_expr create(Expression expr) {
    IN_expr node = new IN_expr();
    node.expr = expr;
    return node;
  }

  public Expression getExpr() {
    return expr;
  }
}

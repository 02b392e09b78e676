// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class ExprPattern extends PatternAST {
  private Expression expr;

  public static ExprPattern create(EmitSourceRegion loc, Expression expr) {
    ExprPattern node = new ExprPattern();
    node.loc = loc;
    node.expr = expr;
    return node;
  }

  public Expression getExpr() {
    return expr;
  }
}

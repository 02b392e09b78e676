// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_case extends Statement {
  private Expression caseExpr;
  private Expression guard;

  public static S_case create(EmitSourceRegion loc, Expression caseExpr) {
    S_case node = new S_case();
    node.loc = loc;
    node.caseExpr = caseExpr;
    return node;
  }

  public void setGuardExpr(Expression guard) {
    this.guard = guard;
  }
}

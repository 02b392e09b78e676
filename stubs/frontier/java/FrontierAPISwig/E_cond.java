// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_cond extends Expression {
  private Expression cond;
  private Expression thenExpr;
  private Expression elseExpr;
  private String condExprKind;

  public static E_cond create(EmitSourceRegion loc, type_t type, Expression cond, Expression thenExpr, Expression elseExpr, int condExprKind) {
    E_cond node = new E_cond();
    node.loc = loc;
    node.type = type;
    node.cond = cond;
    node.thenExpr = thenExpr;
    node.elseExpr = elseExpr;
    node.condExprKind = Names.of(CondExprKind.class, condExprKind);
    return node;
  }
}

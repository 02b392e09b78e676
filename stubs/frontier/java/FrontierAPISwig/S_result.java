// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_result extends Statement {
  private Expression expr;

  public static S_result create(EmitSourceRegion loc, Expression expr) {
    S_result node = new S_result();
    node.loc = loc;
    node.expr = expr;
    return node;
  }
}

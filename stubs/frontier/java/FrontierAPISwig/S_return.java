// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_return extends Statement {
  private Expression exprOrNull;

  public static S_return create(EmitSourceRegion loc, Expression exprOrNull) {
    S_return node = new S_return();
    node.loc = loc;
    node.exprOrNull = exprOrNull;
    return node;
  }
}

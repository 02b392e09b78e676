// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_dup extends Expression {
  private Expression reused;

  public static E_dup create(EmitSourceRegion loc, type_t type, Expression reused) {
    E_dup node = new E_dup();
    node.loc = loc;
    node.type = type;
    node.reused = reused;
    return node;
  }
}

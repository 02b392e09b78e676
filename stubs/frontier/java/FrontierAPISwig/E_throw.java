// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_throw extends Expression {
  private Expression thrown;

  public static E_throw create(EmitSourceRegion loc, type_t type, Expression thrown) {
    E_throw node = new E_throw();
    node.loc = loc;
    node.type = type;
    node.thrown = thrown;
    return node;
  }
}

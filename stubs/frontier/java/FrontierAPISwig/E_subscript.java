// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_subscript extends Expression {
  private Expression array;
  private Expression index;

  public static E_subscript create(EmitSourceRegion loc, type_t type, Expression array, Expression index) {
    E_subscript node = new E_subscript();
    node.loc = loc;
    node.type = type;
    node.array = array;
    node.index = index;
    return node;
  }
}

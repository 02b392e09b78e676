// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_arraylength extends Expression {
  private Expression array;

  public static E_arraylength create(EmitSourceRegion loc, type_t type, Expression array) {
    E_arraylength node = new E_arraylength();
    node.loc = loc;
    node.type = type;
    node.array = array;
    return node;
  }
}

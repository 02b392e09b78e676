// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_box extends Expression {
  private Expression operand;
  private BoxData boxData;

  public static E_box create(EmitSourceRegion loc, type_t type, Expression operand, BoxData boxData) {
    E_box node = new E_box();
    node.loc = loc;
    node.type = type;
    node.operand = operand;
    node.boxData = boxData;
    return node;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_cast extends Expression {
  private Expression operand;
  private String castKind;

  public static E_cast create(EmitSourceRegion loc, type_t type, Expression operand, int castKind) {
    E_cast node = new E_cast();
    node.loc = loc;
    node.type = type;
    node.operand = operand;
    node.castKind = Names.of(CastKind.class, castKind);
    return node;
  }
}

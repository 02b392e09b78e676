// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_unary extends Expression {
  private String op;
  private Expression operand;

  public static E_unary create(EmitSourceRegion loc, type_t type, int op, Expression operand) {
    E_unary node = new E_unary();
    node.loc = loc;
    node.type = type;
    node.op = Names.of(UnaryOp.class, op);
    node.operand = operand;
    return node;
  }
}

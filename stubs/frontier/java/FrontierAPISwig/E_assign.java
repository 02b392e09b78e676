// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_assign extends Expression {
  private Expression lhs;
  private String op;
  private Expression rhs;

  public static E_assign create(EmitSourceRegion loc, type_t type, Expression lhs, int op, Expression rhs) {
    E_assign node = new E_assign();
    node.loc = loc;
    node.type = type;
    node.lhs = lhs;
    node.op = Names.of(BinaryOp.class, op);
    node.rhs = rhs;
    return node;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_binary extends Expression {
  private Expression lhs;
  private String op;
  private Expression rhs;

  public static E_binary create(EmitSourceRegion loc, type_t type, Expression lhs, int op, Expression rhs) {
    E_binary node = new E_binary();
    node.loc = loc;
    node.type = type;
    node.lhs = lhs;
    node.op = Names.of(BinaryOp.class, op);
    node.rhs = rhs;
    return node;
  }
}

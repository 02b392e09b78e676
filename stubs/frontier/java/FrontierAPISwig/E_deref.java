// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_deref extends Expression {
  private Expression pointer;

  public static E_deref create(EmitSourceRegion loc, type_t type, Expression pointer) {
    E_deref node = new E_deref();
    node.loc = loc;
    node.type = type;
    node.pointer = pointer;
    return node;
  }
}

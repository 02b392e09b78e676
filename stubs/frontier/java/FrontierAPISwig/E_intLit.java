// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_intLit extends Expression {
  private long value;
  private Expression original;

  public static E_intLit create(EmitSourceRegion loc, type_t type, long value) {
    E_intLit node = new E_intLit();
    node.loc = loc;
    node.type = type;
    node.value = value;
    return node;
  }

  public void setOriginal_expr(Expression original) {
    this.original = original;
  }
}

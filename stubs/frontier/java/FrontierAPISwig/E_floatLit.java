// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_floatLit extends Expression {
  private double value;
  private Expression original;

  public static E_floatLit create(EmitSourceRegion loc, type_t type, double value) {
    E_floatLit node = new E_floatLit();
    node.loc = loc;
    node.type = type;
    node.value = value;
    return node;
  }

  public void setOriginal_expr(Expression original) {
    this.original = original;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_stringLit extends Expression {
  private String value;
  private Expression original;

  public static E_stringLit create(EmitSourceRegion loc, type_t type, String value) {
    E_stringLit node = new E_stringLit();
    node.loc = loc;
    node.type = type;
    node.value = value;
    return node;
  }

  public void setOriginal_expr(Expression original) {
    this.original = original;
  }
}

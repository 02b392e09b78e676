// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_fieldAcc extends Expression {
  private Expression object;
  private field_t field;

  public static E_fieldAcc create(EmitSourceRegion loc, type_t type, Expression object, field_t field) {
    E_fieldAcc node = new E_fieldAcc();
    node.loc = loc;
    node.type = type;
    node.object = object;
    node.field = field;
    return node;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_classLit extends Expression {
  private type_t classType;

  public static E_classLit create(EmitSourceRegion loc, type_t type, type_t classType) {
    E_classLit node = new E_classLit();
    node.loc = loc;
    node.type = type;
    node.classType = classType;
    return node;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_new extends Expression {
  private NewInfo newInfo;

  public static E_new create(EmitSourceRegion loc, type_t type, NewInfo newInfo) {
    E_new node = new E_new();
    node.loc = loc;
    node.type = type;
    node.newInfo = newInfo;
    return node;
  }
}

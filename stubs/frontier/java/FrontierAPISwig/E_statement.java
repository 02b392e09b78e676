// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_statement extends Expression {
  private S_compound body;

  public static E_statement create(EmitSourceRegion loc, type_t type, S_compound body) {
    E_statement node = new E_statement();
    node.loc = loc;
    node.type = type;
    node.body = body;
    return node;
  }
}

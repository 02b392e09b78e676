// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_variable extends Expression {
  private symbol_t symbol;

  public static E_variable create(EmitSourceRegion loc, type_t type, symbol_t symbol) {
    E_variable node = new E_variable();
    node.loc = loc;
    node.type = type;
    node.symbol = symbol;
    return node;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public abstract class symbol_t {
  String name;
  type_t type;
  EmitSourceRegion loc;
  int declFlags;

  public type_t get_type() {
    return type;
  }

  @Override
  public String toString() {
    return name;
  }
}

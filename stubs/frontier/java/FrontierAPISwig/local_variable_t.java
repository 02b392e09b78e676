// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class local_variable_t extends local_or_param_t {
  public static local_variable_t create(EmitSourceRegion loc, int lang, int declFlags, String name, type_t type,
      block_scope_t scope, int n0, Object x) {
    local_variable_t var = new local_variable_t();
    var.loc = loc;
    var.declFlags = declFlags;
    var.name = name;
    var.type = type;
    return var;
  }

  public void setType(type_t type) {
    this.type = type;
  }

  public boolean hasFlag(int declFlag) {
    return (declFlags & declFlag) != 0;
  }

  public EmitSourceRegion getLoc() {
    return loc;
  }
}

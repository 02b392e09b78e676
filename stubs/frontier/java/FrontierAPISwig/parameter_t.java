// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class parameter_t extends local_or_param_t {
  public static parameter_t create(EmitSourceRegion loc, int declFlags, String name, type_t type, fe_function_t owner,
      int index, Object x) {
    parameter_t param = new parameter_t();
    param.loc = loc;
    param.declFlags = declFlags;
    param.name = name;
    param.type = type;
    owner.params.add(param);
    return param;
  }
}

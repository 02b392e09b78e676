// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public abstract class class_type_t extends type_t {
  public fe_class_type_t asfe_class_type_tC() {
    return (fe_class_type_t) this;
  }
}

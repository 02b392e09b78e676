// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public abstract class type_t {
  public scalar_type_t ifscalar_type_tC() {
    return this instanceof scalar_type_t ? (scalar_type_t) this : null;
  }

  public pointer_type_t ifpointer_type_tC() {
    return this instanceof pointer_type_t ? (pointer_type_t) this : null;
  }

  public pointer_type_t aspointer_type_tC() {
    return (pointer_type_t) this;
  }

  public class_type_t asclass_type_tC() {
    return (class_type_t) this;
  }

  public boolean is_void() {
    return false;
  }

  public String kindName() {
    return getClass().getSimpleName();
  }
}

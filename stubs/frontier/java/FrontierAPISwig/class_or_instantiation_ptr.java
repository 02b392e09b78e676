// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

/** The parent handle that fe_class_type_t.asclass_or_instantiation_ptr returns. */
public class class_or_instantiation_ptr {
  final fe_class_type_t type;

  class_or_instantiation_ptr(fe_class_type_t type) {
    this.type = type;
  }
}

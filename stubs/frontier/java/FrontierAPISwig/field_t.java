// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class field_t extends symbol_t {
  public static final int not_a_bit_field = -1;

  int access;
  int index;
  int offset;
  vector_annotation_t annotations;
}

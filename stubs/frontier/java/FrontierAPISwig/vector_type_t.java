// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.List;

public class vector_type_t {
  final List<type_t> elements = new ArrayList<>();

  public static vector_type_t create() {
    return new vector_type_t();
  }

  public void push_back(type_t element) {
    elements.add(element);
  }
}

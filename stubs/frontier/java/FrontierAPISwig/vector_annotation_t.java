// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.List;

public class vector_annotation_t {
  final List<Annotation> elements = new ArrayList<>();

  public static vector_annotation_t create() {
    return new vector_annotation_t();
  }

  public void push_back(Annotation element) {
    elements.add(element);
  }
}

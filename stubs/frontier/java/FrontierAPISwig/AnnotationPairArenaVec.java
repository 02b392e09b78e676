// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.List;

public class AnnotationPairArenaVec {
  final List<AnnotationPair> elements = new ArrayList<>();

  public static AnnotationPairArenaVec create() {
    return new AnnotationPairArenaVec();
  }

  public void push_back(AnnotationPair element) {
    elements.add(element);
  }
}

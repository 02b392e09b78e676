// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.List;

public class IN_aggregate extends Initializer {
  private List<Initializer> elements;

  public static IN_aggregate create(List<Initializer> elements, Object x) {
    IN_aggregate node = new IN_aggregate();
    node.elements = elements == null ? null : new ArrayList<>(elements);
    return node;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.List;

public class TuplePattern extends PatternAST {
  private List<PatternAST> elements;

  public static TuplePattern create(EmitSourceRegion loc, List<PatternAST> elements) {
    TuplePattern node = new TuplePattern();
    node.loc = loc;
    node.elements = elements == null ? null : new ArrayList<>(elements);
    return node;
  }
}

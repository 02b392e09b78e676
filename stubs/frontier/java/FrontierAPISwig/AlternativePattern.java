// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.List;

public class AlternativePattern extends PatternAST {
  private List<PatternAST> alternatives;

  public static AlternativePattern create(EmitSourceRegion loc, List<PatternAST> alternatives) {
    AlternativePattern node = new AlternativePattern();
    node.loc = loc;
    node.alternatives = alternatives == null ? null : new ArrayList<>(alternatives);
    return node;
  }
}

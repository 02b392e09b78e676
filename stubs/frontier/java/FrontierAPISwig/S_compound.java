// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.List;

public class S_compound extends Statement {
  private List<Statement> stmts;

  public static S_compound create(EmitSourceRegion loc, List<Statement> stmts, block_scope_t scope) {
    S_compound node = new S_compound();
    node.loc = loc;
    node.stmts = stmts == null ? null : new ArrayList<>(stmts);
    return node;
  }

  public List<Statement> getStmts() {
    return stmts;
  }
}

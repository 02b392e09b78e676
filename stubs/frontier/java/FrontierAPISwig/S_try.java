// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.List;

public class S_try extends Statement {
  private Statement body;
  private List<Handler> handlers;
  private S_compound finalizer;

  public static S_try create(EmitSourceRegion loc, Statement body, List<Handler> handlers, S_compound finalizer, Object x) {
    S_try node = new S_try();
    node.loc = loc;
    node.body = body;
    node.handlers = handlers == null ? null : new ArrayList<>(handlers);
    node.finalizer = finalizer;
    return node;
  }
}

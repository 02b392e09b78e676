// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_forEach extends Statement {
  private String foreachKind;
  private Statement lowered;
  private FV_decl loopVar;
  private Expression iterable;
  private Statement body;

  public static S_forEach create(EmitSourceRegion loc, int foreachKind, Statement lowered, FV_decl loopVar, Expression iterable, Statement body) {
    S_forEach node = new S_forEach();
    node.loc = loc;
    node.foreachKind = Names.of(ForeachKind.class, foreachKind);
    node.lowered = lowered;
    node.loopVar = loopVar;
    node.iterable = iterable;
    node.body = body;
    return node;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_for extends Statement {
  private Statement init;
  private Condition cond;
  private Statement step;
  private S_compound body;

  public static S_for create(EmitSourceRegion loc, Statement init, Condition cond, Statement step, S_compound body, block_scope_t scope) {
    S_for node = new S_for();
    node.loc = loc;
    node.init = init;
    node.cond = cond;
    node.step = step;
    node.body = body;
    return node;
  }
}

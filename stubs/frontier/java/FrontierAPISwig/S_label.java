// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_label extends Statement {
  String name;
  private String labelScope;
  private Statement stmt;

  public static S_label createc(EmitSourceRegion loc, Statement stmt, String name, int labelScope) {
    S_label node = new S_label();
    node.loc = loc;
    node.stmt = stmt;
    node.name = name;
    node.labelScope = Names.of(LabelScope.class, labelScope);
    return node;
  }

  public Statement getStmt() {
    return stmt;
  }

  public void setStmt(Statement stmt) {
    this.stmt = stmt;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_caseFromPatternAST extends Statement {
  private PatternAST pattern;
  private Expression guard;

  public static S_caseFromPatternAST create(EmitSourceRegion loc, PatternAST pattern) {
    S_caseFromPatternAST node = new S_caseFromPatternAST();
    node.loc = loc;
    node.pattern = pattern;
    return node;
  }

  public void setGuardExpr(Expression guard) {
    this.guard = guard;
  }

  public Expression getGuardExpr() {
    return guard;
  }

  public PatternAST getPattern() {
    return pattern;
  }
}

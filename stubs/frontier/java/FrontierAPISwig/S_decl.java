// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_decl extends Statement {
  private Declaration decl;

  public static S_decl create(EmitSourceRegion loc, Declaration decl) {
    S_decl node = new S_decl();
    node.loc = loc;
    node.decl = decl;
    return node;
  }

  public Declaration getDecl() {
    return decl;
  }
}

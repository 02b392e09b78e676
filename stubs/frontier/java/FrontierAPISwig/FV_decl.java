// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class FV_decl {
  private Declaration decl;

  public static FV_decl create(Declaration decl) {
    FV_decl node = new FV_decl();
    node.decl = decl;
    return node;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public abstract class Initializer {

  public IN_expr asIN_exprC() {
    return (IN_expr) this;
  }
}

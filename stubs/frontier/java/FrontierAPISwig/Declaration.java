// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class Declaration {
  private variable_t var;
  private Initializer init;

  public static Declaration create(variable_t var, Initializer init) {
    Declaration node = new Declaration();
    node.var = var;
    node.init = init;
    return node;
  }

  public Initializer getInit() {
    return init;
  }
}

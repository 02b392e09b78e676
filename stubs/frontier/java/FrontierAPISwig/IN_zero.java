// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class IN_zero extends Initializer {

  public static IN_zero create() {
    IN_zero node = new IN_zero();
    return node;
  }
}

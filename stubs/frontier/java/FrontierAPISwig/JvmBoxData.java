// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class JvmBoxData extends BoxData {
  private String boxKind;
  private fe_function_t boxMethod;
  private fe_function_t unboxMethod;

  public static JvmBoxData create(int boxKind, fe_function_t boxMethod, fe_function_t unboxMethod) {
    JvmBoxData node = new JvmBoxData();
    node.boxKind = Names.of(BoxKind.class, boxKind);
    node.boxMethod = boxMethod;
    node.unboxMethod = unboxMethod;
    return node;
  }
}

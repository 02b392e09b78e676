// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class BaseClassInit extends CtorInit {
  private IN_ctor ctorCall;
  private fe_class_type_t baseClass;

  public static BaseClassInit create(EmitSourceRegion loc, IN_ctor ctorCall, fe_class_type_t baseClass) {
    BaseClassInit node = new BaseClassInit();
    node.loc = loc;
    node.ctorCall = ctorCall;
    node.baseClass = baseClass;
    return node;
  }
}

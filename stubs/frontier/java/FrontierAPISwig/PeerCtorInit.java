// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class PeerCtorInit extends CtorInit {
  private IN_ctor ctorCall;

  public static PeerCtorInit create(EmitSourceRegion loc, IN_ctor ctorCall) {
    PeerCtorInit node = new PeerCtorInit();
    node.loc = loc;
    node.ctorCall = ctorCall;
    return node;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class S_skip extends Statement {
  private String skipType;

  public static S_skip create(EmitSourceRegion loc, int skipType) {
    S_skip node = new S_skip();
    node.loc = loc;
    node.skipType = Names.of(SkipType.class, skipType);
    return node;
  }
}

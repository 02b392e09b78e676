// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class BoxKind {
  public static final int BK_BOX = 0;
  public static final int BK_UNBOX = 1;

  private BoxKind() {
  }
}

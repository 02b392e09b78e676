// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class CondExprKind {
  public static final int CEK_TERNARY = 0;

  private CondExprKind() {
  }
}

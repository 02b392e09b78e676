// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class CastKind {
  public static final int CK_IMPLICIT = 0;
  public static final int CK_EXPLICIT = 1;

  private CastKind() {
  }
}

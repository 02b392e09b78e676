// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class PossiblyImplicit {
  public static final int PI_EXPLICIT = 0;
  public static final int PI_IMPLICIT = 1;

  private PossiblyImplicit() {
  }
}

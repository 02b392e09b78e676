// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class SkipType {
  public static final int ST_PLACEHOLDER = 0;

  private SkipType() {
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class LabelScope {
  public static final int LS_UNSCOPED = 0;

  private LabelScope() {
  }
}

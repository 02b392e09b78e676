// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class TU_LANG {
  public static final int TU_LANG_SCALA = 0;

  private TU_LANG() {
  }
}

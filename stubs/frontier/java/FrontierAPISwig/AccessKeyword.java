// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class AccessKeyword {
  public static final int AK_PUBLIC = 0;
  public static final int AK_PROTECTED = 1;
  public static final int AK_PRIVATE = 2;

  private AccessKeyword() {
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class ClassKey {
  public static final int CK_CLASS = 0;
  public static final int CK_INTERFACE = 1;
  public static final int CK_ANNOTATION = 2;
  public static final int CK_ENUM = 3;
  public static final int CK_ARRAY = 4;

  private ClassKey() {
  }
}

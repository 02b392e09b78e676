// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class UnaryOp {
  public static final int UNY_PLUS = 0;
  public static final int UNY_MINUS = 1;
  public static final int UNY_BITNOT = 2;
  public static final int UNY_NOT = 3;

  private UnaryOp() {
  }
}

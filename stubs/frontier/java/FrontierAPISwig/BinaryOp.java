// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class BinaryOp {
  public static final int BIN_ASSIGN = 0;
  public static final int BIN_PLUS = 1;
  public static final int BIN_MINUS = 2;
  public static final int BIN_MULT = 3;
  public static final int BIN_DIV = 4;
  public static final int BIN_MOD = 5;
  public static final int BIN_LESS = 6;
  public static final int BIN_LESSEQ = 7;
  public static final int BIN_GREATER = 8;
  public static final int BIN_GREATEREQ = 9;
  public static final int BIN_EQUAL = 10;
  public static final int BIN_NOTEQUAL = 11;
  public static final int BIN_BITAND = 12;
  public static final int BIN_BITOR = 13;
  public static final int BIN_BITXOR = 14;
  public static final int BIN_LSHIFT = 15;
  public static final int BIN_RSHIFT = 16;
  public static final int BIN_URSHIFT = 17;
  public static final int BIN_AND = 18;
  public static final int BIN_OR = 19;
  public static final int BIN_STRCAT = 20;

  private BinaryOp() {
  }
}

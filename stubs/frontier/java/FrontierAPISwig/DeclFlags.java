// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

/** Bit flags, ORed together. */
public final class DeclFlags {
  public static final int DF_NONE = 0;
  public static final int DF_FINAL = 1 << 0;
  public static final int DF_VIRTUAL = 1 << 1;
  public static final int DF_ACCESSOR = 1 << 2;
  public static final int DF_PURE_ABSTRACT = 1 << 3;
  public static final int DF_COMPILER_GENERATED = 1 << 4;
  public static final int DF_SYNCHRONIZED = 1 << 5;
  public static final int DF_BRIDGE_METHOD = 1 << 6;
  public static final int DF_ANNOTATED = 1 << 7;
  public static final int DF_STATIC = 1 << 8;

  private DeclFlags() {
  }
}

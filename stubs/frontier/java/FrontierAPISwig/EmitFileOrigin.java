// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class EmitFileOrigin {
  public static final int EFO_USER = 0;

  private EmitFileOrigin() {
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class EmitFileKind {
  public static final int EFK_SOURCE = 0;

  private EmitFileKind() {
  }
}

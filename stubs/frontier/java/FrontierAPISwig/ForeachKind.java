// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class ForeachKind {
  public static final int FK_SCALA_FOR = 0;

  private ForeachKind() {
  }
}

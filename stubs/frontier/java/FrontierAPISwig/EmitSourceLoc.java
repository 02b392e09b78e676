// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class EmitSourceLoc {
  final String path;
  final int line;
  final int column;

  EmitSourceLoc(String path, int line, int column) {
    this.path = path;
    this.line = line;
    this.column = column;
  }

  public static EmitSourceLoc create(String path, int line, int column) {
    return new EmitSourceLoc(path, line, column);
  }

  public static EmitSourceRegion getUnknownRegion() {
    return EmitSourceRegion.UNKNOWN;
  }

  public static EmitSourceRegion getBuiltinRegion() {
    return EmitSourceRegion.BUILTIN;
  }

  @Override
  public String toString() {
    return line + ":" + column;
  }
}

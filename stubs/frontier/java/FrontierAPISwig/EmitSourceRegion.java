// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class EmitSourceRegion {
  static final EmitSourceRegion UNKNOWN = new EmitSourceRegion(null, null);
  static final EmitSourceRegion BUILTIN = new EmitSourceRegion(null, null);

  private final EmitSourceLoc start;
  private final EmitSourceLoc end;

  private EmitSourceRegion(EmitSourceLoc start, EmitSourceLoc end) {
    this.start = start;
    this.end = end;
  }

  public static EmitSourceRegion create(EmitSourceLoc start, EmitSourceLoc end) {
    return new EmitSourceRegion(start, end);
  }

  public static EmitSourceRegion getUnknownRegion() {
    return UNKNOWN;
  }

  public boolean isUnknown() {
    return this == UNKNOWN;
  }

  public int getLine() {
    return start == null ? 0 : start.line;
  }

  public int getColumn() {
    return start == null ? 0 : start.column;
  }

  @Override
  public String toString() {
    if (this == UNKNOWN) {
      return "unknown";
    }
    if (this == BUILTIN) {
      return "builtin";
    }
    return start + "-" + end;
  }
}

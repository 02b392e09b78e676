// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.Locale;

public abstract class PatternAST {
  /** One kind for each subclass, named after it. */
  public enum Kind {
    EXPRPATTERN, WILDCARDPATTERN, STARPATTERN, NAMEDPATTERN, ISPATTERN, TUPLEPATTERN, ALTERNATIVEPATTERN,
    TAGGEDUNIONPATTERN
  }

  EmitSourceRegion loc;

  public Kind kind() {
    return Kind.valueOf(getClass().getSimpleName().toUpperCase(Locale.ROOT));
  }

  public EmitSourceRegion getLoc() {
    return loc;
  }
}

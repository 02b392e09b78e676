// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.Locale;

public abstract class Statement {
  /** One kind for each subclass, named after it. */
  public enum Kind {
    S_COMPOUND, S_EXPR, S_RESULT, S_RETURN, S_DECL, S_LABEL, S_GOTO, S_SKIP, S_WHILE, S_DOWHILE, S_FOR, S_FOREACH,
    S_SWITCH, S_CASE, S_CASEFROMPATTERNAST, S_DEFAULT, S_BREAK, S_TRY, S_SYNCHRONIZED
  }

  EmitSourceRegion loc;
  private String implicit;

  public Kind kind() {
    return Kind.valueOf(getClass().getSimpleName().toUpperCase(Locale.ROOT));
  }

  public EmitSourceRegion getLoc() {
    return loc;
  }

  public void setIsImplicit(int possiblyImplicit) {
    implicit = Names.of(PossiblyImplicit.class, possiblyImplicit);
  }

  public S_label ifS_labelC() {
    return this instanceof S_label ? (S_label) this : null;
  }

  public S_decl asS_declC() {
    return (S_decl) this;
  }
}

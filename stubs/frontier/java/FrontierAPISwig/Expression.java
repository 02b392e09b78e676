// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.Locale;

public abstract class Expression {
  /** One kind for each subclass, named after it. */
  public enum Kind {
    E_INTLIT, E_FLOATLIT, E_STRINGLIT, E_CLASSLIT, E_VARIABLE, E_FUNCALL, E_ASSIGN, E_BINARY, E_UNARY, E_CAST,
    E_DEREF, E_FIELDACC, E_NEW, E_STATEMENT, E_DUP, E_ARRAYLENGTH, E_SUBSCRIPT, E_INSTANCEOF, E_COND, E_THROW, E_BOX
  }

  EmitSourceRegion loc;
  type_t type;
  private String implicit;

  public Kind kind() {
    return Kind.valueOf(getClass().getSimpleName().toUpperCase(Locale.ROOT));
  }

  public EmitSourceRegion getLoc() {
    return loc;
  }

  public void setLoc(EmitSourceRegion loc) {
    this.loc = loc;
  }

  public type_t getType() {
    return type;
  }

  public void setType(type_t type) {
    this.type = type;
  }

  public void setIsImplicit(int possiblyImplicit) {
    implicit = Names.of(PossiblyImplicit.class, possiblyImplicit);
  }

  public Expression convertToPossiblyImplicitExpression(int possiblyImplicit) {
    setIsImplicit(possiblyImplicit);
    return this;
  }

  public E_intLit asE_intLit() {
    return (E_intLit) this;
  }

  public E_floatLit asE_floatLit() {
    return (E_floatLit) this;
  }

  public E_stringLit asE_stringLit() {
    return (E_stringLit) this;
  }

  public E_funCall asE_funCall() {
    return (E_funCall) this;
  }
}

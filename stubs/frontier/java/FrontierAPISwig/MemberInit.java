// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class MemberInit extends CtorInit {
  private Initializer init;
  private field_t field;
  private String syntacticForm;
  private String implicit;

  public static MemberInit create(EmitSourceRegion loc, Initializer init, field_t field, int syntacticForm) {
    MemberInit node = new MemberInit();
    node.loc = loc;
    node.init = init;
    node.field = field;
    node.syntacticForm = Names.of(MemberInitSyntacticForm.class, syntacticForm);
    return node;
  }

  public void setIsImplicit(int possiblyImplicit) {
    this.implicit = Names.of(PossiblyImplicit.class, possiblyImplicit);
  }
}

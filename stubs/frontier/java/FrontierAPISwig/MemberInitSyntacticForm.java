// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class MemberInitSyntacticForm {
  public static final int MISF_COMPILER_GENERATED = 0;

  private MemberInitSyntacticForm() {
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public final class XrefVerb {
  public static final int DECLARE = 0;
  public static final int USE = 1;
  public static final int CALL = 2;

  private XrefVerb() {
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.List;

/** The state of one run of the front end, with the translation units it created. */
public class PerInvocationInfo {
  private static PerInvocationInfo current;

  final int lang;
  boolean enableXrefs = true;
  private final TypeGen typeGen = new TypeGen();
  private final TypeCache typeCache = new TypeCache();
  final List<TranslationUnit> units = new ArrayList<>();

  private PerInvocationInfo(int lang) {
    this.lang = lang;
  }

  public static PerInvocationInfo create(int lang) {
    current = new PerInvocationInfo(lang);
    return current;
  }

  public static PerInvocationInfo getInvocInfo() {
    return current;
  }

  public void setEnableXrefs(boolean b) {
    enableXrefs = b;
  }

  public TypeGen getTypeGen() {
    return typeGen;
  }

  public TypeCache getTypeCache() {
    return typeCache;
  }
}

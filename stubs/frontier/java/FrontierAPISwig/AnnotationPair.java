// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class AnnotationPair {
  private String name;
  private Initializer value;
  private String possiblyImplicit;

  public static AnnotationPair createc(String name, Initializer value, int possiblyImplicit) {
    AnnotationPair node = new AnnotationPair();
    node.name = name;
    node.value = value;
    node.possiblyImplicit = Names.of(PossiblyImplicit.class, possiblyImplicit);
    return node;
  }
}

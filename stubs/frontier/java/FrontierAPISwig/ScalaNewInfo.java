// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class ScalaNewInfo extends NewInfo {
  private Initializer init;
  private fe_class_type_t allocatedClass;
  private String possiblyImplicit;

  public static ScalaNewInfo create(Initializer init, fe_class_type_t allocatedClass, int possiblyImplicit) {
    ScalaNewInfo node = new ScalaNewInfo();
    node.init = init;
    node.allocatedClass = allocatedClass;
    node.possiblyImplicit = Names.of(PossiblyImplicit.class, possiblyImplicit);
    return node;
  }
}

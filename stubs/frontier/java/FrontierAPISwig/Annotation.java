// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class Annotation {
  private fe_class_type_t annotationClass;
  private AnnotationPairArenaVec contents;

  public static Annotation create(fe_class_type_t annotationClass) {
    Annotation node = new Annotation();
    node.annotationClass = annotationClass;
    return node;
  }

  public void setContents(AnnotationPairArenaVec contents) {
    this.contents = contents;
  }
}

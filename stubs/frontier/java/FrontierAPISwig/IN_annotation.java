// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class IN_annotation extends Initializer {
  private Annotation annotation;

  public static IN_annotation create(Annotation annotation) {
    IN_annotation node = new IN_annotation();
    node.annotation = annotation;
    return node;
  }
}

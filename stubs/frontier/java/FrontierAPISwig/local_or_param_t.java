// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public abstract class local_or_param_t extends variable_t {
  vector_annotation_t annotations;

  public String get_name() {
    return name;
  }

  public type_t getType() {
    return type;
  }

  public void setAnnotations(vector_annotation_t annotations) {
    this.annotations = annotations;
  }
}

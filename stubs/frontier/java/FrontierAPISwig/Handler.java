// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class Handler {
  private local_variable_t catchVar;
  private vector_type_t multiCatchTypes;
  private S_compound body;

  public static Handler create(local_variable_t catchVar, vector_type_t multiCatchTypes, Object x, Object y, Object z, S_compound body) {
    Handler node = new Handler();
    node.catchVar = catchVar;
    node.multiCatchTypes = multiCatchTypes;
    node.body = body;
    return node;
  }
}

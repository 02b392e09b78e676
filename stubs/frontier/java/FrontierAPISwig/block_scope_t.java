// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class block_scope_t {
  public static block_scope_t create(fe_function_t function, block_scope_t parent, boolean isForConditionScope,
      boolean isCatchScope) {
    return new block_scope_t();
  }
}

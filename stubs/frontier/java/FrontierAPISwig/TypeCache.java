// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

/** What PerInvocationInfo.getTypeCache hands back to function_type_t.get_function. */
public class TypeCache {
}

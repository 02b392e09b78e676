// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class function_type_t extends type_t {
  public static final class function_type_flags_t {
    public static final int FT_NONE = 0;
    public static final int FT_METHOD = 1;
    public static final int FT_VARARG_ARRAY = 2;

    private function_type_flags_t() {
    }
  }

  private final List<type_t> paramTypes;
  final type_t returnType;
  private final byte flags;

  private function_type_t(List<type_t> paramTypes, type_t returnType, byte flags) {
    this.paramTypes = paramTypes;
    this.returnType = returnType;
    this.flags = flags;
  }

  public static function_type_t get_function(vector_type_t paramTypes, type_t returnType, byte ftFlags,
      BitmapByte bitmap, Object x, TypeCache cache) {
    return new function_type_t(new ArrayList<>(paramTypes.elements), returnType, ftFlags);
  }

  @Override
  public String toString() {
    String params = paramTypes.stream().map(String::valueOf).collect(Collectors.joining(", ", "(", ")"));
    String varargs = (flags & function_type_flags_t.FT_VARARG_ARRAY) != 0 ? "..." : "";
    return params.substring(0, params.length() - 1) + varargs + ") -> " + returnType;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.List;

public class fe_function_t extends symbol_t {
  int access;
  boolean isCtor;
  fe_class_type_t owner;
  final List<parameter_t> params = new ArrayList<>();
  S_compound body;
  List<CtorInit> inits;

  public static fe_function_t create(int lang, int declFlags, String name, EmitSourceRegion loc, function_type_t type,
      int access, boolean isCtor, boolean b, Object x) {
    fe_function_t function = new fe_function_t();
    function.declFlags = declFlags;
    function.name = name;
    function.loc = loc;
    function.type = type;
    function.access = access;
    function.isCtor = isCtor;
    return function;
  }

  public String get_name() {
    return name;
  }

  public EmitSourceRegion getDeclLoc() {
    return loc;
  }

  public type_t get_return_type() {
    return ((function_type_t) type).returnType;
  }

  public boolean is_ctor() {
    return isCtor;
  }

  public boolean is_static_method() {
    return hasFlag(DeclFlags.DF_STATIC);
  }

  public boolean is_virtual() {
    return hasFlag(DeclFlags.DF_VIRTUAL);
  }

  public boolean hasFlag(int declFlag) {
    return (declFlags & declFlag) != 0;
  }

  public fe_class_type_t get_owner_class() {
    return owner;
  }

  /** null: the body was dropped after a recoverable error. */
  public void setBody(S_compound body) {
    this.body = body;
  }

  public void setInits(List<CtorInit> inits) {
    this.inits = new ArrayList<>(inits);
  }
}

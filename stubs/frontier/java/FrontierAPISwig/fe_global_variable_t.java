// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class fe_global_variable_t extends variable_t {
  int access;
  vector_annotation_t annotations;
  Declaration decl;

  public static fe_global_variable_t create(int lang, int declFlags, int access, String name, type_t type,
      EmitSourceRegion loc, Object x) {
    fe_global_variable_t global = new fe_global_variable_t();
    global.declFlags = declFlags;
    global.access = access;
    global.name = name;
    global.type = type;
    global.loc = loc;
    return global;
  }

  public void setDeclAst(Declaration decl) {
    this.decl = decl;
  }
}

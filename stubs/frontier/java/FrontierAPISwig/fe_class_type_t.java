// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.List;

public class fe_class_type_t extends class_type_t {
  final String name;
  final EmitSourceRegion loc;
  final int classKey;
  final int declFlags;
  final int access;
  type_t vmRef;
  private type_t arrayElement;
  int arrayDims;
  vector_annotation_t annotations;
  final List<fe_function_t> methods = new ArrayList<>();
  final List<fe_class_type_t> parents = new ArrayList<>();
  final List<fe_global_variable_t> staticFields = new ArrayList<>();
  final List<field_t> fields = new ArrayList<>();

  private fe_class_type_t(String name, EmitSourceRegion loc, int classKey, int declFlags, int access) {
    this.name = name;
    this.loc = loc;
    this.classKey = classKey;
    this.declFlags = declFlags;
    this.access = access;
  }

  public static fe_class_type_t create(String name, EmitSourceRegion loc, int lang, int classKey, int declFlags,
      int access, int n0) {
    return new fe_class_type_t(name, loc, classKey, declFlags, access);
  }

  public String get_name() {
    return name;
  }

  public EmitSourceRegion getDeclLoc() {
    return loc;
  }

  public boolean hasFlag(int declFlag) {
    return (declFlags & declFlag) != 0;
  }

  public boolean is_array_class() {
    return classKey == ClassKey.CK_ARRAY;
  }

  public void setArrayElement(type_t elementType, int dims) {
    arrayElement = elementType;
    arrayDims = dims;
  }

  public type_t getArrayElement() {
    return arrayElement;
  }

  public void setClassAnnotations(vector_annotation_t annotations) {
    this.annotations = annotations;
  }

  public void addMethod(fe_function_t method, vector_annotation_t annotations) {
    method.owner = this;
    methods.add(method);
  }

  public void addSimpleParent(class_or_instantiation_ptr parent) {
    parents.add(parent.type);
  }

  public class_or_instantiation_ptr asclass_or_instantiation_ptr() {
    return new class_or_instantiation_ptr(this);
  }

  public void addStaticField(fe_global_variable_t singleton) {
    staticFields.add(singleton);
  }

  public fe_global_variable_t addStaticField(int lang, EmitSourceRegion loc, int declFlags, int access, String name,
      type_t type, vector_annotation_t annotations) {
    fe_global_variable_t global = fe_global_variable_t.create(lang, declFlags, access, name,
        type, loc, null);
    global.annotations = annotations;
    staticFields.add(global);
    return global;
  }

  public field_t addField(EmitSourceRegion loc, int declFlags, int access, String name, int index, type_t type,
      boolean b1, int bitFieldWidth, int offset, long l0, boolean b2, Object x, vector_annotation_t annotations) {
    field_t field = new field_t();
    field.loc = loc;
    field.declFlags = declFlags;
    field.access = access;
    field.name = name;
    field.index = index;
    field.type = type;
    field.offset = offset;
    field.annotations = annotations;
    fields.add(field);
    return field;
  }

  @Override
  public String toString() {
    return name;
  }
}

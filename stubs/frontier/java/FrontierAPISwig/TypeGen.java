// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

/** The scalar types of one invocation, sized as on the JVM. */
public class TypeGen {
  private final scalar_type_t voidType = new scalar_type_t("void", 0);
  private final pointer_type_t voidPointer = new pointer_type_t(voidType);
  private final scalar_type_t javaBoolean = new scalar_type_t("boolean", 1);
  private final scalar_type_t javaByte = new scalar_type_t("byte", 1);
  private final scalar_type_t javaShort = new scalar_type_t("short", 2);
  private final scalar_type_t javaChar = new scalar_type_t("char", 2);
  private final scalar_type_t javaInt = new scalar_type_t("int", 4);
  private final scalar_type_t javaLong = new scalar_type_t("long", 8);
  private final scalar_type_t javaFloat = new scalar_type_t("float", 4);
  private final scalar_type_t javaDouble = new scalar_type_t("double", 8);

  public type_t get_void() {
    return voidType;
  }

  public type_t get_void_p() {
    return voidPointer;
  }

  public type_t get_java_boolean() {
    return javaBoolean;
  }

  public type_t get_java_byte() {
    return javaByte;
  }

  public type_t get_java_short() {
    return javaShort;
  }

  public type_t get_java_char() {
    return javaChar;
  }

  public type_t get_java_int() {
    return javaInt;
  }

  public type_t get_java_long() {
    return javaLong;
  }

  public type_t get_java_float() {
    return javaFloat;
  }

  public type_t get_java_double() {
    return javaDouble;
  }

  /** One reference type for each class. */
  public type_t make_VM_ref(fe_class_type_t c) {
    if (c.vmRef == null) {
      c.vmRef = new pointer_type_t(c);
    }
    return c.vmRef;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringJoiner;

/** The names of the int constants, for the emit. */
final class Names {
  private Names() {
  }

  static String of(Class<?> holder, int value) {
    for (Field field : holder.getFields()) {
      try {
        if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class && field.getInt(null) == value) {
          return field.getName();
        }
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    return String.valueOf(value);
  }

  static String flags(int declFlags) {
    StringJoiner names = new StringJoiner("|");
    for (int bit = 1; bit != 0; bit <<= 1) {
      if ((declFlags & bit) != 0) {
        names.add(of(DeclFlags.class, bit));
      }
    }
    return declFlags == 0 ? "DF_NONE" : names.toString();
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.math.BigInteger;

/** A JVM reference, or void* for null and unit. */
public class pointer_type_t extends type_t {
  private final type_t pointedTo;

  pointer_type_t(type_t pointedTo) {
    this.pointedTo = pointedTo;
  }

  public BigInteger get_type_size() {
    return BigInteger.valueOf(8);
  }

  public type_t get_pointed_to() {
    return pointedTo;
  }

  @Override
  public String toString() {
    return pointedTo + "*";
  }
}

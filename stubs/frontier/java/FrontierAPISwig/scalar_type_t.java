// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.math.BigInteger;

public class scalar_type_t extends type_t {
  private final String name;
  private final int size;

  scalar_type_t(String name, int size) {
    this.name = name;
    this.size = size;
  }

  public BigInteger get_type_size() {
    return BigInteger.valueOf(size);
  }

  @Override
  public boolean is_void() {
    return size == 0;
  }

  @Override
  public String toString() {
    return name;
  }
}

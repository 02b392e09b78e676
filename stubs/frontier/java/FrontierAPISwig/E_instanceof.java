// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

public class E_instanceof extends Expression {
  private Expression operand;
  private type_t testedType;

  public static E_instanceof create(EmitSourceRegion loc, type_t type, Expression operand, type_t testedType) {
    E_instanceof node = new E_instanceof();
    node.loc = loc;
    node.type = type;
    node.operand = operand;
    node.testedType = testedType;
    return node;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.List;

public class E_funCall extends Expression {
  private Expression function;
  private List<Expression> args;
  private boolean methodCall;
  private boolean emitTimeVirtual;

  public static E_funCall create(EmitSourceRegion loc, type_t type, Expression function, List<Expression> args) {
    E_funCall node = new E_funCall();
    node.loc = loc;
    node.type = type;
    node.function = function;
    node.args = args == null ? null : new ArrayList<>(args);
    return node;
  }

  /** The receiver of a method call is element 0. */
  public List<Expression> getArgs() {
    return args;
  }

  public void setArgs(List<Expression> args) {
    this.args = new ArrayList<>(args);
  }

  public void setIsMethodCall(boolean b) {
    methodCall = b;
  }

  public void setIsEmitTimeVirtual(boolean b) {
    emitTimeVirtual = b;
  }
}

// Stand-in for the maker's FrontierAPISwig binding (see stubs/frontier/README.md).
package FrontierAPISwig;

import java.util.ArrayList;
import java.util.List;

public class IN_ctor extends Initializer {
  private fe_function_t ctor;
  private Expression enclosingInstance;
  private List<Expression> args;
  private List<Expression> capturedLocals;

  public static IN_ctor create(fe_function_t ctor, Expression enclosingInstance, List<Expression> args, List<Expression> capturedLocals) {
    IN_ctor node = new IN_ctor();
    node.ctor = ctor;
    node.enclosingInstance = enclosingInstance;
    node.args = args == null ? null : new ArrayList<>(args);
    node.capturedLocals = capturedLocals == null ? null : new ArrayList<>(capturedLocals);
    return node;
  }

  public fe_function_t getCtorVar() {
    return ctor;
  }
}

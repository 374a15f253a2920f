package org.ocamljava.runtime.kernel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;

import org.ocamljava.runtime.values.Value;

/**
 * Stand-in for the runtime these compiled modules are linked against: application of a closure to
 * any number of arguments.
 */
public final class NativeApply {

  /**
   * Exactly the arity runs the closure's code, with the closure itself as last argument when the
   * code takes one more parameter than the arity; fewer arguments give a closure waiting for the
   * rest; more apply the result of the first arity arguments to the others.
   */
  public static Value apply(Value f, Value... args) throws Fail$Exception, Fatal$Exception {
    MethodHandle code = f.getClosureCode();
    int arity = f.getClosureArity();
    if (code.type().parameterCount() > arity) {
      code = MethodHandles.insertArguments(code, arity, f);
    }
    if (args.length < arity) {
      return Value.createClosure(MethodHandles.insertArguments(code, 0, (Object[]) args), arity - args.length);
    }
    Value result;
    try {
      result = (Value) code.invokeWithArguments((Object[]) Arrays.copyOf(args, arity));
    } catch (Fail$Exception | Fatal$Exception | RuntimeException | Error passed) {
      throw passed;
    } catch (Throwable cause) {
      throw new Fatal$Exception(cause);
    }
    return args.length == arity ? result : apply(result, Arrays.copyOfRange(args, arity, args.length));
  }
}

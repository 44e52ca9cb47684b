package app.functional;

import app.lang.FunctionBase;

/**
 * Function taking one Object argument and returning an Object result.
 */
public interface UnaryFunction extends FunctionBase {
    Object applyUnary(Object arg0);
}

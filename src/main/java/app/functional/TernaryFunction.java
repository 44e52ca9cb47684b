package app.functional;

import app.lang.FunctionBase;

/**
 * Function taking three Object arguments and returning an Object result.
 */
public interface TernaryFunction extends FunctionBase {
    Object applyTernary(Object arg0, Object arg1, Object arg2);
}

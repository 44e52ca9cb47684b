package app.functional;

import app.lang.FunctionBase;

/**
 * Function taking two Object arguments and returning an Object result.
 */
public interface BinaryFunction extends FunctionBase {
    Object applyBinary(Object arg0, Object arg1);
}

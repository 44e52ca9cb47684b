package app.lang;

/**
 * Marks the untyped functions of app.functional.
 */
public interface FunctionBase {
}

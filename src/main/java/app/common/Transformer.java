package app.common;

public interface Transformer<F, T> {
    T apply(F input);
}

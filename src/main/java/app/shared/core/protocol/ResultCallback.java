package app.shared.core.protocol;

/** Receives the result of a step that ends later, such as a choice in a dialog. */
public interface ResultCallback<T> {
    void onResult(T result);
}

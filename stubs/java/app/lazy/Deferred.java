package app.lazy;

/** Stand-in for a library's lazily supplied value (a Supplier-like type); only held, never called here. */
public interface Deferred<T> {
    T get();
}

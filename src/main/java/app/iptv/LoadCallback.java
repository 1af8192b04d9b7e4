/*
 * Receives the outcome of a load: onSuccess with the result or onError with a LoadException.
 */
package app.iptv;

public interface LoadCallback<T> {
    void onSuccess(T result);

    void onError(LoadException error);
}

/*
 * Marker interface for the providers that LazyProvider wraps and caches.
 */
package app.di;

public interface ScopedProvider extends javax.inject.Provider { }

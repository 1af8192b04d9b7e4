/*
 * Caches the first value from a wrapped ScopedProvider with double-checked locking on volatile
 * fields. get reads instance without a lock and only locks while it still holds the UNINITIALIZED
 * sentinel. Inside the lock it re-checks, calls the wrapped provider, stores the result and drops
 * the provider reference. of returns its argument as is when it is already a LazyProvider.
 */
package app.di;

/** Provedor que guarda o primeiro valor devolvido pelo provider envolvido. */
public final class LazyProvider implements javax.inject.Provider, dagger.Lazy {

    /**
     * Sentinel that no provider can return, so a provider that returns null is still cached as
     * null and never called again.
     */
    public static final Object UNINITIALIZED = new Object();

    public volatile ScopedProvider provider;
    public volatile Object instance = UNINITIALIZED;

    public LazyProvider(ScopedProvider provider) {
        this.provider = provider;
    }

    /** Evita envolver de novo um provider que já é um LazyProvider. */
    public static javax.inject.Provider of(ScopedProvider provider) {
        if ((Object) provider instanceof LazyProvider) {
            return provider;
        }
        return new LazyProvider(provider);
    }

    @Override
    public Object get() {
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    // Runs with the lock held, so a concurrent get on another thread waits here
                    // and then reads the stored result.
                    result = provider.get();
                    Object previous = instance;
                    // A non-sentinel value here means provider.get() re-entered this get on the
                    // same thread, because the monitor is reentrant, and stored a result first.
                    // The same object is accepted, but a different object fails.
                    if (previous != UNINITIALIZED && previous != result) {
                        throw new IllegalStateException(
                                "Scoped provider was invoked recursively returning different results: "
                                        + previous
                                        + " & "
                                        + result
                                        + ". This is likely due to a circular dependency.");
                    }
                    instance = result;
                    // Later calls return at the first sentinel check and never reach
                    // provider.get(), so the wrapped provider can be released.
                    provider = null;
                }
            }
        }
        return result;
    }
}

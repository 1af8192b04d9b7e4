package app.di;

/** Provider que devolve sempre a mesma instância. */
public final class InstanceProvider implements ScopedProvider, dagger.Lazy {

    /**
     * Returned unchanged on every get. No new instance is ever created.
     */
    public final Object instance;

    public InstanceProvider(Object instance) {
        this.instance = instance;
    }

    @Override
    public Object get() {
        return instance;
    }
}

package app.config;

/**
 * Stand-in for a library builder that only a constructor of app.dispatch.MultiTaskHandler reads
 * (its role in the copied library code is unknown): the object it delegates to.
 */
public final class Builder {
    public Object delegate;
}

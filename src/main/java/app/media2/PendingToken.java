/*
 * Mutable single-field holder, so several objects can share and update one value.
 */
package app.media2;

/** Instante (elapsedRealtime) em que o carregamento atual começou; -1 quando não há carregamento. */
public final class PendingToken {
    public long value;
}

package app.episodes;

/**
 * The listener the DNS bridge reports its status to (MultiTaskHandler kind 5). The activity's
 * MainActivityEventListener is the one implementation.
 */
public interface Host {
}

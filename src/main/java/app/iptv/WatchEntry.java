/*
 * Mutable record whose numbers start at zero. updatedAt is the value EpisodeOrderComparator's
 * default branch sorts on, newest first.
 */
package app.iptv;

/**
 * Progresso e favorito de um item, salvo por provedor. Strings start empty.
 */
public final class WatchEntry {
    public String providerId = "";
    public String kind = "";
    public String id = "";
    public String parentId = "";
    public String categoryId = "";
    public boolean restricted;
    public boolean favorite;
    public double positionSeconds;
    public double durationSeconds;
    public long updatedAt;
}

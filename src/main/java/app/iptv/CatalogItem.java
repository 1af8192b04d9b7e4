/*
 * Plain mutable record with public fields and no methods, so any holder of a reference can change
 * any value, and nothing checks the values.
 */
package app.iptv;

/**
 * Item de catálogo (canal, filme, série, episódio). Strings start empty, not null, because the
 * repository calls isEmpty() on them without checks. locked is the list's adult flag, flagged a
 * second restriction mark, hidden a restricted category, adult "PIN needed now".
 */
public final class CatalogItem {
    public String providerId = "";
    public String kind = "";
    public String id = "";
    public String parentId = "";
    /**
     * number and the other numeric fields start at 0 and the booleans at false, so an unset number
     * cannot be told apart from a real 0.
     */
    public int number;
    public String name = "";
    public String imageUrl = "";
    public String categoryId = "";
    public String categoryName = "";
    public String groupTitle = "";
    public String containerExtension = "";
    public String directSource = "";
    public String plot = "";
    public String rating = "";
    public String genre = "";
    public String cast = "";
    public String director = "";
    public String year = "";
    public long addedAt;
    public int durationSecs;
    public boolean stale;
    public boolean locked;
    public boolean flagged;
    public boolean hidden;
    public boolean adult;
    public double resumePosition;
    public double resumeDuration;
}

/*
 * Plain mutable record of one catalog entry's identity, artwork, rating and genres.
 */
package app.iptv;

public final class ContentItem {
    public String kind;
    public String id;
    public String title;
    public String poster;
    public String backdrop;
    public int rating;
    public String genres;
}

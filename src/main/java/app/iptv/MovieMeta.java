/*
 * Plain movie metadata with non-null defaults; type starts as "movie" and rating as the string
 * "8.0".
 */
package app.iptv;

public final class MovieMeta {
    public String type = "movie";
    public String title = "";
    public String searchTitle = "";
    public String plot = "";
    public String rating = "8.0";
    public String year = "";
    public String genres = "";
    public String posterUrl = "";
    public String backdropUrl = "";
}

package app.iptv;

/**
 * type defaults to "movie" and rating to the text "8.0". Every other field starts empty.
 */
public final class MovieMeta {
    public String type = "movie";
    public String title = "";
    public String year = "";
    public String genre = "";
    public String rating = "8.0";
    public String synopsis = "";
    public String imageUrl = "";
    public String director = "";
    public String cast = "";
}

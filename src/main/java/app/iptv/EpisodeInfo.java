/*
 * Holds one episode's strings, flags and numbers with non-null defaults, and turns them into
 * display text or a CatalogItem. displayLabel and toMediaItem build the same
 * "T<season>:E<episode>" text, adding " — " and the episode title only when episodeTitle is
 * non-empty.
 */
package app.iptv;

public final class EpisodeInfo {
    public String title = "";
    public String showTitle = "";
    public String slug = "";
    public String season = "1";
    public String episode = "";
    public String episodeTitle = "";
    public String imageUrl = "";
    public String description = "";
    public String genre = "";
    public String language = "";
    public String country = "";
    public String container = "mp4";
    public String audioTrack = "";
    public String thumbnailUrl = "";
    public boolean hd;
    public boolean dubbed;
    public boolean subtitled;
    public boolean adult;
    public double rating;
    public double duration;

    public String displayLabel() {
        // Season "2", episode "5" and an empty episodeTitle give "T2:E5"; with "Pilot" the result
        // is "T2:E5 — Pilot".
        return "T" + this.season + ":E" + this.episode + (this.episodeTitle == null || this.episodeTitle.isEmpty() ? "" : " — " + this.episodeTitle);
    }

    /**
     * Builds a new CatalogItem of type "episode". Season and episode survive only inside name. A
     * source "Main" gives "Main · T2:E5 — Pilot", and a null or empty source drops the prefix.
     */
    public CatalogItem toMediaItem(String sourceLabel) {
        CatalogItem item = new CatalogItem();
        item.providerId = this.title;
        item.kind = "episode";
        item.id = this.slug;
        // Targets follow a fixed pairing rather than matching names: title goes to providerId,
        // thumbnailUrl to categoryId, hd to locked and dubbed to flagged.
        item.categoryId = this.thumbnailUrl;
        item.locked = this.hd;
        item.flagged = this.dubbed;
        item.parentId = this.showTitle;
        item.name = ((sourceLabel == null || sourceLabel.isEmpty() ? "" : sourceLabel + " · ") + "T" + this.season + ":E" + this.episode + (this.episodeTitle == null || this.episodeTitle.isEmpty() ? "" : " — " + this.episodeTitle));
        item.imageUrl = this.imageUrl;
        item.plot = this.description;
        // language, country, audioTrack and subtitled land in rating, year, directSource and
        // hidden, and the numeric rating and duration land in resumePosition and resumeDuration.
        item.rating = this.language;
        item.year = this.country;
        item.containerExtension = this.container;
        item.directSource = this.audioTrack;
        item.hidden = this.subtitled;
        item.adult = this.adult;
        item.resumePosition = this.rating;
        item.resumeDuration = this.duration;
        return item;
    }
}

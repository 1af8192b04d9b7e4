/*
 * Player preferences with defaults, plus sets of favorite and recent ids kept in insertion order;
 * copy makes a separate snapshot.
 */
package app.iptv;

import java.util.LinkedHashSet;

public final class PlayerSettings {
    public String quality = "auto";
    public String audioTrack = "auto";
    public String fitMode = "contain";
    public String locale = "pt-BR";
    public String deviceType = "device";
    public String userAgent = "";
    public String referer = "";
    public boolean showControls = true;
    public boolean showSubtitles = true;
    public boolean showTimeline = true;
    public boolean showNextButton = true;
    public boolean autoplay;
    public boolean keepScreenOn = true;
    /**
     * Volume starts at 0 while brightness starts at 100.
     */
    public int volume;
    public int brightness = 100;
    /**
     * LinkedHashSet keeps the order in which ids were first added and ignores duplicates.
     */
    public final LinkedHashSet favoriteIds = new LinkedHashSet();
    public final LinkedHashSet recentIds = new LinkedHashSet();

    /**
     * Copies every field one by one. The two sets are new LinkedHashSets filled with addAll, so
     * adding or removing ids in the copy leaves the original's sets unchanged, though the id
     * objects are shared. A new field must be copied here too, or copies will carry its default.
     */
    public PlayerSettings copy() {
        PlayerSettings copy = new PlayerSettings();
        copy.quality = this.quality;
        copy.audioTrack = this.audioTrack;
        copy.fitMode = this.fitMode;
        copy.locale = this.locale;
        copy.deviceType = this.deviceType;
        copy.showControls = this.showControls;
        copy.volume = this.volume;
        copy.showSubtitles = this.showSubtitles;
        copy.showTimeline = this.showTimeline;
        copy.showNextButton = this.showNextButton;
        copy.autoplay = this.autoplay;
        copy.keepScreenOn = this.keepScreenOn;
        copy.brightness = this.brightness;
        copy.userAgent = this.userAgent;
        copy.referer = this.referer;
        copy.favoriteIds.addAll(this.favoriteIds);
        copy.recentIds.addAll(this.recentIds);
        return copy;
    }
}

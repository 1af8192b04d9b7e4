/*
 * Describes one item to cast, built from a HeroSlide: it cleans the title, picks the start
 * position and infers a MIME type from the URL path's extension. DASH sources that carry request
 * headers are refused.
 */
package shop.narutoonline.red.android.cast;

import app.media2.HeroSlide;

import java.net.URI;
import java.util.Locale;

public final class CastMediaItem {

  public final HeroSlide source;
  public final String title;
  public final long startPositionMs;
  public final boolean autoPlay;
  public final String contentType;

  public CastMediaItem(HeroSlide source, String title, long startPositionMs) {
    this.source = source;
    String clean = title == null ? "" : title.replaceAll("[\\p{Cntrl}]", " ").trim();
    // Blank titles and titles containing "://" use the fixed label; other titles are capped at 160
    // characters.
    this.title = clean.isEmpty() || clean.contains("://")
        ? "DAL RED"
        : clean.substring(0, Math.min(160, clean.length()));
    // Sources with crossProtocolRedirects set start at 0; other negative positions clamp, so -500
    // becomes 0.
    this.startPositionMs = source.crossProtocolRedirects ? 0 : Math.max(0, startPositionMs);
    this.autoPlay = true;
    String path = URI.create(source.url).getPath().toLowerCase(Locale.US);
    // Queries are not part of getPath, so "x.m3u8?t=1" still matches HLS; unknown extensions fall
    // back to MP4.
    this.contentType = path.endsWith(".m3u8")
        ? "application/vnd.apple.mpegurl"
        : path.endsWith(".mpd")
            ? "application/dash+xml"
            : path.endsWith(".ts")
                ? "video/mp2t"
                : path.endsWith(".mkv")
                    ? "video/x-matroska"
                    : path.endsWith(".webm") ? "video/webm" : "video/mp4";
    if (contentType.equals("application/dash+xml") && !source.headers.isEmpty()) {
      throw new IllegalArgumentException("Authenticated DASH casting is unavailable");
    }
  }
}

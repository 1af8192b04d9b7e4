/*
 * Asks the subtitles endpoint for a title and maps each object in its "subtitles" array to a
 * ContentItem. Season and episode go into the query only when positive. A missing array gives an
 * empty list, and entries that are not objects are skipped.
 */
package app.iptv;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SubtitleFetchTask implements Callable {
    public final ContentRepository client;
    public final int season;
    public final String title;
    public final int episode;

    public SubtitleFetchTask(ContentRepository client, String title, int season, int episode) {
        this.client = client;
        this.title = title;
        this.season = season;
        this.episode = episode;
    }

    @Override
    public final Object call() throws LoadException {
        StringBuilder url = new StringBuilder("https://nimbus.example/v1/nimbus/subtitles?title=" + ApiClient.urlEncode(title));
        // Example: title "Dark", season 1, episode 3 gives "?title=Dark&s=1&e=3"; a season or
        // episode of 0 is left out.
        if (season > 0) {
            url.append("&s=").append(season);
        }
        if (episode > 0) {
            url.append("&e=").append(episode);
        }
        JSONObject response = client.client.fetchJsonObject(url.toString(), 12000);
        JSONArray jsonArray = response.optJSONArray("subtitles");
        ArrayList<ContentItem> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj != null) {
                    ContentItem item = new ContentItem();
                    // Fields start empty and are then overwritten, so a missing key leaves
                    // whatever optTrimmed returns for it.
                    item.id = "";
                    item.kind = "";
                    item.title = "";
                    item.poster = "";
                    item.backdrop = "";
                    item.genres = "";
                    item.id = ContentRepository.optTrimmed("id", obj);
                    // ContentItem fields are reused for subtitle data: kind holds the language
                    // code, title its label, poster the label, backdrop the release, rating the
                    // download count, and genres the URL.
                    item.kind = ContentRepository.optTrimmed("lang", obj);
                    item.title = ContentRepository.optTrimmed("langLabel", obj);
                    item.poster = ContentRepository.optTrimmed("label", obj);
                    item.backdrop = ContentRepository.optTrimmed("release", obj);
                    // A missing download count becomes 0.
                    item.rating = obj.optInt("downloads", 0);
                    ContentRepository.optTrimmed("srtUrl", obj);
                    ContentRepository.optTrimmed("vttUrl", obj);
                    item.genres = ContentRepository.optTrimmed("url", obj);
                    list.add(item);
                }
            }
        }
        return list;
    }
}

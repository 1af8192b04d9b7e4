/*
 * Fetches remote JSON and turns it into app objects, with kind choosing the job. Kind 0 reads
 * source as a ContentRepository and requests sports data for team. It then builds a SeriesGroup
 * from the current, upcoming, recent and next matches, caches it under team with the fetch time,
 * and returns it. Every other kind reads source as an ApiClient and team as the full request URL,
 * and maps the reply to an AppUpdateInfo that carries the refresh flag.
 */
package app.iptv;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import shop.narutoonline.red.android.AppUpdateInfo;

public final class ApiCallTask implements Callable {
    public final int kind;
    public final Object source;
    public final String team;
    public final boolean refresh;

    public ApiCallTask(int kind, Object source, String team, boolean refresh) {
        this.kind = kind;
        this.source = source;
        this.team = team;
        this.refresh = refresh;
    }

    @Override
    public final Object call() throws LoadException {
        switch (this.kind) {
            case 0:
                // The team is URL-encoded so spaces or accents survive the query string; refresh
                // only adds "&refresh=1" when true.
                String endpoint = "https://nimbus.example/api/nimbus/sports?team=" + ApiClient.urlEncode(this.team) + (this.refresh ? "&refresh=1" : "");
                JSONObject response = ((ContentRepository) this.source).client.fetchJsonObject(endpoint, 12000);
                SeriesGroup group = new SeriesGroup();
                group.series = ContentRepository.parseTeam(response.optJSONObject("team"));
                ContentRepository.optTrimmed("date", response);
                group.first = ContentRepository.parseMatch(response.optJSONObject("currentMatch"));
                JSONArray upcoming = response.optJSONArray("upcomingMatches");
                if (upcoming != null) {
                    for (int i = 0; i < upcoming.length(); i++) {
                        MatchInfo match = ContentRepository.parseMatch(upcoming.optJSONObject(i));
                        if (match != null) {
                            group.episodes.add(match);
                        }
                    }
                    // Upcoming matches are sorted only when the array exists; null entries from
                    // parseMatch were already skipped, so the comparator sees only real matches.
                    Collections.sort(group.episodes, new EpisodeOrderComparator(7));
                }
                JSONArray recent = response.optJSONArray("recentMatches");
                if (recent != null) {
                    for (int i2 = 0; i2 < recent.length(); i2++) {
                        MatchInfo match2 = ContentRepository.parseMatch(recent.optJSONObject(i2));
                        if (match2 != null) {
                            group.seasons.add(match2);
                        }
                    }
                }
                group.last = ContentRepository.parseMatch(response.optJSONObject("nextMatch"));
                if (group.last == null) {
                    // Without an explicit next match, fall back to the current one or the first upcoming one
                    MatchInfo fallback = group.first;
                    if (fallback == null) {
                        // Example: no "nextMatch" and no "currentMatch", with upcoming sorted to
                        // [A, B], gives last = A; with no upcoming either, last stays null.
                        fallback = group.episodes.isEmpty() ? null : (MatchInfo) group.episodes.get(0);
                    }
                    group.last = fallback;
                }
                // The cache map lives on the repository and may be shared across tasks, so the put
                // happens under its lock; the stored time lets readers judge how old the entry is.
                synchronized (((ContentRepository) this.source).seriesCache) {
                    ((ContentRepository) this.source).seriesCache.put(this.team, new TimedValue(group, System.currentTimeMillis()));
                }
                return group;
            default:
                // Here team carries the whole update URL, not a team name, and the same 12 second
                // timeout applies.
                JSONObject update = ((ApiClient) this.source).fetchJsonObject(this.team, 12000);
                boolean enabled = update.optBoolean("enabled", false);
                // Missing keys become empty strings after trim, and a missing "enabled" means
                // false, so a bare {} reply yields a disabled update with blank fields.
                String latestVersion = update.optString("latestVersion", "").trim();
                String storeUrl = update.optString("storeUrl", "").trim();
                String notes = update.optString("notes", "").trim();
                return new AppUpdateInfo(latestVersion, storeUrl, notes, enabled, this.refresh);
        }
    }
}

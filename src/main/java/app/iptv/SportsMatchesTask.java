/*
 * Loads sports matches for one offset from the backend and caches them per offset in the
 * repository's guideCache, stamped with the load time. When the session is flagged, demo matches
 * stand in for a failed or empty load.
 */
package app.iptv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;

public final class SportsMatchesTask implements Callable {
    public final ContentRepository repository;
    public final int offset;
    public final boolean refresh;

    public SportsMatchesTask(ContentRepository repository, int offset, boolean refresh) {
        this.repository = repository;
        this.offset = offset;
        this.refresh = refresh;
    }

    @Override
    public final Object call() throws LoadException {
        ArrayList<MatchInfo> matches = new ArrayList<>();
        try {
            String url = "https://backend.example/v1/tv/sports?offset=" + offset + (refresh ? "&refresh=1" : "");
            JSONArray array = repository.client.fetchJsonObject(url, 12000).optJSONArray("matches");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    MatchInfo match = ContentRepository.parseMatch(array.optJSONObject(i));
                    if (match != null) {
                        matches.add(match);
                    }
                }
            }
        } catch (Exception e) {
            MediaInfo2 session = repository.session;
            // Without a flagged session the failure propagates. With one, demo matches are
            // returned directly and are not cached.
            if (session == null || !session.flagged) {
                throw e;
            }
            return ContentRepository.demoMatches();
        }
        if (matches.isEmpty()) {
            MediaInfo2 session = repository.session;
            if (session != null && session.flagged) {
                matches.addAll(ContentRepository.demoMatches());
            }
        }
        synchronized (repository.guideCache) {
            // The cache holds an unmodifiable copy, so changes to the returned list do not reach
            // it. An empty list is cached as well when the session is not flagged.
            repository.guideCache.put(offset, new CachedList(System.currentTimeMillis(), Collections.unmodifiableList(new ArrayList<>(matches))));
        }
        return matches;
    }
}

/*
 * Fetches the sports team list from the backend, ignoring any error, and falls back to TeamStore's
 * teams when nothing was parsed.
 */
package app.iptv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;

public final class SportsTeamsTask implements Callable {
    public final ContentRepository repository;
    public final boolean refresh;

    public SportsTeamsTask(ContentRepository repository, boolean refresh) {
        this.repository = repository;
        this.refresh = refresh;
    }

    @Override
    public final Object call() {
        ArrayList<TeamInfo> teams = new ArrayList<>();
        List result = teams;
        try {
            String url = "https://backend.example/api/media/sports?teams=1" + (refresh ? "&refresh=1" : "");
            JSONArray array = repository.client.fetchJsonObject(url, 12000).optJSONArray("teams");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    TeamInfo team = ContentRepository.parseTeam(array.optJSONObject(i));
                    if (team != null) {
                        teams.add(team);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // A fallback result is never cached. Only a non-empty fetched list replaces
        // cachedProgrammes, as an unmodifiable copy stamped with the current time under the
        // repository lock. A failed request therefore leaves the previous cache and its time
        // untouched.
        if (teams.isEmpty()) {
            result = TeamStore.getTeams();
        } else {
            synchronized (repository) {
                repository.cachedProgrammes = Collections.unmodifiableList(new ArrayList<>(result));
                repository.cachedProgrammesAt = System.currentTimeMillis();
            }
        }
        return result;
    }
}

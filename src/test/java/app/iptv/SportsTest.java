/*
 * Covers the sports data. The team list and a team page come from tasks called on the test thread,
 * the day's matches arrive through a MatchCallback posted to the main looper, and the favourite
 * team is kept in channelStore across repositories.
 */
package app.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.matches.MatchCallback;
import app.teams.FavTeam;

/** Sports teams, a team's page, the day's matches and the favourite team. */
@RunWith(RobolectricTestRunner.class)
public class SportsTest extends StubsTestBase {

    @Test
    public void teamsAndTeamPage() throws Exception {
        // The team list needs no login. Its first entry is checked for name and aliases.
        List teams = (List) new SportsTeamsTask(repository, false).call();
        TeamInfo flamengo = (TeamInfo) teams.get(0);
        assertEquals("Flamengo", flamengo.name);
        assertTrue(flamengo.aliases.contains("mengao"));
        // ApiCallTask mode 0 loads the page of team 819, with the team in series and the current
        // match in first.
        SeriesGroup page = (SeriesGroup) new ApiCallTask(0, repository, "819", false).call();
        assertEquals("Flamengo", page.series.name);
        // Corinthians x Flamengo started 40 minutes ago: the current match.
        assertEquals("m2", page.first.id);
        assertTrue(page.first.live);
    }

    @Test
    public void dayMatchesArriveOnTheMainThread() throws Exception {
        loginXtream("ana", "ana123");
        final List[] result = new List[1];
        // The callback runs on the main looper, so the test must idle the looper. onError stores
        // an empty list, which ends the wait and fails the next assertion.
        repository.loadMatches(0, false, new MatchCallback() {
            @Override public void onSuccess(Object matches) { result[0] = (List) matches; }
            @Override public void onError(LoadException error) { result[0] = new ArrayList(); }
        });
        idleUntil(() -> result[0] != null);
        assertFalse(result[0].isEmpty());
        // Index 0 asks for the day's matches, and each match must carry the today flag.
        for (Object match : result[0]) assertTrue(((MatchInfo) match).today);
    }

    @Test
    public void favouriteTeamIsStored() {
        FavTeam team = new FavTeam();
        team.id = "819";
        team.name = "Flamengo";
        team.notify30 = true;
        repository.channelStore.setFavorite(team);
        // A new repository reads the team from the stored preferences, so the notice flag survives
        // a restart.
        FavTeam stored = newRepository().channelStore.getFavorite();
        assertEquals("819", stored.id);
        assertTrue(stored.notify30);
    }
}

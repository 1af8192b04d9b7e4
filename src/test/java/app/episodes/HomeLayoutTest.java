/*
 * Robolectric tests that feed HomeLayout, taken from a set-up MainActivity, with hand-built data
 * objects and read back the texts and visibilities of its views. Each test covers one section: the
 * session subtitle, the highlight slide and its timed rotation, the continue-watching row, the
 * favourite team card and the DNS status button. The rotation test relies on Robolectric's paused
 * main looper, moving its clock with idleFor rather than waiting in real time.
 */
package app.episodes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.iptv.CatalogItem;
import app.iptv.MatchInfo;
import app.iptv.MediaInfo2;
import app.iptv.MovieMeta;
import app.iptv.SeriesGroup;
import app.teams.FavTeam;
import shop.narutoonline.red.android.MainActivity;

/** The home screen as MainActivity builds it, fed the way the data layer fills its objects. */
@RunWith(RobolectricTestRunner.class)
public class HomeLayoutTest {
    private MainActivity activity;
    private HomeLayout home;

    @Before
    public void setUp() {
        // Nothing listens there: whatever the activity fetches at start fails at once, locally.
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        home = activity.homeView;
    }

    @Test
    public void sessionCardNamesTheProviderAndTheDemo() {
        MediaInfo2 session = new MediaInfo2();
        // ContentRepository.parseSession keeps the demo mark in flagged.
        session.provider = "Painel Local";
        session.flagged = true;
        home.setSession(session, true, true, true);
        // The subtitle joins the provider and, because flagged is set, the demo label, separated
        // by a middle dot.
        assertEquals("Conectado em Painel Local · Demonstração", home.subtitleText.getText().toString());
        assertEquals(View.VISIBLE, home.blockButton.getVisibility());
    }

    @Test
    public void highlightShowsTheSlideAsTaskCallableFillsIt() {
        // TaskCallable 2: year holds the search title, synopsis the year, imageUrl the genres,
        // genre the overview, director the poster and cast the backdrop.
        MovieMeta slide = new MovieMeta();
        // Type "series" is what makes the label read SÉRIE.
        slide.type = "series";
        slide.title = "Casa do Farol";
        slide.searchTitle = "Casa do Farol";
        slide.plot = "Uma família herda um farol e os segredos da vila.";
        slide.rating = "8.1";
        slide.year = "2023";
        slide.genres = "Drama · Mistério";
        slide.posterUrl = "https://image.tmdb.org/t/p/w342/casa-do-farol.jpg";
        slide.backdropUrl = "https://image.tmdb.org/t/p/w780/casa-do-farol-fundo.jpg";
        home.setHighlights(Collections.singletonList(slide), true, false);
        assertEquals("SÉRIE", home.typeLabel.getText().toString());
        assertEquals("Casa do Farol", home.titleText.getText().toString());
        // The meta line joins year and genres with a middle dot.
        assertEquals("2023 · Drama · Mistério", home.metaText.getText().toString());
        assertEquals(slide.plot, home.descriptionText.getText().toString());
    }

    @Test
    public void highlightsRotateEveryEightSecondsAndStepByHand() {
        activity.showScreen("home");
        MovieMeta farol = new MovieMeta();
        farol.title = "Casa do Farol";
        MovieMeta robos = new MovieMeta();
        robos.title = "Robôs em Festa";
        home.setHighlights(Arrays.asList(farol, robos), true, false);
        assertEquals("Casa do Farol", home.titleText.getText().toString());
        // Advancing the looper by exactly 8000 ms moves to the second slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        assertEquals("Robôs em Festa", home.titleText.getText().toString());
        // "Destaque anterior" steps back and wraps around the ends.
        home.prevButton.performClick();
        assertEquals("Casa do Farol", home.titleText.getText().toString());
        // From the first slide a further step back wraps to the last, which with two slides is the
        // second.
        home.prevButton.performClick();
        assertEquals("Robôs em Festa", home.titleText.getText().toString());
    }

    @Test
    public void continueRowShowsCardsWithMinutesWatched() {
        // As TaskCallable 0 returns them: resume position and duration in seconds.
        CatalogItem movie = new CatalogItem();
        movie.kind = "movie";
        movie.id = "501";
        movie.name = "Fuga na Fronteira";
        // 150 s watched of 5400 s: 150 / 60 = 2.5, shown below as 3 min, so the minutes are not
        // truncated (truncation would give 2).
        movie.resumePosition = 150;
        movie.resumeDuration = 5400;
        home.setContinueItems(Arrays.asList(movie));
        assertEquals(View.VISIBLE, home.continueSection.getVisibility());
        // Always four slots: one card and three spacers.
        assertEquals(4, home.continueRow.getChildCount());
        // The card is a FrameLayout whose third child holds the title and subtitle lines.
        LinearLayout texts = (LinearLayout) ((FrameLayout) home.continueRow.getChildAt(0)).getChildAt(2);
        assertEquals("Fuga na Fronteira", ((TextView) texts.getChildAt(0)).getText().toString());
        assertEquals("Filme · 3 min", ((TextView) texts.getChildAt(1)).getText().toString());
        // Spacers are INVISIBLE rather than GONE, so they keep their space in the row.
        assertEquals(View.INVISIBLE, home.continueRow.getChildAt(1).getVisibility());
    }

    @Test
    public void favouriteTeamCardShowsTheLiveMatch() {
        FavTeam team = new FavTeam();
        team.id = "819";
        team.name = "Flamengo";
        team.division = "Série A";
        // As ApiCallTask builds the schedule: the current match in first.
        SeriesGroup schedule = new SeriesGroup();
        MatchInfo match = new MatchInfo();
        match.home = "Flamengo";
        match.away = "Palmeiras";
        // State "in" marks the match as live, giving the live badge and a line with the score
        // between the two sides.
        match.state = "in";
        match.score = "1 - 0";
        schedule.first = match;
        home.bindFavoriteTeam(team, schedule, false);
        assertEquals("Flamengo", home.teamNameText.getText().toString());
        assertEquals("● AO VIVO", home.alertBadge.getText().toString());
        assertEquals("AO VIVO: Flamengo 1 - 0 Palmeiras", home.nextGameText.getText().toString());
    }

    @Test
    public void turboDnsMarksTheActiveResolver() {
        home.setAccountStatus("ACTIVE", 2);
        // Only ACTIVE shows the off button; STOPPED hides it with GONE.
        assertEquals(View.VISIBLE, home.dnsOffButton.getVisibility());
        home.setAccountStatus("STOPPED", 2);
        assertEquals(View.GONE, home.dnsOffButton.getVisibility());
    }
}

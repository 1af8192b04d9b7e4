/*
 * Covers the favourite-team alerts. notifyUpcomingMatch shows a timed banner for a match that
 * starts soon, and refreshFavoriteAlerts schedules an alarm per upcoming match.
 * DalFavTeamAlarmReceiver turns that alarm's intent into a notification. The banner test builds
 * its schedule by hand. The alarm test takes matches from the stubs server's sports data after
 * login, then feeds the saved intent straight to the receiver instead of waiting for the alarm to
 * fire.
 */
package shop.narutoonline.red.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import app.iptv.MatchInfo;
import app.iptv.SeriesGroup;
import app.iptv.TeamStore;
import app.teams.FavTeam;

/** The favourite team's banner, its match alarm and the notification the alarm posts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class FavoriteTeamAlertsTest extends AppRig {

    /**
     * A favourite with the 30-minute alert flag on.
     */
    static FavTeam palmeiras() {
        FavTeam team = new FavTeam();
        team.id = "2029";
        team.name = "Palmeiras";
        team.notify30 = true;
        return team;
    }

    @Test
    public void bannerShowsAMatchStartingWithin30Minutes() throws Exception {
        loginAna();
        SeriesGroup schedule = new SeriesGroup();
        MatchInfo match = new MatchInfo();
        match.id = "jogo-20";
        match.state = "pre";
        match.home = "Palmeiras";
        match.away = "Santos";
        match.league = "Brasileir\u00e3o";
        match.tvChannels = "Esporte Total";
        // 20 × 60000 ms puts kickoff 20 minutes ahead, inside the 30-minute window, so the title
        // reads "Em 20 min".
        match.timestamp = System.currentTimeMillis() + 20 * 60000L;
        schedule.episodes.add(match);
        // The banner is shown synchronously, so no waiting is needed before the checks.
        MainActivity.notifyUpcomingMatch(activity, palmeiras(), schedule);
        assertEquals(View.VISIBLE, activity.favoriteBanner.getVisibility());
        assertEquals("Em 20 min: Palmeiras x Santos", activity.favoriteTitleText.getText().toString());
        assertEquals("Brasileir\u00e3o \u00b7 TV: Esporte Total", activity.favoriteSubtitleText.getText().toString());
        // Nine seconds of fake time runs past the banner's display time, so it hides by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.GONE, activity.favoriteBanner.getVisibility());
        // Each match is announced once.
        MainActivity.notifyUpcomingMatch(activity, palmeiras(), schedule);
        assertEquals(View.GONE, activity.favoriteBanner.getVisibility());
    }

    @Test
    public void matchAlarmPostsTheNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted so the receiver is allowed to post the notification.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Without the exact-alarm permission the alarm is still set, inexactly.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        loginAna();
        // The favourite is saved before refreshFavoriteAlerts, which reads it from the store.
        new TeamStore(activity).setFavorite(palmeiras());
        activity.refreshFavoriteAlerts();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> !shadowOf(alarms).getScheduledAlarms().isEmpty());
        // sports.json: São Paulo x Palmeiras (m3) starts in 180 minutes; its alarm is 30 minutes
        // before.
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            // The match_key extra joins team id and match id, so this key picks that match's alarm
            // out of any others.
            if ("2029:m3".equals(shadowOf(scheduled.operation).getSavedIntent().getStringExtra("match_key"))) alarm = scheduled;
        }
        assertNotNull(alarm);
        long lead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // 180 − 30 = 150 minutes ahead at scheduling; the lower bound of 140 leaves room for time
        // spent since then.
        assertTrue("lead " + lead, lead > 140 * 60000L && lead <= 150 * 60000L);
        // Calling onReceive with the saved intent does what the alarm does when it fires.
        new DalFavTeamAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver creates its notification channel before posting.
        assertNotNull(notifications.getNotificationChannel("dal_fav_team_alerts"));
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("dal_fav_team_alerts", posted.getChannelId());
        assertEquals("Jogo em breve: S\u00e3o Paulo x Palmeiras", posted.extras.getString(Notification.EXTRA_TITLE));
    }
}

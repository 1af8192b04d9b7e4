/*
 * Turns an alarm broadcast for an upcoming match into one phone notification about the saved
 * favourite team. onReceive filters the intent against TeamStore state: a favourite must exist
 * with notify30 set, the team must match, the match key must not be notified yet, and the event
 * must be no more than three hours past its timestamp. It then builds a title and body from the
 * extras, records the key and calls postNotification, which handles permission, channel, tap
 * intent and notification ID. Television devices are skipped in both methods.
 */
package shop.narutoonline.red.android;

import app.iptv.TeamStore;
import app.teams.FavTeam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class DalFavTeamAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || MatchAlarmHelper.isTelevision(context)) return;
        TeamStore store = new TeamStore(context);
        FavTeam t = store.getFavorite();
        if (t == null || !t.notify30) return;
        String evTeamId = intent.getStringExtra("team_id");
        // A missing or empty team_id is accepted; only a different ID drops the event.
        if (evTeamId != null && !evTeamId.isEmpty() && !evTeamId.equals(t.id)) return;
        String matchKey = intent.getStringExtra("match_key");
        if (matchKey == null || matchKey.trim().isEmpty() || store.isNotified(matchKey)) return;
        long tsMs = intent.getLongExtra("timestamp_ms", 0L);
        long now = System.currentTimeMillis();
        // Drops events more than three hours past timestamp_ms: with a 10:00 timestamp, a receive
        // at 13:00:01 is ignored. A value of 0 or less skips this check.
        if (tsMs > 0L && now > tsMs + 3L * 60L * 60L * 1000L) return;
        String home = safe(intent.getStringExtra("home"));
        String away = safe(intent.getStringExtra("away"));
        String league = safe(intent.getStringExtra("league"));
        String kickoffTime = safe(intent.getStringExtra("time"));
        String tv = safe(intent.getStringExtra("tv"));
        String teamNameExtra = safe(intent.getStringExtra("team_name"));
        // A non-empty team_name extra wins over the stored team's display name.
        String teamDisplayName = teamNameExtra.isEmpty() ? t.displayName() : teamNameExtra;

        String title;
        if (!home.isEmpty() && !away.isEmpty()) {
            title = "Jogo em breve: " + home + " x " + away;
        } else {
            title = "Jogo em breve: " + teamDisplayName;
        }

        // Non-empty parts are joined with a middle dot, as in "Liga · 16:00 · Onde assistir: TV".
        // If there are none, a fixed sentence is used.
        StringBuilder body = new StringBuilder();
        if (!league.isEmpty()) body.append(league);
        if (!kickoffTime.isEmpty()) {
            if (body.length() > 0) body.append(" \u00b7 ");
            body.append(kickoffTime);
        }
        if (!tv.isEmpty()) {
            if (body.length() > 0) body.append(" \u00b7 ");
            body.append("Onde assistir: ").append(tv);
        }
        if (body.length() == 0) body.append("Seu time entra em campo em cerca de 30 minutos.");

        // The key is stored before posting. If postNotification returns early, for example without
        // permission, the match still counts as notified and a repeat alarm is ignored.
        store.addNotified(matchKey);
        postNotification(context, matchKey, title, body.toString());
    }

    private static void postNotification(Context context, String matchKey, String title, String text) {
        if (MatchAlarmHelper.isTelevision(context)) return;
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        // From Android 13 on, nothing is posted without the notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !NotificationPermissions.hasPermission(app)) return;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationChannels.builderFor(app, nm, "dal_fav_team_alerts");
        } else {
            @SuppressWarnings("deprecation")
            Notification.Builder b = new Notification.Builder(app);
            builder = b;
        }
        int icon = app.getApplicationInfo().icon;
        // Falls back to a system icon when the app has none.
        if (icon == 0) icon = android.R.drawable.ic_dialog_info;

        Intent open = new Intent(app, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("dal_open_fav_team", true);
        // FLAG_IMMUTABLE is added from API 23. The fixed request code 44199 makes every such
        // notification share and update one PendingIntent, whose extras are the same each time.
        int openFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent contentPi = PendingIntent.getActivity(app, 44199, open, openFlags);

        builder.setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(contentPi);

        // IDs fall in 44300..44799. A hashCode of -1234 gives -234, then 234, so the ID is 44534.
        // Keys with the same remainder replace each other's notification.
        int id = 44300 + Math.abs(matchKey.hashCode() % 500);
        // A SecurityException from notify is ignored.
        try { nm.notify(id, builder.build()); } catch (SecurityException ignored) {}
    }

    private static String safe(String s) { return s == null ? "" : s.trim(); }
}

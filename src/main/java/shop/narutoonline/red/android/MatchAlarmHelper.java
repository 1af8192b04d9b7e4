/*
 * Turns a series of fixture entries into at most eight exact alarms, each firing 30 minutes before
 * kickoff for the favourite team. It also detects TV devices, asks for the notification permission
 * and builds a cached TLS socket factory from two root certificates in the assets.
 * scheduleMatchAlarms always calls cancelAlarms first, then uses filterUpcomingMatches to pick the
 * matches. The alarm request codes run from 44100 up to 44107, and cancelAlarms clears exactly
 * that range. getSslSocketFactory builds the pinned factory through buildPinnedSslFactory only
 * once and keeps it in a volatile static field that all callers share.
 */
package shop.narutoonline.red.android;

import app.teams.FavTeam;

import app.iptv.MatchInfo;
import app.iptv.SeriesGroup;
import app.iptv.TeamStore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class MatchAlarmHelper {

    private static final String isrgRootX1FingerprintHex = "96bcec06264976f37460779acf28c5a7" +
            "cfe8a3c0aae11a8ffcee05c0bddf08c6";

    private static final String isrgRootX2FingerprintHex = "69729b8e15a86efc177a57afb7171dfc" +
            "64add28c2fca8cf1507e34453ccb1470";

    /**
     * SHA-256 esperado dos certificados raiz ISRG X1 e X2 empacotados nos assets.
     */
    public static final String[] sha256Fingerprints =
            new String[]{isrgRootX1FingerprintHex, isrgRootX2FingerprintHex};

    /**
     * Holds the process-wide socket factory after the first successful build; it stays null until
     * then, and a failed build leaves it null so the next call tries again.
     */
    public static volatile TlsSocketFactory asJavacTypeCast = null;

    /**
     * Partidas ainda não iniciadas com horário definido, sem duplicatas.
     */
    public static ArrayList<MatchInfo> filterUpcomingMatches(SeriesGroup series) {
        ArrayList<MatchInfo> matches = new ArrayList<>();
        // The series' first entry goes ahead of the episodes, so a duplicate of it in the episode
        // list is the copy that gets dropped.
        if (series.first != null) matches.add(series.first);
        matches.addAll(series.episodes);

        ArrayList<MatchInfo> result = new ArrayList<>();
        Set<String> seenKeys = new LinkedHashSet<>();
        for (int i = 0; i < matches.size(); i++) {
            MatchInfo match = matches.get(i);
            if (match == null) continue;
            // Keeps only entries whose state is "pre" or "upcoming", ignoring case, and that have
            // a positive timestamp; finished or live matches are left out.
            if (!"pre".equalsIgnoreCase(match.state) && !"upcoming".equalsIgnoreCase(match.state)) continue;
            if (match.timestamp <= 0L) continue;
            // Uses the id when it is non-empty, otherwise home|away|timestamp. For example, two
            // id-less entries "A", "B" at 1700000000000 both give "A|B|1700000000000", so only the
            // first is kept.
            String key = match.id.length() > 0
                    ? match.id
                    : String.valueOf(match.home) + "|" + match.away + "|" + match.timestamp;
            // Set.add returns false for a key it already holds, which is what removes the
            // duplicate while keeping the first-seen order.
            boolean addedItem = seenKeys.add(key);
            if (addedItem) result.add(match);
        }
        return result;
    }

    public static boolean isTelevision(Context context) {
        if (context == null) return false;
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Counts as a TV when the current UI mode is television or when the package manager
        // reports either the leanback or the television feature.
        boolean tvMode = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        PackageManager packageManager = context.getPackageManager();
        if (tvMode || (packageManager != null && (
                packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                        || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        ))) {
            return true;
        }
        return false;
    }

    public static X509TrustManager getTrustManager(KeyStore trustStore) throws KeyStoreException,
            NoSuchAlgorithmException, java.security.cert.CertificateException {

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
        );
        // With a null keystore, TrustManagerFactory falls back to the platform's default trust
        // store; with a keystore, it trusts only that keystore's entries.
        trustManagerFactory.init(trustStore);

        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }

        // Raised only when the factory offers no X509TrustManager at all.
        throw new java.security.cert.CertificateException("TRUST_MANAGER_UNAVAILABLE");
    }

    public static SSLSocketFactory getSslSocketFactory(Context context) {
        TlsSocketFactory existing = asJavacTypeCast;
        // Double-checked locking: the unsynchronized read of the volatile field serves the common
        // cached case, and the second read inside the lock stops two threads from both building a
        // factory.
        if (existing != null) return existing;

        synchronized (MatchAlarmHelper.class) {
            existing = asJavacTypeCast;
            if (existing != null) return existing;

            Context application = context.getApplicationContext();
            // Falls back to the given context when getApplicationContext returns null.
            if (application == null) application = context;

            try (
                    InputStream rootCa1 = application.getAssets()
                            .open("certificates/isrg-root-x1.pem");
                    InputStream rootCa2 = application.getAssets()
                            .open("certificates/isrg-root-x2.pem")
            ) {
                // Passes the X1 stream first and the X2 stream second, matching the order of
                // sha256Fingerprints; swapping the asset paths would make the fingerprint check
                // fail.
                TlsSocketFactory socketFactory = buildPinnedSslFactory(rootCa1, rootCa2);
                asJavacTypeCast = socketFactory;
                return socketFactory;
            } catch (Throwable e) {
                // Passes asset or certificate failures on unchanged as unchecked throws, so
                // callers receive the original exception type.
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * Converte a URL em URI, rejeitando espaços, barras invertidas, credenciais e portas inválidas.
     */
    public static URI parseSafeUri(String url) {
        try {
            // Rejects null, strings longer than 8192 characters and any string containing a
            // control character, a space (0x20 is inside the range) or a backslash, anywhere
            // including newlines because of (?s).
            if (url == null || url.length() > 8192 || url.matches("(?s).*[\\x00-\\x20\\\\].*")) {
                return null;
            }

            URI uri = new URI(url);
            // A URI without a port reports -1 and passes; an explicit port 0 or one above 65535 is
            // refused, as is any user-info part.
            if (uri.getRawUserInfo() != null || uri.getPort() == 0 || uri.getPort() > 65535) {
              return  null;
            }
            return uri;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static TlsSocketFactory buildPinnedSslFactory(InputStream rootCa1, InputStream rootCa2) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            // Os dois fluxos são fechados aqui depois da leitura dos certificados.
            try (InputStream first = rootCa1; InputStream second = rootCa2) {
                InputStream[] inputStreams = new InputStream[]{first, second};

                for (int i = 0; i < inputStreams.length; i++) {
                    X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(
                            inputStreams[i]
                    );
                    // Throws if the bundled certificate is expired or not yet valid, so the whole
                    // build fails instead of pinning an out-of-date root.
                    certificate.checkValidity();

                    byte[] digest = MessageDigest.getInstance("SHA-256")
                            .digest(certificate.getEncoded());

                    StringBuilder fingerprint = new StringBuilder();
                    for (byte b : digest) {
                        // Masking with 0xFF keeps negative bytes positive, so each byte gives
                        // exactly two lowercase hex digits and the result is 64 characters long,
                        // the same form as the stored constants.
                        fingerprint.append(String.format(Locale.US, "%02x", b & 0xFF));
                    }

                    if (!sha256Fingerprints[i].equals(fingerprint.toString())) {
                        throw new CertificateException("ROOT_FINGERPRINT_MISMATCH");
                    }

                    // Each certificate is stored only after its fingerprint matches, under the
                    // aliases isrg-0 and isrg-1.
                    trustStore.setCertificateEntry("isrg-" + i, certificate);
                }
            }

            // The default-store manager and the keystore built above are both handed to
            // CompositeTrustManager, which decides how the two are combined.
            X509TrustManager platformTrustManager = getTrustManager(null);
            X509TrustManager pinnedTrustManager = getTrustManager(trustStore);

            TrustManager[] trustManagers = new TrustManager[]{
                    new CompositeTrustManager(platformTrustManager, pinnedTrustManager)
            };

            SSLContext sslContext;
            try {
                // Asks for a TLSv1.2 context first and takes the generic "TLS" context if the
                // provider rejects that name.
                sslContext = SSLContext.getInstance("TLSv1.2");
            } catch (Exception ignored) {
                sslContext = SSLContext.getInstance("TLS");
            }

            sslContext.init(null, trustManagers, null);
            return new TlsSocketFactory(sslContext.getSocketFactory());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static void requestNotificationPermission(MainActivity activity) {
        // Asks nothing on TV devices or below API 33; otherwise it requests the permission with
        // code 4421, unless the permission is already granted.
        if (activity == null || isTelevision(activity)) return;
        if (Build.VERSION.SDK_INT < 33) return;
        if (NotificationPermissions.hasPermission(activity)) return;
        NotificationPermissions.requestPermission(activity, 4421);
    }

    /**
     * Cancela os alarmes de partidas já agendados.
     */
    public static void cancelAlarms(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) appContext = context;
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        // These flags only look up existing PendingIntents; the extra bit is added from API 23 on,
        // the same level where scheduling adds it.
        int fg8 = 0x20000000;
        if (Build.VERSION.SDK_INT >= 23) {
            fg8 |= 0x04000000;
        }

        final int maxAlarms = 8;
        // Walks all eight request codes 44100 to 44107 that scheduleMatchAlarms can use, so every
        // earlier alarm goes whatever its match was; codes with no PendingIntent give null and are
        // skipped.
        for (int i = 0; i < maxAlarms; i++) {
            Intent intent = new Intent(appContext, DalFavTeamAlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 44100 + i, intent, fg8);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
    }
    /**
     * Agenda notificações para as próximas partidas do time favorito, 30 minutos antes do início.
     */
    public static void scheduleMatchAlarms(Context context, FavTeam favTeam, SeriesGroup series) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        if (appContext == null) appContext = context;

        // Cancelling comes before every early return, so turning notify30 off, losing the
        // permission or running on a TV still clears alarms that were set before.
        cancelAlarms(appContext);
        if (isTelevision(appContext)) return;
        if (Build.VERSION.SDK_INT >= 33 && !NotificationPermissions.hasPermission(appContext)) return;
        if (favTeam == null || !favTeam.notify30 || series == null) return;

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        final long notifyLeadMs = 30L * 60L * 1000L;
        TeamStore store = new TeamStore(appContext);
        long now = System.currentTimeMillis();
        ArrayList<MatchInfo> upcoming = filterUpcomingMatches(series);

        // The request code is 44100 plus this counter rather than plus the loop index, so skipped
        // matches leave no gaps and codes stay within the range that cancelAlarms clears.
        int scheduled = 0;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= 0x04000000;
        }

        for (int i = 0; i < upcoming.size(); i++) {
            if (scheduled >= 8) break;
            MatchInfo match = upcoming.get(i);
            String key = TeamStore.buildKey(match, favTeam.id);
            // Empty keys and matches that TeamStore already marks as notified are skipped and do
            // not use up one of the eight slots.
            if (key.isEmpty() || store.isNotified(key)) continue;

            long triggerAt;
            // Example: kickoff two hours from now gives an alarm in 1 h 30 min; kickoff in 20
            // minutes gives a trigger already past, which is moved to now plus 1.5 s; kickoff
            // already past gives -1 and is skipped.
            if (match.timestamp > 0L && match.timestamp > now) {
                triggerAt = match.timestamp - notifyLeadMs;
                if (triggerAt <= now) {
                    triggerAt = now + 1500L;
                }
            } else {
                triggerAt = -1L;
            }
            if (triggerAt <= 0L) continue;

            Intent intent = new Intent(appContext, DalFavTeamAlarmReceiver.class);
            intent.putExtra("match_key", key);
            intent.putExtra("team_id", favTeam.id);
            intent.putExtra("team_name", favTeam.displayName());
            intent.putExtra("home", match.home);
            intent.putExtra("away", match.away);
            intent.putExtra("league", match.league);
            intent.putExtra("time", match.time);
            intent.putExtra("tv", match.tvChannels);
            intent.putExtra("timestamp_ms", match.timestamp);

            // The update flag replaces the extras of any PendingIntent still held under the same
            // code with this match's data.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    appContext,
                    44100 + scheduled,
                    intent,
                    flags
            );

            // From API 23 the exact alarm goes through AlarmCompat; older versions use a plain
            // RTC_WAKEUP alarm at the same wall-clock time.
            if (Build.VERSION.SDK_INT >= 23) {
                AlarmCompat.setExact(alarmManager, triggerAt, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            }
            scheduled++;
        }
    }

    /**
     * Relança a exceção original sem exigir declaração de exceções verificadas.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

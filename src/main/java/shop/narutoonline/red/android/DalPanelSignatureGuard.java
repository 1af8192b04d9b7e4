/*
 * Runs one panel-host signature check at a time on a background thread and reports the result on
 * the main thread. enforceAsync gates and starts the check, verifyWithServerOrCache fetches or
 * recalls the signature and posts either a success task or the refusal task, and dismissFor undoes
 * a refusal. The weak maps tie each activity to its dialog and pending close without keeping
 * finished activities alive, and checkInFlight is shared by every caller.
 */
package shop.narutoonline.red.android;

import app.iptv.ApiClient;
import app.iptv.DispatchTask;
import app.iptv.ImageTask;
import app.iptv.LoadException;
import app.iptv.MediaInfo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Accepts only official panels: the server hands out an Ed25519 signature of the panel's host,
 * which must verify against the official public key (id 957afa08e025). That key is not part of
 * this build, so no signature verifies and every panel in use is refused. A refusal runs
 * onInvalid, shows the non-cancelable dialog (ImageTask type 8) and closes the app after 15 s
 * (DelegatingRunnable 19).
 */
public final class DalPanelSignatureGuard {
    /**
     * The official public key, hex. Left empty here: there is no key to verify against.
     */
    public static final String PANEL_PUBLIC_KEY = "";

    /**
     * The refusal dialog shown for each activity (Activity -> AlertDialog).
     */
    public static final Map DIALOGS = new WeakHashMap();

    /**
     * The pending close of each activity (Activity -> Runnable), posted on MAIN.
     */
    public static final Map EXIT_TASKS = new WeakHashMap();

    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * One check at a time. DispatchTask 12 clears it when the check ends, whatever the outcome.
     */
    public static volatile boolean checkInFlight = false;

    /**
     * firstRun is true from onCreate. The checks from onResume are skipped while this activity's
     * refusal dialog is up, since its close is already counting down.
     */
    public static void enforceAsync(Activity activity, ApiClient api, boolean firstRun, Runnable onInvalid) {
        // A missing activity or shut-down client starts nothing and leaves checkInFlight as it is.
        if (activity == null || api == null || api.shutdown) return;
        if (!firstRun) {
            AlertDialog shown = (AlertDialog) DIALOGS.get(activity);
            if (shown != null && shown.isShowing()) return;
        }
        // A call while a check is running returns here, so onResume and the retry button start
        // nothing until DispatchTask 12 clears the flag.
        if (checkInFlight) return;
        checkInFlight = true;
        // The task holds the activity only weakly, so a pending check does not keep it alive.
        api.executeInBackground(new DispatchTask(new WeakReference(activity), api, onInvalid, 12));
    }

    /**
     * Runs on a background thread. Without a panel session there is nothing to check. The server's
     * signature is cached per panel and used when the server cannot be reached.
     */
    public static void verifyWithServerOrCache(WeakReference activityRef, ApiClient api, Runnable onInvalid) {
        Activity activity = (Activity) activityRef.get();
        // Only a MainActivity holds the content manager with the session, so other or finishing
        // activities skip the check.
        if (!(activity instanceof MainActivity) || activity.isFinishing()) return;
        MainActivity main = (MainActivity) activity;
        MediaInfo2 session = main.contentManager == null ? null : main.contentManager.session;
        if (session == null || session.extra == null || session.extra.url.isEmpty()) return;
        String host = Uri.parse(session.extra.url).getHost();
        // The cache and signature key is the lower-cased host, or the whole url when it has none;
        // for example a url with host Panel.Example gives panel.example.
        String panel = host == null ? session.extra.url : host.toLowerCase(Locale.US);
        SharedPreferences cache = activity.getSharedPreferences("dal_panel_signatures", Context.MODE_PRIVATE);
        String signature;
        String reason;
        try {
            JSONObject answer = api.fetchJsonObject("https://service.example/v1/panel-signature?panel=" + ApiClient.urlEncode(panel), 10000);
            signature = answer.optString("signature", "").trim();
            // Every answer is cached, even an empty signature, so a later offline check for that
            // panel also finds nothing to verify.
            cache.edit().putString(panel, signature).apply();
            reason = signature.isEmpty() ? "o painel " + panel + " n\u00e3o tem assinatura oficial." : "";
        } catch (LoadException e) {
            // Only an unreachable server falls back to the cache; a server that answers decides.
            signature = e.code == 0 ? cache.getString(panel, "") : "";
            // A non-zero code or an empty cache keeps the load error's message as the refusal
            // reason.
            reason = signature.isEmpty() ? e.getMessage() : "";
        }
        // An empty reason means a signature was obtained; it is verified against the panel string
        // itself, so a signature made for another host fails.
        if (reason.isEmpty()) {
            if (DalEd25519Verifier.verifyHex(panel, signature, PANEL_PUBLIC_KEY)) {
                api.runOnMain(new app.media.DelegatingRunnable(18, activityRef));
                return;
            }
            reason = "a assinatura do painel " + panel + " n\u00e3o confere.";
        }
        // Every failure ends here: no signature from the server, an unreachable server with
        // nothing cached, or a mismatch, each with its own reason.
        api.runOnMain(new ImageTask(activityRef, onInvalid, reason, api, 8));
    }

    /**
     * Dismisses and forgets the refusal dialog of this activity, and cancels its pending close. A
     * null activity does nothing.
     */
    public static void dismissFor(Activity activity) {
        if (activity == null) return;
        // Both entries are removed before dismissing, so onResume checks no longer see a showing
        // dialog for this activity.
        AlertDialog dialog = (AlertDialog) DIALOGS.remove(activity);
        Runnable exit = (Runnable) EXIT_TASKS.remove(activity);
        if (exit != null) MAIN.removeCallbacks(exit);
        if (dialog != null && dialog.isShowing()) {
            // An exception from dismiss is swallowed; the entries are already gone, so the
            // activity is forgotten either way.
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    private DalPanelSignatureGuard() {
    }
}

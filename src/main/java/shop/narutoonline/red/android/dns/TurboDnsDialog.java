/*
 * Drives the Turbo DNS screen: it turns a chosen mode into a VPN start request, asking the system
 * for VPN consent first when needed, and pushes the service's state into the status view. It
 * registers itself with TurboDnsVpnService on construction and keeps at most one open AlertDialog
 * in its dialog field, which the listener classes clear on click or dismiss. requestStart stores
 * the mode in pendingMode and startVpn consumes it, directly or after the consent result returns,
 * so the mode survives a consent round trip. It also supplies the title view, dp conversion and
 * dialog styling shared by the other classes.
 */
package shop.narutoonline.red.android.dns;

import app.dispatch.MultiTaskHandler;
import app.media.DelegatingRunnable;
import app.update.CodecHelper;
import app.player.PlayerHost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

/** UI controller for choosing, starting and showing the Turbo DNS mode. */
public final class TurboDnsDialog {
    public final Activity activity;
    public final PlayerHost vpnState;
    public final MultiTaskHandler statusView;
    public final ControllerRef controllerRef = new ControllerRef(this);
    /**
     * The single dialog this controller shows; listeners set it to null when it closes so that a
     * new one can be opened.
     */
    public AlertDialog dialog;
    /**
     * Once true, requestStart returns at once, startVpn starts nothing and refreshStatus leaves
     * the status view alone.
     */
    public boolean dismissed;
    /**
     * Holds mode 1 or 2 while it waits for startVpn, or 0 when nothing is pending; startVpn resets
     * it to 0 before doing anything else.
     */
    public int pendingMode;
    /**
     * elapsedRealtime at the most recent start request.
     */
    public long startTime;

    public TurboDnsDialog(Activity activity, PlayerHost vpnState, MultiTaskHandler statusView) {
        this.activity = activity;
        this.vpnState = vpnState;
        this.statusView = statusView;
        // Every new instance adds its ref to the service's listener collection and posts a task
        // holding that ref to the service's main handler.
        TurboDnsVpnService.listeners.add(controllerRef);
        TurboDnsVpnService.mainHandler.post(new DelegatingRunnable(25, controllerRef));
    }

    public TextView createTitleView(String title) {
        TextView view = new TextView(activity);
        view.setText(title);
        view.setTextColor(0xffff4d67);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        int p = dp(20);
        view.setPadding(p, dp(16), p, dp(10));

        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xff2b0812, 0xff3d0c1a});
        // Only the two top corners are rounded, at 16 dp; the eight values are x,y radius pairs
        // for top-left, top-right, bottom-right and bottom-left.
        bg.setCornerRadii(new float[] {dp(16), dp(16), dp(16), dp(16), 0, 0, 0, 0});
        view.setBackground(bg);
        return view;
    }

    /**
     * Converts density-independent pixels to whole pixels with rounding; e.g. at a density of 2.0,
     * dp(10) returns 20.
     */
    public int dp(int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics()));
    }

    /**
     * Ignored when the controller is dismissed or unavailable, the activity is finishing, or mode
     * is outside 1..2. VpnService.prepare returns null when consent already exists, so the start
     * runs at once; otherwise the consent screen opens and pendingMode waits for its result.
     */
    public void requestStart(int mode) {
        if (dismissed || !vpnState.isAvailable()) return;
        if (mode < 1 || mode > 2 || activity.isFinishing()) return;
        pendingMode = mode;
        startTime = SystemClock.elapsedRealtime();
        try {
            Intent consent = VpnService.prepare(activity);
            if (consent == null) { startVpn(); }
            // 4303 is the request code of the system VPN consent screen.
            else { activity.startActivityForResult(consent, 4303); }
        } catch (RuntimeException ignored) {
            // A runtime failure from prepare or from launching the consent screen clears the
            // pending mode and shows ERROR.
            pendingMode = 0;
            statusView.updateProxyStatus("ERROR", 0);
        }
    }

    public void startVpn() {
        // pendingMode is read and cleared first, so a second call without a new request only
        // refreshes the status.
        int mode = pendingMode;
        pendingMode = 0;
        if (!dismissed && mode >= 1 && mode <= 2 && vpnState.isAvailable()) {
            // prepare is checked again because consent may have been refused or revoked since
            // requestStart.
            if (VpnService.prepare(activity) == null) {
                if (mode != 1 && mode != 2) {
                    throw new IllegalArgumentException("DNS mode must be 1 or 2");
                }
                if (VpnService.prepare(activity) == null) {
                    Context applicationContext = activity.getApplicationContext();
                    // Each start takes a new number from the shared counter and sends it with the
                    // intent, so the failure path below can tell whether a newer command has been
                    // issued since.
                    AtomicInteger commands = TurboDnsVpnService.sessionCounter;
                    int command = commands.incrementAndGet();
                    applicationContext.getSharedPreferences("dalred_dns", Context.MODE_PRIVATE)
                            .edit().putInt("selected_mode", mode).apply();
                    // State 2 and the mode are published before the service starts, so the status
                    // can show progress right away.
                    TurboDnsVpnService.publishState(mode == 1
                            ? "Ativando Turbo V1 (1.1.1.1) · Otimizando rota e DNS…"
                            : "Ativando Turbo V2 (8.8.8.8) · Otimizando rota e DNS…", 2, mode);
                    Intent intent = new Intent(applicationContext, TurboDnsVpnService.class)
                            .setAction("shop.narutoonline.red.android.DNS_START")
                            .putExtra("mode", mode)
                            .putExtra("command", command);
                    try {
                        // On API 26 and later the service is started in the foreground through the
                        // helper; older versions use a plain startService.
                        if (Build.VERSION.SDK_INT >= 26) {
                            TurboDnsVpnService.NotificationChannelApi26.startForegroundService(applicationContext, intent);
                        } else {
                            applicationContext.startService(intent);
                        }
                    } catch (RuntimeException startFailure) {
                        // Only roll back if no newer command was issued meanwhile.
                        if (command == commands.get()) {
                            applicationContext.getSharedPreferences("dalred_dns", Context.MODE_PRIVATE)
                                    .edit().putInt("selected_mode", 0).apply();
                            // Records mode 0 and publishes state 4 with an error message.
                            TurboDnsVpnService.publishState("Não foi possível ativar o Turbo DNS.", 4, 0);
                        }
                        statusView.updateProxyStatus("ERROR", 0);
                        return;
                    }
                    refreshStatus();
                    return;
                }
                // Reached when consent is missing at the second check; shows ERROR without
                // starting anything.
                statusView.updateProxyStatus("ERROR", 0);
                return;
            }
        }
        // Reached when the controller is dismissed or unavailable, the mode is not 1 or 2, or
        // consent is missing at the first check.
        refreshStatus();
    }

    public void refreshStatus() {
        if (!dismissed) {
            // Passes the service's numeric state through CodecHelper.stateName together with the
            // current mode.
            statusView.updateProxyStatus(
                    CodecHelper.stateName(TurboDnsVpnService.currentState.state),
                    TurboDnsVpnService.currentState.mode);
        }
    }

    /**
     * Must run after show(), since the buttons, list and message view exist only from then on; any
     * part that is missing is skipped.
     */
    public void styleDialog(AlertDialog dialog) {
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window != null) {
            GradientDrawable root = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[] {0xff1a070c, 0xff2e0a13});
            root.setCornerRadius(dp(16));
            root.setStroke(dp(2), 0xffe11d48);
            window.setBackgroundDrawable(root);
        }

        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextColor(0xfffff1f2);
            message.setLinkTextColor(0xfffb7185);
        }

        ListView list = dialog.getListView();
        if (list != null) {
            GradientDrawable selection = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] {0xff991b1b, 0xffe11d48});
            selection.setCornerRadius(dp(10));
            selection.setStroke(dp(2), 0xfffda4af);
            list.setSelector(selection);
            list.setDividerHeight(dp(6));
            int listHorizontalPadding = dp(12);
            list.setPadding(listHorizontalPadding, dp(8), listHorizontalPadding, dp(8));
        }

        int[] buttons = new int[] {
                DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEUTRAL,
                DialogInterface.BUTTON_NEGATIVE
        };
        for (int which : buttons) {
            Button button = dialog.getButton(which);
            if (button == null) continue;
            // The positive button gets a brighter fill and text than the neutral and negative
            // ones.
            boolean positive = which == DialogInterface.BUTTON_POSITIVE;
            button.setTextColor(positive ? 0xffffffff : 0xfffff1f2);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setAllCaps(false);

            // StateListDrawable uses the first entry that matches, so the focused and pressed
            // entries come before the empty set, which matches every state and would otherwise
            // hide them.
            StateListDrawable state = new StateListDrawable();
            GradientDrawable highlighted = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[] {
                            positive ? 0xffef4444 : 0xff991b1b,
                            positive ? 0xffff304f : 0xffe11d48
                    });
            highlighted.setCornerRadius(dp(10));
            highlighted.setStroke(dp(2), 0xfffda4af);
            state.addState(new int[] {android.R.attr.state_focused}, highlighted);
            state.addState(new int[] {android.R.attr.state_pressed}, highlighted);

            GradientDrawable normal = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[] {
                            positive ? 0xffdc2626 : 0xff380b15,
                            positive ? 0xffff304f : 0xff4c0d1b
                    });
            normal.setCornerRadius(dp(10));
            normal.setStroke(dp(1), positive ? 0xfffb7185 : 0xb3ef4444);
            state.addState(new int[0], normal);
            button.setBackground(state);
            int horizontalPadding = dp(14);
            int verticalPadding = dp(8);
            button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        }
    }
}

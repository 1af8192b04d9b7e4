/*
 * Runs a VPN whose only routes are the /32 addresses of two public DNS resolvers, so the system's
 * DNS lookups to them enter a tunnel while other traffic keeps its normal path. Start and stop
 * requests arrive as intents at onStartCommand. It checks them against the shared sessionCounter,
 * shows the foreground notification, builds the interface on a physical network and hands the
 * descriptor to a DnsChannel driven by a timer and a daemon thread. Status changes go through
 * publishState into the static currentState and are then posted to the main thread for listeners.
 * stopTunnel is the common teardown for stops, failures and task removal.
 */
package shop.narutoonline.red.android.dns;

import app.iptv.UiTask;
import app.media.DelegatingRunnable;
import shop.narutoonline.red.android.NotificationBuilders;
import app.vpn.VpnState;
import app.update.CodecHelper;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DNS-only VPN: only the chosen resolver addresses are routed through the tunnel,
 * and the current status is published to the registered listeners.
 */
public final class TurboDnsVpnService extends VpnService {

    public static final int MODE_OFF = 0;
    public static final int MODE_V1 = 1;

    public static final int MODE_V2 = 2;

    private static final String ACTION_START = "shop.narutoonline.red.android.DNS_START";

    private static final String ACTION_STOP = "shop.narutoonline.red.android.DNS_STOP";

    private static final String PREFS_NAME = "dalred_dns";

    private static final String CHANNEL_ID = "dalred_dns";

    private static final String KEY_SELECTED_MODE = "selected_mode";

    private static final String DNS_V1_PRIMARY = "1.1.1.1";

    private static final String DNS_V1_SECONDARY = "1.0.0.1";

    private static final String DNS_V2_PRIMARY = "8.8.8.8";

    private static final String DNS_V2_SECONDARY = "8.8.4.4";

    private static final String DNS_V1_SESSION = "ACME Turbo V1 (DNS 1.1.1.1)";

    private static final String DNS_V2_SESSION = "ACME Turbo V2 (DNS 8.8.8.8)";

    private static final int MTU = 32767;

    /**
     * The tunnel interface gets an address from a range reserved for documentation, so it matches
     * no real host.
     */
    private static final String TUNNEL_ADDRESS = "192.0.2.1";

    private static final int NOTIFICATION_ID = 4302;

    private static final String NOTIFICATION_LABEL = "ACME Turbo";

    private static final String DNS_DEFAULT_STATUS = "Turbo DNS desligado \u00b7 Corrige bloqueios e otimiza a rota da conex\u00e3o";

    private static final String DNS_V1_STARTING = "Ativando Turbo V1 (1.1.1.1) \u00b7 Otimizando rota e DNS\u2026";

    private static final String DNS_V2_STARTING = "Ativando Turbo V2 (8.8.8.8) \u00b7 Otimizando rota e DNS\u2026";

    private static final String DNS_V1_ACTIVE = "Turbo V1 ativo (1.1.1.1) \u00b7 Bloqueios corrigidos e rota otimizada";

    private static final String DNS_V2_ACTIVE = "Turbo V2 ativo (8.8.8.8) \u00b7 Bloqueios corrigidos e rota otimizada";

    private static final String DNS_START_FAILED = "N\u00e3o foi poss\u00edvel iniciar o Turbo DNS.";

    private static final String DNS_ACTIVATE_FAILED = "N\u00e3o foi poss\u00edvel ativar o Turbo DNS. Confira a conex\u00e3o.";

    private static final String DNS_TASK_CLOSED = "Turbo DNS encerrado ao fechar o aplicativo";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that service. stop()
     * uses it to tear the service down directly on the main thread.
     */
    public static volatile TurboDnsVpnService instance;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by stop(), by ACTION_STOP or null intents, by onRevoke and by onTaskRemoved. A
     * start intent must carry the current value as its "command" extra. Example: a start is sent
     * with session 5, the user stops before it is delivered and the counter becomes 6, so the late
     * start (5 ≠ 6) is dropped.
     */
    public static final AtomicInteger sessionCounter = new AtomicInteger();

    public static final CopyOnWriteArraySet<ControllerRef> listeners = new CopyOnWriteArraySet<ControllerRef>();

    /**
     * Last published status. The states used here are 1 for stopped or idle, 2 while starting, 3
     * when active and 4 after a failure.
     */
    public static volatile VpnState currentState = new VpnState(DNS_DEFAULT_STATUS, 1, MODE_OFF);

    /**
     * Each teardown path copies this field to a local and clears it before calling stop(), so
     * later checks see no running channel.
     */
    public volatile DnsChannel tunnel;

    /**
     * Stands in for the tunnel device where establish() gives no descriptor (Robolectric has no
     * tun): the service's end of a socket pair, whose other end plays the apps sending DNS. Never
     * set in the app.
     */
    public static volatile Socket tunnelStandIn;

    /**
     * Mode of the running tunnel. A start compares it with the requested mode to decide whether it
     * only needs to refresh the status; stopTunnel resets it to MODE_OFF.
     */
    public int mode = MODE_OFF;

    public static long monotonicMillis() {
        return System.nanoTime() / 1000000L;
    }

    /**
     * Reads the fields of the posted snapshot, not currentState, so each listener gets the exact
     * state that was posted even if a newer one was stored since. Dismissed owners are skipped but
     * stay registered. A listener whose update throws is removed, which CopyOnWriteArraySet
     * permits during iteration.
     */
    public static void notifyListener(ControllerRef listener, VpnState snapshot) {
        try {
            int state = snapshot.state;
            int mode = snapshot.mode;
            if (!listener.owner.dismissed) {
                listener.owner.statusView.updateProxyStatus(CodecHelper.stateName(state), mode);
            }
        } catch (RuntimeException brokenListener) {

            listeners.remove(listener);
        }
    }

    /**
     * Increments the session and saves MODE_OFF before touching the service. Any start intent
     * still in flight is then rejected, and the saved choice reads off.
     */
    public static void stop(Context context) {
        int session = sessionCounter.incrementAndGet();
        Context appContext = context.getApplicationContext();
        SharedPreferences.Editor preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        preferences.putInt(KEY_SELECTED_MODE, MODE_OFF).apply();

        // Only the main thread tears the service down here. From other threads, a UiTask carrying
        // the app context and the new session number is posted instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TurboDnsVpnService running = instance;
            if (running != null) {
                running.stopTunnel(DNS_DEFAULT_STATUS, 1);
            } else {
                // With no instance to call, the service is asked to stop through stopService, and
                // a failure there is ignored. The off state is then published here directly.
                try {
                    Intent intent = new Intent(appContext, TurboDnsVpnService.class);
                    appContext.stopService(intent);
                } catch (RuntimeException ignored) { }
                publishState(DNS_DEFAULT_STATUS, 1, MODE_OFF);
            }
        } else {
            mainHandler.post(new UiTask(appContext, session));
        }
    }

    /**
     * currentState is replaced at once, so readers on any thread see the new status immediately.
     * Delivery to listeners happens later, through the task posted to the main thread.
     */
    public static void publishState(String message, int state, int mode) {
        VpnState snapshot = new VpnState(message, state, mode);
        currentState = snapshot;
        mainHandler.post(new DelegatingRunnable(26, snapshot));
    }

    /**
     * Saves MODE_OFF asynchronously with apply(). It is called on each failure path of
     * onStartCommand, on its stop path, and by onRevoke and onTaskRemoved.
     */
    public final void resetSelectedMode() {
        SharedPreferences.Editor preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        preferences.putInt(KEY_SELECTED_MODE, MODE_OFF).apply();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled exactly like an explicit stop request.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            sessionCounter.incrementAndGet();
            resetSelectedMode();
            stopTunnel(DNS_DEFAULT_STATUS, 1);
            return START_NOT_STICKY;
        }
        int requestedMode = intent.getIntExtra("mode", MODE_OFF);
        int session = intent.getIntExtra("command", 0);
        // Only a start request for a valid mode from the latest session is honoured.
        if (!ACTION_START.equals(intent.getAction()) || (requestedMode != MODE_V1 && requestedMode != MODE_V2) || session == 0 || session != sessionCounter.get()) {
            // A rejected request ends the service only when no tunnel is running, so a stale
            // intent cannot stop an active session.
            if (tunnel == null) {
                // Started as a foreground service, it must enter the foreground before it ends.
                showForegroundNotification(DNS_DEFAULT_STATUS);
                stopSelfResult(startId);
            }
            return START_NOT_STICKY;
        }
        String message;
        // prepare returns an Intent when user consent is missing, meaning the VPN permission is no
        // longer held. The notification is shown before stopTunnel so the foreground requirement
        // is still met.
        if (prepare(this) != null) {
            resetSelectedMode();
            showForegroundNotification("Permiss\u00e3o do Turbo DNS revogada");
            stopTunnel("Permiss\u00e3o do Turbo DNS revogada", 1);
            return START_NOT_STICKY;
        }
        if (requestedMode == MODE_V1) {
            message = DNS_V1_STARTING;
        } else {
            message = DNS_V2_STARTING;
        }
        // If the service cannot enter the foreground, no tunnel is attempted and the failure is
        // published with state 4.
        try {
            showForegroundNotification(message);
        } catch (RuntimeException exception) {
            resetSelectedMode();
            stopTunnel(DNS_START_FAILED, 4);
            return START_NOT_STICKY;
        }

        String activeMessage;
        if (requestedMode == MODE_V1) {
            activeMessage = DNS_V1_ACTIVE;
        } else {
            activeMessage = DNS_V2_ACTIVE;
        }

        // Already running in the requested mode: just refresh the status.
        if (tunnel != null && !tunnel.closed && this.mode == requestedMode) {
            publishState(activeMessage, 3, requestedMode);
            showForegroundNotification(activeMessage);
            return START_NOT_STICKY;
        }
        // When the mode changes, for example from V1 to V2, the old channel is detached and
        // stopped before the new interface is established.
        DnsChannel previous = tunnel;
        tunnel = null;
        if (previous != null) {
            previous.stop();
        }
        mode = requestedMode;
        // Listeners see state 2 while the interface is being built. Success later publishes 3, and
        // any exception below ends in the catch with state 4.
        publishState(message, 2, requestedMode);
        try {
            // With no usable physical network, the IOException lands in the catch and publishes
            // DNS_ACTIVATE_FAILED.
            Network underlyingNetwork = findUnderlyingNetwork();
            if (underlyingNetwork == null) {
                throw new IOException("No physical network");
            }
            String sessionName;
            if (requestedMode == MODE_V1) {
                sessionName = DNS_V1_SESSION;
            } else {
                sessionName = DNS_V2_SESSION;
            }
            String primaryDns;
            if (requestedMode == MODE_V1) {
                primaryDns = DNS_V1_PRIMARY;
            } else {
                primaryDns = DNS_V2_PRIMARY;
            }
            String secondaryDns;
            if (requestedMode == MODE_V1) {
                secondaryDns = DNS_V1_SECONDARY;
            } else {
                secondaryDns = DNS_V2_SECONDARY;
            }

            // The two resolver addresses are both the interface's DNS servers and its only /32
            // routes, so only packets to them enter the tunnel. setBlocking(true) makes reads from
            // the descriptor wait until a packet arrives.
            Builder builder = new Builder()
                    .setSession(sessionName)
                    .setMtu(MTU)

                    .setBlocking(true)

                    .addAddress(TUNNEL_ADDRESS, 32)
                    .addDnsServer(primaryDns)
                    .addDnsServer(secondaryDns)
                    .addRoute(primaryDns, 32)
                    .addRoute(secondaryDns, 32);
            // The chosen physical network is declared as the one carrying the VPN. From API 29 the
            // VPN is also marked unmetered.
            if (Build.VERSION.SDK_INT >= 22) {
                UnderlyingNetworkApi22.applyUnderlyingNetwork(builder, underlyingNetwork);
            }
            if (Build.VERSION.SDK_INT >= 29) {
                MeteredApi29.setUnmetered(builder);
            }
            // establish() returns null when the app is no longer prepared for VPN, and that case
            // is reported as a revoked permission.
            ParcelFileDescriptor descriptor = builder.establish();
            if (descriptor == null && tunnelStandIn == null) {
                throw new IOException("VPN permission revoked");
            }
            DnsChannel currentTunnel;
            // If the channel constructor throws, the descriptor is closed so the interface does
            // not stay up, and the exception is rethrown to the failure path.
            try {
                currentTunnel = new DnsChannel(this, descriptor, requestedMode, underlyingNetwork);
            } catch (Exception exception) {
                descriptor.close();
                throw exception;
            }
            // The field is set before the workers start. The CategoryTabListener with argument 0
            // runs every second after a one-second delay. The one with argument 1 runs on a thread
            // marked daemon, so it does not hold up VM shutdown.
            tunnel = currentTunnel;
            currentTunnel.scheduler.scheduleAtFixedRate(new CategoryTabListener(currentTunnel, 0), 1L, 1L, TimeUnit.SECONDS);
            Thread forwardThread = new Thread(new CategoryTabListener(currentTunnel, 1), "acme-dns-tun");
            forwardThread.setDaemon(true);
            forwardThread.start();
            publishState(activeMessage, 3, requestedMode);
            showForegroundNotification(activeMessage);
        } catch (Exception exception) {
            resetSelectedMode();
            stopTunnel(DNS_ACTIVATE_FAILED, 4);
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Clears instance only if no newer service has replaced it. A state-4 failure message is
        // left visible rather than overwritten by the default status.
        DnsChannel current = tunnel;
        tunnel = null;
        if (current != null) {
            current.stop();
        }
        if (instance == this) {
            instance = null;
            if (currentState.state != 4) {
                publishState(DNS_DEFAULT_STATUS, 1, MODE_OFF);
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // The new session number makes pending starts stale. Further handling is posted to the
        // main thread as a UiTask built from that number, 10 and this service.
        int next = sessionCounter.incrementAndGet();
        resetSelectedMode();
        DnsChannel current = tunnel;
        if (current != null) {
            current.stop();
        }
        mainHandler.post(new UiTask(next, 10, this));
        super.onRevoke();
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Closing the app's task ends the tunnel with state 1 and DNS_TASK_CLOSED. Incrementing
        // the session first keeps a queued start from reviving it.
        sessionCounter.incrementAndGet();
        resetSelectedMode();
        stopTunnel(DNS_TASK_CLOSED, 1);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Stops the channel, publishes the given message with MODE_OFF, removes the notification and
     * stops the service, which leads to onDestroy. It leaves sessionCounter and the saved mode
     * alone, so callers handle those themselves.
     */
    public final void stopTunnel(String message, int state) {
        DnsChannel current = tunnel;
        tunnel = null;
        if (current != null) {
            current.stop();
        }
        mode = MODE_OFF;
        publishState(message, state, MODE_OFF);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Each call replaces the same notification because NOTIFICATION_ID is fixed, and
     * setOnlyAlertOnce keeps text updates silent. The Desligar action sends ACTION_STOP back to
     * onStartCommand. FLAG_IMMUTABLE is added only from API 23, where it exists.
     */
    public final void showForegroundNotification(String contentText) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Intent stopAction = new Intent(this, TurboDnsVpnService.class)
                .setAction(ACTION_STOP);
        PendingIntent stopIntent = PendingIntent.getService(this, 2, stopAction, intentFlags);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? NotificationChannelApi26.createNotificationBuilder(this, manager, CHANNEL_ID)
                : new Notification.Builder(this);

        builder.setSmallIcon(android.R.drawable.ic_lock_lock);
        builder.setContentTitle(getApplicationLabel()).setContentText(contentText)
                .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Desligar", stopIntent).build());

        // Tapping the notification opens the app's launcher activity. If the package has none, the
        // notification gets no content intent.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 1, launch, intentFlags));
        }

        Notification notification = builder.build();
        // From API 34 a foreground service must declare a type; the special-use type is passed
        // here.
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundTypeApi34.startForegroundTyped(this, NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Falls back to NOTIFICATION_LABEL when the label is empty or loading it throws.
     */
    private String getApplicationLabel() {
        try {
            CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (RuntimeException ignored) { }
        return NOTIFICATION_LABEL;
    }

    /**
     * Returns null when there is no connectivity service, or when no network both has internet
     * access and is not itself a VPN. Excluding VPN networks keeps the tunnel from being placed on
     * top of another VPN, including itself.
     */
    public final Network findUnderlyingNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            Network active = ActiveNetworkApi23.activeNetwork(connectivityManager);
            if (active != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(active);
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    return active;
                }
            }
        }

        // Prefer a validated non-VPN network; otherwise the last usable one.
        Network fallback = null;
        // Example: with unvalidated Wi-Fi listed before validated mobile data, mobile data is
        // returned. If neither is validated, the later one in the list is returned.
        for (Network network : connectivityManager.getAllNetworks()) {
            if (network == null) {
                continue;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                continue;
            }

            capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return network;
            }
            fallback = network;
        }
        return fallback;
    }

    /**
     * Holds calls from newer API levels. The uses in this class check SDK_INT first, so these
     * methods run only on versions that have them.
     */
    @TargetApi(22)
    public static final class UnderlyingNetworkApi22 {
        public static void applyUnderlyingNetwork(VpnService.Builder builder, Network network) {
            builder.setUnderlyingNetworks(new Network[]{network});
        }

        public static void applyUnderlyingNetworkToService(VpnService service, Network network) {
            service.setUnderlyingNetworks(new Network[]{network});
        }

        private UnderlyingNetworkApi22() {
        }
    }

    @TargetApi(23)
    public static final class ActiveNetworkApi23 {
        public static Network activeNetwork(ConnectivityManager connectivityManager) {
            return connectivityManager.getActiveNetwork();
        }

        private ActiveNetworkApi23() {
        }
    }

    @TargetApi(26)
    public static final class NotificationChannelApi26 {
        /**
         * Creating a channel whose id already exists is allowed by NotificationManager, so this
         * runs on every notification update without error.
         */
        public static Notification.Builder createNotificationBuilder(Context context, NotificationManager manager, String channelId) {
            if (manager != null) {
                manager.createNotificationChannel(NotificationChannels.createChannel(channelId));
            }
            return NotificationBuilders.create(context, channelId);
        }

        public static void startForegroundService(Context context, Intent intent) {
            context.startForegroundService(intent);
        }

        private NotificationChannelApi26() {
        }
    }

    @TargetApi(29)
    public static final class MeteredApi29 {
        public static void setUnmetered(VpnService.Builder builder) {
            builder.setMetered(false);
        }

        private MeteredApi29() {
        }
    }

    @TargetApi(34)
    public static final class ForegroundTypeApi34 {
        public static void startForegroundTyped(TurboDnsVpnService service, int notificationId, Notification notification) {
            service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }

        private ForegroundTypeApi34() {
        }
    }
}

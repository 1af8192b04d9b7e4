/*
 * Serves as a single callback type whose behaviour is picked by the integer kind set in its
 * constructor, with two untyped slots, target and payload, that each method casts to the types its
 * kind expects. It applies content-load results to the main activity's login and home views,
 * frames DNS replies for TCP or UDP channels, and builds key=value strings for toString. It also
 * fails pending API results and task sources held in weak maps, caches Play services availability
 * per version, and posts player messages to a handler. Callers must pair each constructor with the
 * methods that match its kind, since a mismatched cast throws ClassCastException. A kind-10
 * instance removes its task source from another handler's payload map when the task completes.
 */
package app.dispatch;

import app.teams.FavTeam;

import app.callbacks.FailureCallbackRunner;

import app.iptv.LoadCallback;
import app.iptv.LoadException;
import app.iptv.SeriesGroup;
import app.iptv.SourceOption;

import app.episodes.Host;
import app.episodes.HomeLayout;

import app.proxy.CallbackRunner;

import app.ui2.FocusLayoutListener;

import app.update.CodecHelper;

import widget.PlayerHost;

import app.messages.Message;

import app.api.Options;

import app.service.Service2;


import app.config.Builder;


import app.icons.IconFactory;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;
import shop.narutoonline.red.android.MatchAlarmHelper;
import shop.narutoonline.red.android.dns.DnsChannel;
import shop.narutoonline.red.android.dns.DnsPacket;
import shop.narutoonline.red.android.dns.DnsTcpConnection;
import shop.narutoonline.red.android.dns.NativeDnsBridgeImpl;
import shop.narutoonline.red.android.dns.NetworkEndpoint;

/**
 * Multi-purpose callback whose behaviour is selected by {@link #kind};
 * {@link #target} and {@link #payload} hold the state used by that kind.
 */
public final class MultiTaskHandler implements LoadCallback, OnCompleteListener {
    /**
     * Fixed at construction; onSuccess, onError, writeBytes and toString switch on it, and
     * unmatched values fall to each switch's default branch.
     */
    public final int kind;
    /**
     * Neither slot is type-checked when set; a wrong type only shows up as a ClassCastException in
     * the method that casts it.
     */
    public Object target;
    public Object payload;

    /**
     * The caller chooses kind. For example, 2 selects the source-option path in onSuccess and
     * onError, and 4 selects the TCP path in writeBytes.
     */
    public MultiTaskHandler(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Errors for kind 2 are dropped, so a failed source lookup leaves the login view unchanged.
     */
    private final void discardEvent(LoadException loadException) {
    }

    @Override
    public void onSuccess(Object o) {
        // Kind 2 expects a SourceOption result; every other kind treats the result as a
        // SeriesGroup.
        switch (kind) {
            case 2:
                {
                    SourceOption sourceOption = (SourceOption) o;
                    MainActivity mainActivity = (MainActivity) this.target;
                    if (mainActivity.loginView != null && sourceOption != null) {
                        boolean equalsIgnoreCase = "blocked".equalsIgnoreCase(sourceOption.url);
                        boolean hasAccess = mainActivity.contentManager.hasUsableSource();
                        // True only for a subtitled option that is dubbed or has url "expired",
                        // and is neither default nor HD.
                        boolean showExpiry = sourceOption.isSubtitled && (sourceOption.isDub || "expired".equalsIgnoreCase(sourceOption.url)) && !sourceOption.isDefault && !sourceOption.isHd;
                        FocusLayoutListener uiHelper = (FocusLayoutListener) this.payload;
                        // A "blocked" url always takes the else branch. Example: subtitled,
                        // dubbed, not default, not HD, with no usable source gives showExpiry true
                        // and hasAccess false, so the quality is shown with access flag true.
                        if (!equalsIgnoreCase && (!sourceOption.isSubtitled || !showExpiry || hasAccess)) {
                            // The payload must be a FocusLayoutListener whose cache and buffer
                            // fields hold strings.
                            mainActivity.loginView.setDeviceInfo((String) uiHelper.cache, (String) uiHelper.buffer, "");
                            mainActivity.loginView.setAccessState("", false, false);
                        } else {
                            mainActivity.loginView.setDeviceInfo((String) uiHelper.cache, (String) uiHelper.buffer, sourceOption.quality);
                            mainActivity.loginView.setAccessState(sourceOption.quality, true, equalsIgnoreCase);
                        }
                    }
                    return;
                }
            default:
                {
                    SeriesGroup seriesGroup = (SeriesGroup) o;
                    MainActivity mainActivity = (MainActivity) this.target;
                    FavTeam currentTeam = mainActivity.contentManager.channelStore.getFavorite();
                    // The payload is the team this request was made for; if the favourite has
                    // changed since, the stale schedule is ignored.
                    if (currentTeam != null && ((String) ((FavTeam) this.payload).id).equals((String) currentTeam.id)) {
                        // Stored so onError can later rebind the home view with the last good
                        // schedule.
                        mainActivity.favoriteSchedule = seriesGroup;
                        HomeLayout homeLayout = mainActivity.homeView;
                        if (homeLayout != null) {
                            homeLayout.bindFavoriteTeam(currentTeam, seriesGroup, false);
                        }
                        // Alarms and the notification run even when the home view is absent.
                        MatchAlarmHelper.scheduleMatchAlarms(mainActivity, currentTeam, seriesGroup);
                        MainActivity.notifyUpcomingMatch(mainActivity, currentTeam, seriesGroup);
                    }
                    return;
                }
        }
    }

    /**
     * Kind 4 TCP path: target is the connection and payload is the original query.
     */
    private final void sendDnsPacket(byte[] request) {
        DnsTcpConnection connection = (DnsTcpConnection) target;
        byte[] requestPacket = (byte[]) payload;
        // Holding the connection lock makes the open check, the enqueue and the send one step with
        // respect to other code that locks the connection.
        synchronized (connection) {
            if (!connection.open) {
                return;
            }
            byte[] responsePacket = request;
            // A reply that does not answer this query is replaced by a packet built from the
            // query's header, so the frame sent still matches the query.
            if (!DnsPacket.isResponseTo(requestPacket, responsePacket)) {
                responsePacket = DnsPacket.copyHeaderWithFlags(requestPacket, false);
            }
            // DNS over TCP prefixes each message with a two-byte length; a 45-byte reply becomes a
            // 47-byte frame.
            byte[] tcpFrame = new byte[responsePacket.length + 2];
            DnsPacket.putShort(tcpFrame, 0, responsePacket.length);
            System.arraycopy(responsePacket, 0, tcpFrame, 2, responsePacket.length);
            connection.sendQueue.add(tcpFrame);
            try {
                // Passes the current time in milliseconds; a write failure resets the connection
                // instead of propagating.
                connection.sendPendingData(System.nanoTime() / 1000000L);
            } catch (IOException ioException) {
                connection.reset();
            }
        }
    }

    /**
     * Adds "key=value" to the kind-11 list; addKeyValue(5, "id") adds "id=5", and a null value
     * appears as "null".
     */
    public void addKeyValue(Object obj, String str) {
        ArrayList arrayList = (ArrayList) this.target;
        int length = str.length();
        String valueOf = String.valueOf(obj);
        arrayList.add(CodecHelper.appendThree(new StringBuilder(length + 1 + valueOf.length()), str, "=", valueOf));
    }

    /**
     * A null state becomes "OFF" and is stored on the bridge before the UI is told; a null payload
     * means no listener.
     */
    public void updateProxyStatus(String str, int i) {
        if (str == null) {
            str = "OFF";
        }
        NativeDnsBridgeImpl nativeDnsBridgeImpl = (NativeDnsBridgeImpl) this.target;
        nativeDnsBridgeImpl.state = str;
        nativeDnsBridgeImpl.selectedMode = i;
        Host statusListener = (Host) this.payload;
        if (statusListener == null) {
            return;
        }
        HomeLayout homeLayout = ((MainActivityEventListener) statusListener).activity.homeView;
        if (homeLayout != null) {
            homeLayout.setAccountStatus(str, i);
        }
    }

    /**
     * Kind 0; payload stays null and target is null when no builder is given.
     */
    public MultiTaskHandler(Builder builder) {
        this.kind = 0;
        this.target = builder == null ? null : builder.delegate;
    }

    public MultiTaskHandler(String str, IconFactory iconFactory, Options options) {
        this.kind = 7;
        this.payload = str;
        this.target = iconFactory;
    }

    /**
     * Kind 11: payload supplies the class name for toString and target starts as an empty list
     * filled by addKeyValue.
     */
    public MultiTaskHandler(Object obj) {
        this.kind = 11;
        this.payload = obj;
        this.target = new ArrayList();
    }

    /**
     * Kind 10: onComplete uses the given handler's payload map to remove resultCallback.
     */
    public MultiTaskHandler(MultiTaskHandler multiTaskHandler, TaskCompletionSource resultCallback) {
        this.kind = 10;
        this.target = resultCallback;
        Objects.requireNonNull(multiTaskHandler);
        this.payload = multiTaskHandler;
    }

    /**
     * Both maps are copied while holding their own locks, which synchronizedMap uses as its mutex,
     * and the failures run after the locks are released. When z is true every entry fails;
     * otherwise only entries mapped to true fail.
     */
    public void failPending(boolean z, Status status) {
        Map map = (Map) this.target;
        HashMap hashMap;
        synchronized (map) {
            hashMap = new HashMap(map);
        }
        Map map2 = (Map) this.payload;
        HashMap hashMap2;
        synchronized (map2) {
            hashMap2 = new HashMap(map2);
        }
        for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
            // forceFailureUnlessReady leaves results that are already ready untouched.
            if (z || ((Boolean) entry.getValue()).booleanValue()) {
                ((BasePendingResult) entry.getKey()).forceFailureUnlessReady(status);
            }
        }
        for (Map.Entry entry2 : (Set<Map.Entry>) hashMap2.entrySet()) {
            // trySetException does nothing for a source that has already completed.
            if (z || ((Boolean) entry2.getValue()).booleanValue()) {
                ((TaskCompletionSource) entry2.getKey()).trySetException(new ApiException(status));
            }
        }
    }

    /**
     * Code 0 posts a success runner carrying the result; any other code posts a failure runner
     * with that code, and both run on the handler's thread.
     */
    public void postMessage(Message message) {
        int i = message.code;
        Handler handler = (Handler) this.payload;
        PlayerHost playerHost = (PlayerHost) this.target;
        if (i == 0) {
            handler.post(new CallbackRunner(playerHost, message.result, 16));
        } else {
            handler.post(new FailureCallbackRunner(playerHost, i));
        }
    }

    /**
     * Kinds other than 4 wrap the reply in a UDP packet for the endpoint after limiting its size
     * to the endpoint's payload; if the channel is closed or the write fails, the reply is
     * dropped.
     */
    public void writeBytes(byte[] bArr) {
        switch (this.kind) {
            case 4:
                sendDnsPacket(bArr);
                return;
            default:
                try {
                    DnsChannel dnsChannel = (DnsChannel) this.target;
                    NetworkEndpoint networkEndpoint = (NetworkEndpoint) this.payload;
                    byte[] buildUdpPacket = DnsPacket.buildUdpPacket(networkEndpoint, DnsPacket.limitReplySize(networkEndpoint.payload, bArr));
                    synchronized (dnsChannel) {
                        if (!dnsChannel.closed) {
                            dnsChannel.output.write(buildUdpPacket);
                        }
                    }
                    return;
                } catch (IOException unused) {
                    return;
                }
        }
    }

    /**
     * Removes this task source from the other handler's map once the task finishes, so that map
     * stops tracking it; the Task argument itself is ignored.
     */
    @Override
    public void onComplete(Task registry) {
        ((Map) ((MultiTaskHandler) this.payload).payload).remove((TaskCompletionSource) this.target);
    }

    public MultiTaskHandler(Service2 service2, AlertDialog alertDialog) {
        this.kind = 9;
        this.target = alertDialog;
        Objects.requireNonNull(service2);
        this.payload = service2;
    }

    /**
     * Kind 13 leaves both slots null and kind 12 prepares the cache used by obtainSlot. Other
     * kinds get two synchronized weak maps, so entries disappear once their keys are
     * garbage-collected.
     */
    public MultiTaskHandler(int i) {
        this.kind = i;
        switch (kind) {
            case 13:
                return;
            case 12:
                GoogleApiAvailabilityLight availability = GoogleApiAvailabilityLight.getInstance();
                this.target = new SparseIntArray();
                this.payload = availability;
                return;
            default:
                this.target = Collections.synchronizedMap(new WeakHashMap());
                this.payload = Collections.synchronizedMap(new WeakHashMap());
                return;
        }
    }

    /**
     * Looks up the cached result for the client's minimum APK version. On a miss it reuses 0
     * (success) if a higher version already succeeded, otherwise it queries availability, then
     * caches the outcome. Example: cache {12:0} and key 10 give 0 with no query.
     */
    public int obtainSlot(Context context, Api.Client connectionKey) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(connectionKey);
        int key = connectionKey.getMinApkVersion();
        int lookupSlot = lookupSlot(key);
        if (lookupSlot == -1) {
            SparseIntArray sparseIntArray = (SparseIntArray) this.target;
            synchronized (sparseIntArray) {
                // 0 when a higher version is already known to be available, otherwise -1
                lookupSlot = 0;
                int i = 0;
                while (true) {
                    if (i >= sparseIntArray.size()) {
                        lookupSlot = -1;
                        break;
                    }
                    int keyAt = sparseIntArray.keyAt(i);
                    // A break here leaves lookupSlot at 0.
                    if (keyAt > key && sparseIntArray.get(keyAt) == 0) {
                        break;
                    }
                    i++;
                }
                if (lookupSlot == -1) {
                    // Returns a ConnectionResult code, where 0 means available.
                    lookupSlot = ((GoogleApiAvailabilityLight) this.payload).isGooglePlayServicesAvailable(context, key);
                }
                sparseIntArray.put(key, lookupSlot);
            }
        }
        return lookupSlot;
    }

    /**
     * -1 means no result has been cached for that version.
     */
    public int lookupSlot(int i) {
        SparseIntArray sparseIntArray = (SparseIntArray) this.target;
        synchronized (sparseIntArray) {
            return sparseIntArray.get(i, -1);
        }
    }

    @Override
    public void onError(LoadException exceptionInfo) {
        // Other kinds rebind the home view with the last stored schedule, which is null if no load
        // has succeeded yet.
        switch (this.kind) {
            case 2:
                discardEvent(exceptionInfo);
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                FavTeam currentTeam = mainActivity.contentManager.channelStore.getFavorite();
                HomeLayout homeLayout = mainActivity.homeView;
                if (homeLayout == null) {
                    return;
                }
                homeLayout.bindFavoriteTeam(currentTeam, mainActivity.favoriteSchedule, false);
                return;
        }
    }

    @Override
    public String toString() {
        // Kind 11 gives, for example, "Foo{a=1, b=2}"; every other kind uses Object's default
        // string.
        switch (this.kind) {
            case 11:
                StringBuilder sb = new StringBuilder(100);
                sb.append(this.payload.getClass().getSimpleName());
                sb.append('{');
                ArrayList arrayList = (ArrayList) this.target;
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    sb.append((String) arrayList.get(i));
                    // Adds the separator between items but not after the last one.
                    if (i < size - 1) {
                        sb.append(", ");
                    }
                }
                sb.append('}');
                return sb.toString();
            default:
                return super.toString();
        }
    }
}

/*
 * Runs one of many small deferred actions on demand, chosen by the integer kind fixed at
 * construction, with two untyped slots that each kind casts to its own types. Most kinds hand a
 * stored value to a listener or view, or merge a device or app status into stored state and fire
 * change callbacks. Kind 24 serves one HTTP request from a local relay socket by proxying it
 * upstream and rewriting playlists. Kinds 25 and 26 are two halves of a service connection:
 * whichever runs second completes the remote-service request. Kind 22 fetches an image and posts a
 * kind 21 runner wrapping itself back to the main thread.
 */
package app.proxy;

import app.matches.MatchCallback;

import app.media.DelegatingRunnable;

import app.iptv.CatalogItem;
import app.iptv.LoadCallback;
import app.iptv.MovieMeta;
import app.iptv.PlayerSettings;
import app.iptv.XtreamLoginTask;

import app.episodes.ChannelGuideView;
import app.episodes.LoginPanel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.provider.FontsContractCompat;
import androidx.core.util.Consumer;

import api.ClientRecord;
import api.ConnectRequest;
import api.SignInRequest;

import castclient.AppStatus;
import castclient.CastClient;
import castclient.CastSession;
import castclient.DeviceStatus;
import castclient.ValueUtils;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.internal.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import common.SignInResult;

import device.MatchInfo;
import device.ProviderInfo;

import menu.MenuBuilder;

import signin.SignInCoordinator;

import status.StatusCallback;

import widget.ActionMenuHelper;
import widget.PlayerHost;
import widget.SubMenuPopup;
import widget.TypefaceHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;
import shop.narutoonline.red.android.cast.LocalHlsRelay;
import shop.narutoonline.red.android.cast.MediaEntry;

// Runs one of several deferred callbacks, selected by kind.
public final class CallbackRunner implements Runnable {
    /**
     * Selects the branch in run. The dedicated constructors set 0, 1, 2, 10, 14, 15, 25 or 26;
     * other kinds come from the general constructor. Any kind without its own case, including 26,
     * falls to the default branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Argument order is (first, second, kind), the reverse of the order the dedicated constructors
     * use for their own arguments.
     */
    public CallbackRunner(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Kind 0 keeps the task in first and the listener holder in second; the holder is null-checked
     * here, so a bad holder fails at construction rather than when run.
     */
    public CallbackRunner(TaskHolder holder, Task completionSource) {
        this.kind = 0;
        this.first = completionSource;
        Objects.requireNonNull(holder);
        this.second = holder;
    }

    /**
     * The unused byte only picks a distinct overload; it yields kind 1, failure delivery.
     */
    public CallbackRunner(TaskHolder holder, Task completionSource, byte unused) {
        this.kind = 1;
        this.first = completionSource;
        Objects.requireNonNull(holder);
        this.second = holder;
    }

    /**
     * The unused char only picks a distinct overload; it yields kind 2, success delivery.
     */
    public CallbackRunner(TaskHolder holder, Task completionSource, char unused) {
        this.kind = 2;
        this.first = completionSource;
        Objects.requireNonNull(holder);
        this.second = holder;
    }

    /**
     * The slots are swapped compared with the other dedicated constructors: the popup goes in
     * first and the helper in second, as case 10 expects.
     */
    public CallbackRunner(ActionMenuHelper helper, SubMenuPopup popup) {
        this.kind = 10;
        this.second = helper;
        this.first = popup;
    }

    public CallbackRunner(ConnectRequest request, ConnectionResult result) {
        this.kind = 25;
        this.first = result;
        Objects.requireNonNull(request);
        this.second = request;
    }

    /**
     * Kind 26 has no case of its own and is handled by the default branch of run.
     */
    public CallbackRunner(SignInRequest request, SignInCoordinator signInResponse) {
        this.kind = 26;
        this.first = signInResponse;
        Objects.requireNonNull(request);
        this.second = request;
    }

    /**
     * The client is only null-checked and is not stored; case 14 uses just the session and the
     * status.
     */
    public CallbackRunner(CastClient client, CastSession mediaSession, DeviceStatus deviceStatus) {
        this.kind = 14;
        this.first = mediaSession;
        this.second = deviceStatus;
        Objects.requireNonNull(client);
    }

    /**
     * Same as the device-status constructor, but for kind 15 and an app status.
     */
    public CallbackRunner(CastClient client, CastSession mediaSession, AppStatus applicationStatus) {
        this.kind = 15;
        this.first = mediaSession;
        this.second = applicationStatus;
        Objects.requireNonNull(client);
    }

    /**
     * Reads the listener and calls it while holding the holder's lock, so a listener cleared under
     * the same lock is never called afterward. A null listener means nothing is delivered.
     * checkNotNull throws if the task carries no exception.
     */
    private final void deliverFailure() {
        TaskHolder holder = (TaskHolder) this.second;
        synchronized (holder.lock) {
            OnFailureListener failureListener = (OnFailureListener) holder.target;
            if (failureListener == null) {
                return;
            }
            Exception error = ((Task) this.first).getException();
            Preconditions.checkNotNull(error);
            failureListener.onFailure(error);
            return;
        }
    }

    /**
     * Same locking as deliverFailure. Task.getResult throws if the task did not succeed, so this
     * path only suits succeeded tasks.
     */
    private final void deliverResult() {
        TaskHolder holder = (TaskHolder) this.second;
        synchronized (holder.lock) {
            OnSuccessListener callableTask = (OnSuccessListener) holder.target;
            if (callableTask == null) {
                return;
            }
            callableTask.onSuccess(((Task) this.first).getResult());
        }
    }

    // Answers one request on the local relay socket by proxying it to the entry's upstream URL.
    private final void serveStream() {
        // For this kind, first holds the relay and second the accepted client socket.
        LocalHlsRelay local = (LocalHlsRelay) this.first;
        Socket socket = (Socket) this.second;
        // Declared outside the try so the finally block can unregister and disconnect it on every
        // exit path.
        HttpURLConnection connection = null;
        // set once writing of the response has begun, so no 502 is sent after that
        boolean answered = false;
        try {
            BufferedInputStream input =
                    new BufferedInputStream(socket.getInputStream());
            // A line such as "GET /base/abc HTTP/1.1" splits into three parts. Any other part
            // count, or any method except GET, HEAD or OPTIONS, gets 405.
            String requestLine = LocalHlsRelay.readAsciiLine(input);
            String[] parts = requestLine.split(" ");
            if (parts.length != 3 || !(parts[0].equals("GET") || parts[0].equals("HEAD") || parts[0].equals("OPTIONS"))) {
                LocalHlsRelay.sendPlainError(socket, 405);
                return;
            }
            final Map<String, String> headers = new HashMap<String, String>();
            // Counts the characters of the request line and header lines without their line
            // endings. Passing 16384 throws, and the catch below answers 502 because nothing has
            // been written yet.
            int requestBytes = requestLine.length();
            String headerLine;
            // An empty line ends the header block.
            while (!(headerLine = LocalHlsRelay.readAsciiLine(input)).isEmpty()) {
                requestBytes += headerLine.length();
                if (requestBytes > 16384) {
                    throw new IOException("Request exceeds limit");
                }

                // Names are lowercased with Locale.US so the later lookups of "range" and
                // "if-range" match in any case. Lines with no colon, or a colon first, are
                // skipped. A repeated header keeps its last value.
                int separator = headerLine.indexOf(':');
                if (separator > 0)
                    headers.put(headerLine.substring(0, separator).toLowerCase(Locale.US), headerLine.substring(separator + 1).trim());
            }
            // The part after the relay's base path is the entry key. For example, a base path
            // "/r/" and target "/r/abc" look up "abc".
            String basePath = URI.create(local.baseUrl).getRawPath();
            String targetPath = parts[1];
            // Paths outside the base, or holding either of the two characters tested here, get 404
            // before any lookup.
            if (!targetPath.startsWith(basePath) || targetPath.indexOf(63) >= 0 || targetPath.indexOf(35) >= 0) {
                LocalHlsRelay.sendPlainError(socket, 404);
                return;
            }
            MediaEntry entry = local.entries.get(targetPath.substring(basePath.length()));
            if (entry == null) {
                LocalHlsRelay.sendPlainError(socket, 404);
                return;
            }
            // Records, in System.nanoTime units, when this entry was last requested.
            entry.lastAccessNanos = System.nanoTime();
            String method = parts[0];

            // OPTIONS is answered with 204 and an empty body without contacting upstream.
            if (method.equals("OPTIONS")) {
                LocalHlsRelay.writeResponseHeaders(
                        socket.getOutputStream(), 204, "text/plain", 0L, null, null);
                return;
            }

            // Range is forwarded only for non-playlist entries, because a playlist body is
            // rewritten and its byte offsets would not match upstream.
            boolean playlistEntry = LocalHlsRelay.isHlsPlaylist(entry.url, entry.mimeType);
            String rangeHeader = playlistEntry
                    ? null : headers.get("range");

            // Accepts a single range with digits on either side or neither. "bytes=0-1023" and
            // "bytes=500-" pass, while "bytes=0-10,20-30" gets 416.
            if (rangeHeader != null && !rangeHeader.matches("bytes=[0-9]*-[0-9]*")) {
                LocalHlsRelay.sendPlainError(socket, 416);
                return;
            }
            // HEAD is sent upstream as HEAD and everything else as GET. If-Range is passed along
            // even when no Range is.
            connection = local.openUpstream(entry.url,
                    method.equals("HEAD") ? "HEAD" : "GET",
                    rangeHeader, headers.get("if-range"));

            int upstreamCode = connection.getResponseCode();

            // Only 200 and 206 continue. An upstream 4xx or 5xx is passed to the client as is, and
            // any other code, such as a redirect or 304, becomes 502.
            if (upstreamCode != 200 && upstreamCode != 206) {
                LocalHlsRelay.sendPlainError(socket, upstreamCode >= 400 && upstreamCode <= 599 ? upstreamCode : 502);
                return;
            }

            String responseType = connection.getContentType();
            String responseEncoding;

            // Falls back to the entry's own type, then to a generic binary type.
            if (responseType == null) {
                responseType = entry.mimeType == null ? "application/octet-stream" : entry.mimeType;
            }
            // A type holding CR or LF is replaced, so the value written by writeResponseHeaders
            // stays on one header line.
            if (responseType.indexOf('\r') >= 0 || responseType.indexOf('\n') >= 0) {
                responseType = "application/octet-stream";
            }
            // Normalizes the encoding, so " GZIP " becomes "gzip". Only gzip, x-gzip and deflate
            // are decoded below.
            responseEncoding = connection.getHeaderField("Content-Encoding");
            responseEncoding = responseEncoding == null ? "" : responseEncoding.trim().toLowerCase(Locale.US);
            boolean gzip = "gzip".equals(responseEncoding) || "x-gzip".equals(responseEncoding);
            boolean deflate = "deflate".equals(responseEncoding);
            // A body is rewritten if the entry is a playlist, or if the upstream type contains
            // "mpegurl", for example "audio/x-mpegurl".
            boolean rewritePlaylist = playlistEntry
                    || responseType.toLowerCase(Locale.US).contains("mpegurl");
            boolean playlistBody = rewritePlaylist;
            BufferedOutputStream output =
                    new BufferedOutputStream(socket.getOutputStream(), 32768);
            // -1 means the length is unknown. The upstream length is used only when bytes pass
            // through unchanged, because decoding or rewriting changes the size. A missing or
            // unparsable header throws inside the try and leaves -1.
            long bodyLength = -1L;
            if (!playlistBody && !gzip && !deflate) {
                try {
                    bodyLength = Long.parseLong(connection.getHeaderField("Content-Length"));
                } catch (Exception ignored) {
                }
            }
            // HEAD writes the status and headers only. Range headers are withheld for playlists,
            // whose length does not match upstream.
            if (method.equals("HEAD")) {
                answered = true;
                String contentRange = playlistBody ? null : connection.getHeaderField("Content-Range");
                String acceptRanges = playlistBody ? null : connection.getHeaderField("Accept-Ranges");
                LocalHlsRelay.writeResponseHeaders(
                        output, upstreamCode, responseType, bodyLength, contentRange, acceptRanges);
                output.flush();
                return;
            }
            InputStream upstream = connection.getInputStream();

            // The body is decoded here, and no encoding value is passed to writeResponseHeaders,
            // so the client receives plain bytes.
            if (gzip) {
                upstream = new GZIPInputStream(upstream);
            } else if (deflate) {
                upstream = new InflaterInputStream(upstream);
            }
            if (playlistBody) {
                // Reads the whole body through readLimited and rewrites it against the
                // connection's URL. The reply is always 200 with the rewritten byte count, even if
                // upstream answered 206.
                byte[] body = local.rewriteManifest(
                        connection.getURL().toString(),
                        LocalHlsRelay.readLimited(upstream)).getBytes("UTF-8");
                // Set before the headers are written, so a failure partway through is not followed
                // by a second status line.
                answered = true;
                LocalHlsRelay.writeResponseHeaders(
                        output, 200, "application/vnd.apple.mpegurl", body.length, null, null);
                output.write(body);
            } else {
                answered = true;
                LocalHlsRelay.writeResponseHeaders(
                        output, upstreamCode, responseType,
                        bodyLength,
                        connection.getHeaderField("Content-Range"),
                        connection.getHeaderField("Accept-Ranges"));
                // Copies in 32 KiB chunks and flushes each one so the player receives data as it
                // arrives. The loop stops at end of stream or as soon as the relay is marked
                // closed.
                byte[] buffer = new byte[32768];
                int read;
                while (!local.closed && (read = upstream.read(buffer)) >= 0) {
                    if (read > 0) {
                        output.write(buffer, 0, read);
                        output.flush();
                    }
                }
            }
            output.flush();
        } catch (Exception ignored) {
            // Any failure, including a client disconnect, is swallowed. A 502 is sent only if no
            // response has started and the relay is still open.
            if (!answered && !local.closed) {
                LocalHlsRelay.sendPlainError(socket, 502);
            }
        } finally {
            if (connection != null) {
                // Runs on every path, including early returns. The connection leaves the relay's
                // shared upstream set before it is disconnected, and the socket is always closed.
                local.upstreamConnections.remove(connection);
                connection.disconnect();
            }
            local.closeSocket(socket);
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 passes the finished task to a completion listener under the holder's lock,
            // and skips it if the listener was cleared.
            case 0: {
                TaskHolder holder = (TaskHolder) second;
                synchronized (holder.lock) {
                    OnCompleteListener listener = (OnCompleteListener) holder.target;
                    if (listener == null) {
                        return;
                    }
                    listener.onComplete((Task) first);
                    return;
                }
            }
            case 1:
                deliverFailure();
                return;
            case 2:
                deliverResult();
                return;
            // Runs the login task and completes the source with its value or exception. A
            // Throwable that is not an Exception is wrapped because setException accepts only
            // Exception.
            case 3: {
                TaskCompletionSource source = (TaskCompletionSource) first;
                try {
                    source.setResult(((XtreamLoginTask) second).call());
                } catch (Exception ex) {
                    source.setException(ex);
                } catch (Throwable t) {
                    source.setException(new RuntimeException(t));
                }
                return;
            }
            case 4:
                ((MatchCallback) first).onSuccess((ArrayList) second);
                return;
            case 5:
                ((LoadCallback) first).onSuccess(second);
                return;
            // Resets the player view first, then runs the stored action.
            case 6: {
                MainActivityEventListener owner = (MainActivityEventListener) first;
                owner.updatePlayerView(false);
                Runnable action = (Runnable) second;
                action.run();
                return;
            }
            // Only the first array slot is run, and a null slot is skipped. The array lets the
            // action be assigned after this runner is built.
            case 7: {
                MainActivityEventListener owner = (MainActivityEventListener) first;
                owner.updatePlayerView(false);
                Runnable[] actions = (Runnable[]) second;
                if (actions[0] != null) {
                    actions[0].run();
                }
                return;
            }
            // Draws four PIN markers, filled for each character entered. A length of 2 gives "●  ●
            // ○  ○", and lengths above 4 show all four filled.
            case 8: {
                StringBuilder display = (StringBuilder) first;
                StringBuilder pinStr = new StringBuilder();
                for (int i = 0; i < 4; i++) {
                    if (i > 0) {
                        pinStr.append("  ");
                    }
                    pinStr.append(i < display.length() ? "●" : "○");
                }
                ((TextView) second).setText(pinStr.toString());
                return;
            }
            // Acts only while the overlay is in its settings panel: it refreshes channel focus,
            // then moves focus to the row.
            case 9: {
                app.episodes.PlayerOverlayView overlay = (app.episodes.PlayerOverlayView) first;
                if (overlay.inSettingsPanel) {
                    overlay.updateChannelFocus();
                    LinearLayout confirmRow = (LinearLayout) second;
                    confirmRow.requestFocus();
                }
                return;
            }
            // Shows the submenu popup anchored to the helper's view. The getClass call fails fast
            // if the host view is null.
            case 10: {
                ActionMenuHelper helper = (ActionMenuHelper) second;
                MenuBuilder menu = helper.menu;
                if (menu != null) {
                    PlayerHost host = menu.menuView;
                    if (host != null) {
                        ((ActionMenuView) host.view).getClass();
                    }
                }
                View anchor = helper.anchorView;
                // A null window token means the anchor is not attached, so nothing is shown. The
                // pending callback is cleared on every path, so a later request can post a new
                // one.
                if (anchor != null && anchor.getWindowToken() != null) {
                    SubMenuPopup popup = (SubMenuPopup) first;
                    if (!popup.isShowing()) {
                        if (popup.anchorView != null) {
                            popup.show(0, 0, false, false);
                            helper.popup = popup;
                        }
                    } else {
                        helper.popup = popup;
                    }
                }
                helper.pendingCallback = null;
                return;
            }
            // Held weakly: if the holder was collected or is detached, the typeface is dropped.
            case 11: {
                TypefaceHolder holder = (TypefaceHolder) ((WeakReference) first).get();
                if (holder != null && holder.attached) {
                    TextView textView = holder.textView;
                    Typeface typeface = (Typeface) second;
                    textView.setTypeface(typeface);
                    holder.typeface = typeface;
                }
                return;
            }
            // Merges a device status into the provider's info and fires a callback per changed
            // aspect. The mode change notifies at once.
            case 12: {
                MatchInfo info = ((ProviderInfo) first).info;
                info.getClass();
                DeviceStatus status = (DeviceStatus) second;
                boolean changed = false;
                ApplicationMetadata mode = status.mode;
                if (!ValueUtils.equal(mode, info.mode)) {
                    info.mode = mode;
                    info.callback.onModeChanged();
                }
                double volume = status.volume;
                boolean changed2 = false;
                // NaN volume is ignored, and differences up to 1e-7 count as unchanged, so 0.5
                // against 0.50000001 fires nothing. A mute flip also counts as a volume change.
                if (!Double.isNaN(volume) && Math.abs(volume - info.volume) > 1.0E-7d) {
                    info.volume = volume;
                    changed2 = true;
                }
                boolean muted = status.muted;
                if (muted != info.muted) {
                    info.muted = muted;
                    changed2 = true;
                }
                Logger logger = MatchInfo.LOG;
                Object[] objArr = {changed2, Boolean.valueOf(info.firstDevice)};
                logger.d("hasVolumeChanged=%b, mFirstDeviceStatusUpdate=%b", objArr);
                // On the first status update every callback fires even without a change. Clearing
                // firstDevice at the end limits later updates to real changes.
                if (info.callback != null && (changed2 || info.firstDevice)) {
                    StatusCallback callback = info.callback;
                    callback.onVolumeChanged();
                }
                Double.isNaN(status.level);
                int activeInput = status.activeInput;
                if (activeInput != info.activeInput) {
                    info.activeInput = activeInput;
                    changed = true;
                }
                Logger logger2 = MatchInfo.LOG;
                Object[] objArr2 = {changed, Boolean.valueOf(info.firstDevice)};
                logger2.d("hasActiveInputChanged=%b, mFirstDeviceStatusUpdate=%b", objArr2);
                if (info.callback != null && (changed || info.firstDevice)) {
                    info.callback.onInputChanged(info.activeInput);
                }
                boolean changed3 = false;
                int standby = status.standby;
                if (standby != info.standby) {
                    info.standby = standby;
                    changed3 = true;
                }
                Logger logger3 = MatchInfo.LOG;
                Object[] objArr3 = {changed3, Boolean.valueOf(info.firstDevice)};
                logger3.d("hasStandbyStateChanged=%b, mFirstDeviceStatusUpdate=%b", objArr3);
                if (info.callback != null && (changed3 || info.firstDevice)) {
                    info.callback.onStandbyChanged(info.standby);
                }
                // The current item is stored without any callback.
                CatalogItem channelItem = status.currentItem;
                if (!ValueUtils.equal(info.currentItem, channelItem)) {
                    info.currentItem = channelItem;
                }
                info.firstDevice = false;
                return;
            }
            // Same pattern for app status: an app id change, or the first update, fires
            // onAppChanged once.
            case 13: {
                MatchInfo info = ((ProviderInfo) first).info;
                info.getClass();
                String appId = ((AppStatus) second).appId;
                boolean changed = false;
                if (!ValueUtils.equal(appId, info.appId)) {
                    info.appId = appId;
                    changed = true;
                }
                Logger logger = MatchInfo.LOG;
                Object[] objArr = {changed, Boolean.valueOf(info.firstApp)};
                logger.d("hasChanged=%b, mFirstApplicationStatusUpdate=%b", objArr);
                if (info.callback != null && (changed || info.firstApp)) {
                    StatusCallback callback = info.callback;
                    callback.onAppChanged();
                }
                info.firstApp = false;
                return;
            }
            // Same merge as kind 12, but applied to a session instead of the provider info.
            case 14: {
                CastSession session = (CastSession) first;
                DeviceStatus status = (DeviceStatus) second;
                boolean changed = false;
                ApplicationMetadata mode = status.mode;
                if (!ValueUtils.equal(mode, session.mode)) {
                    session.mode = mode;
                    session.callback.onModeChanged();
                }
                double volume = status.volume;
                boolean changed2 = false;
                if (!Double.isNaN(volume) && Math.abs(volume - session.volume) > 1.0E-7d) {
                    session.volume = volume;
                    changed2 = true;
                }
                boolean muted = status.muted;
                if (muted != session.muted) {
                    session.muted = muted;
                    changed2 = true;
                }
                Double.isNaN(status.level);
                Logger logger = CastSession.LOG;
                Object[] objArr = {changed2, Boolean.valueOf(session.firstDevice)};
                logger.d("hasVolumeChanged=%b, mFirstDeviceStatusUpdate=%b", objArr);
                if (session.callback != null && (changed2 || session.firstDevice)) {
                    StatusCallback callback = session.callback;
                    callback.onVolumeChanged();
                }
                int activeInput = status.activeInput;
                if (activeInput != session.activeInput) {
                    session.activeInput = activeInput;
                    changed = true;
                }
                Logger logger2 = CastSession.LOG;
                Object[] objArr2 = {changed, Boolean.valueOf(session.firstDevice)};
                logger2.d("hasActiveInputChanged=%b, mFirstDeviceStatusUpdate=%b", objArr2);
                if (session.callback != null && (changed || session.firstDevice)) {
                    StatusCallback callback2 = session.callback;
                    callback2.onInputChanged(session.activeInput);
                }
                boolean changed3 = false;
                int standby = status.standby;
                if (standby != session.standby) {
                    session.standby = standby;
                    changed3 = true;
                }
                Logger logger3 = CastSession.LOG;
                Object[] objArr3 = {changed3, Boolean.valueOf(session.firstDevice)};
                logger3.d("hasStandbyStateChanged=%b, mFirstDeviceStatusUpdate=%b", objArr3);
                if (session.callback != null && (changed3 || session.firstDevice)) {
                    StatusCallback callback3 = session.callback;
                    callback3.onStandbyChanged(session.standby);
                }
                CatalogItem channelItem = status.currentItem;
                if (!ValueUtils.equal(session.currentItem, channelItem)) {
                    session.currentItem = channelItem;
                }
                session.firstDevice = false;
                return;
            }
            // Kind 15 applies the app-status merge of kind 13 to the session.
            case 15: {
                CastSession session = (CastSession) first;
                String appId = ((AppStatus) second).appId;
                boolean changed = false;
                if (!ValueUtils.equal(appId, session.appId)) {
                    session.appId = appId;
                    changed = true;
                }
                Logger logger = CastSession.LOG;
                Object[] objArr = {changed, Boolean.valueOf(session.firstApp)};
                logger.d("hasChanged=%b, mFirstApplicationStatusUpdate=%b", objArr);
                if (session.callback != null && (changed || session.firstApp)) {
                    StatusCallback callback = session.callback;
                    callback.onAppChanged();
                }
                session.firstApp = false;
                return;
            }
            case 16: {
                // The host's view is used as the font callback. If it is null, the typeface is
                // dropped.
                FontsContractCompat.FontRequestCallback target = (FontsContractCompat.FontRequestCallback) ((PlayerHost) first).view;
                if (target != null) {
                    target.onTypefaceRetrieved((Typeface) second);
                }
                return;
            }
            case 17: {
                ((Consumer) first).accept(second);
                return;
            }
            // A type of "series" or "tv" in any case opens the series catalog, and anything else,
            // including null, opens movies.
            case 18: {
                MainActivityEventListener owner = (MainActivityEventListener) first;
                MovieMeta meta = (MovieMeta) second;
                String catalogType =
                        "series".equalsIgnoreCase(meta.type)
                                || "tv".equalsIgnoreCase(meta.type)
                                ? "series" : "movie";
                // The search title is used when present, otherwise the title.
                String query = !meta.searchTitle.isEmpty() ? meta.searchTitle : meta.title;
                MainActivity.openCatalog(owner.activity, catalogType, query);
                return;
            }
            case 19: {
                // A null group becomes empty. The guide's selection is updated, then channels
                // reload using the activity's current search and sort, not values captured
                // earlier.
                MainActivityEventListener listener = (MainActivityEventListener) first;
                MainActivity owner = listener.activity;
                String group = (String) second;
                if (group == null) {
                    group = "";
                }
                owner.liveGroup = group;
                ChannelGuideView channelGuideView = owner.liveView;
                if (channelGuideView != null) {
                    channelGuideView.setSelectedGroup(group);
                }
                MainActivity activity = listener.activity;
                activity.loadLiveChannels(
                        activity.liveGroup, activity.liveSearch, activity.liveSort, false,
                        false);
                return;
            }
            case 20: {
                CatalogItem item = (app.iptv.CatalogItem) second;
                // The lock is cleared before the refresh, so the redrawn screen no longer shows the
                // item as locked and the PIN is not asked again.
                item.locked = false;
                MainActivityEventListener listener = (MainActivityEventListener) first;
                MainActivity activity = listener.activity;
                activity.refreshCurrentScreen();
                // The channel is reselected after the refresh, so the guide highlights the
                // unlocked item.
                ChannelGuideView channelGuideView = listener.activity.liveView;
                if (channelGuideView != null) {
                    channelGuideView.selectChannel(item.id);
                }
                listener.updateWatchlistState();
                return;
            }
            case 21: {
                // Here first is the kind 22 runner that posted this one, and its first slot holds
                // the activity. A null bitmap is still passed to the login view.
                LoginPanel v = ((MainActivity) ((CallbackRunner) first).first).loginView;
                if (v != null) {
                    v.setDeviceQr((Bitmap) second);
                }
                return;
            }
            // Fetches the QR image bytes and posts the result back as a kind 21 runner wrapping
            // this one. Undecodable data yields a null bitmap, and a thrown fetch posts a
            // DelegatingRunnable instead.
            case 22: {
                MainActivity act = (MainActivity) first;
                try {
                    byte[] data = act.contentManager.client.fetchBytes(
                            (String) second, 10000, 524288);
                    Bitmap bitmap =
                            data != null
                                    ? BitmapFactory.decodeByteArray(data, 0, data.length)
                                    : null;
                    act.contentManager.client.runOnMain(
                            new CallbackRunner(this, bitmap, 21));
                } catch (Exception ignored) {
                    act.contentManager.client.runOnMain(
                            new DelegatingRunnable(22, this));
                }
                return;
            }
            case 23: {
                MainActivity act = (MainActivity) first;
                // Pushes the current session and player settings into the home view, if present,
                // before running the follow-up action.
                PlayerSettings s = act.contentManager.store.getPlayerSettings();
                if (act.homeView != null) {
                    act.homeView.setSession(
                            act.contentManager.session,
                            act.isCatchupAvailable(),
                            s.showSubtitles,
                            s.showTimeline);
                }
                Runnable r = (Runnable) second;
                r.run();
                return;
            }
            case 24:
                serveStream();
                return;
            case 25: {
                // A missing client record means the request is gone, so nothing happens. A
                // non-zero error code reports failure.
                ConnectRequest request = (ConnectRequest) second;
                ClientRecord client =
                        (ClientRecord) request.manager.clients.get(request.key);
                if (client == null) {
                    return;
                }
                ConnectionResult result = (ConnectionResult) first;
                if (result.getErrorCode() != 0) {
                    client.notifyFailed(result, null);
                    return;
                }
                // Marks connecting before asking for the service, because the default branch
                // checks this flag when a sign-in result arrives later.
                request.connecting = true;
                Api.Client api = request.client;
                if (!api.requiresSignIn()) {
                    // Without sign-in, the inner check is false as well, so the service is
                    // requested with an empty set. A SecurityException disconnects and reports a
                    // new failure result.
                    try {
                        Set requiredFeatures =
                                api.requiresSignIn()
                                        ? api.getScopesForConnectionlessNonSignIn()
                                        : Collections.emptySet();
                        api.getRemoteService(null, requiredFeatures);
                    } catch (SecurityException ex) {
                        Log.e("GoogleApiManager", "Failed to get service from broker. ", ex);
                        api.disconnect("Failed to get service from broker.");
                        client.notifyFailed(
                                new ConnectionResult(10, null, null), null);
                    }
                } else if (request.connecting
                        && request.accessor != null) {
                    api.getRemoteService(
                            request.accessor,
                            request.scopes);
                }
                break;
            }
            default: {
                // Handles kind 26. A failed sign-in or resolve result reports failure. Both the
                // success and failure paths end by disconnecting the sign-in client.
                SignInRequest request = (SignInRequest) second;
                SignInCoordinator signInResponse = (SignInCoordinator) first;
                ConnectionResult result = signInResponse.result;
                if (result.getErrorCode() == 0) {
                    SignInResult signInAccountResponse = signInResponse.signIn;
                    Preconditions.checkNotNull(signInAccountResponse);
                    ConnectionResult result2 = signInAccountResponse.resolveResult;
                    if (result2.getErrorCode() != 0) {
                        String valueOf = String.valueOf(result2);
                        Exception exc = new Exception();
                        Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: ".concat(valueOf), exc);
                        request.connect.onFailure(result2);
                        request.client.disconnect();
                        return;
                    }
                    ConnectRequest client = request.connect;
                    IBinder iBinder = signInAccountResponse.binder;
                    IAccountAccessor iAccountAccessor;
                    // A binder from the same process returns its local interface; otherwise
                    // Stub.asInterface wraps it in a proxy.
                    if (iBinder == null) {
                        iAccountAccessor = null;
                    } else {
                        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                        if (localInterface instanceof IAccountAccessor) {
                            iAccountAccessor = (IAccountAccessor) localInterface;
                        } else {
                            iAccountAccessor = IAccountAccessor.Stub.asInterface(iBinder);
                        }
                    }
                    client.getClass();
                    Set set;
                    // Stores the accessor and scopes on the connect request for kind 25 to use. If
                    // that branch has already marked connecting, the service is requested now. A
                    // missing accessor or missing scopes reports failure instead.
                    if (iAccountAccessor != null && (set = request.scopes) != null) {
                        client.accessor = iAccountAccessor;
                        client.scopes = set;
                        if (client.connecting) {
                            client.client.getRemoteService(iAccountAccessor, set);
                        }
                    } else {
                        Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                        client.onFailure(new ConnectionResult(4, null, null));
                    }
                } else {
                    request.connect.onFailure(result);
                }
                request.client.disconnect();
                return;
            }
        }
    }
}

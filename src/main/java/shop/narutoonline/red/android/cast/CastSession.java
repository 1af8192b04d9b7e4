/*
 * Drives a Google Cast connection from the main thread: it sets up the shared CastContext
 * asynchronously, lists LAN cast routes, connects to a chosen route, loads one media item per
 * session, and forwards play, pause, seek and stop to the receiver. Receiver status is read back
 * to confirm the load and to mirror state, position and duration into the CastSession2 controller,
 * and the local player is paused while the receiver plays. Framework listeners, timeout tasks and
 * result callbacks are separate package classes that reach private state only through the static
 * accessors at the end, and they carry generation numbers taken when they were created. The
 * context, session manager and router are set only through those setters, so route and connect
 * calls need them set first. The event sink must be a CastSessionCallback whose owner is a
 * CastSession2, because the event paths cast to both.
 */
package shop.narutoonline.red.android.cast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CastSession {

  /**
   * Application-wide context taken in the constructor and passed to CastContext.getSharedInstance.
   */
  private final Context appContext;
  private final CastEventSink eventSink;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Single worker thread for CastContext setup; release shuts it down, and a released session
   * never starts setup again.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Each listener is one instance for the object's lifetime, so the removal calls in release and
   * unregisterRouteCallback pass the same objects that registration used.
   */
  private final MediaRouter.Callback routeCallback = new CastSessionListener(this);
  private final RemoteMediaClient.Callback statusListener = new CastResetTask(this);
  private final RemoteMediaClient.ProgressListener queueListener = new CastResetHandler(this);
  private final SessionManagerListener<Session> sessionListener = new CastSessionCallback(this);

  private CastContext castContext;
  private SessionManager sessionManager;
  private MediaRouter mediaRouter;
  /**
   * currentSession is the session adopted by attachSession, pendingSession is set only through
   * setPendingSession, and requestedSession holds whatever session was already current when
   * connectRoute ran.
   */
  private com.google.android.gms.cast.framework.CastSession currentSession;
  private com.google.android.gms.cast.framework.CastSession pendingSession;
  private com.google.android.gms.cast.framework.CastSession requestedSession;
  private RemoteMediaClient remoteClient;
  /**
   * Route chosen by connectRoute; while it is set, further connectRoute calls throw.
   */
  private RouteSummary routeTarget;
  /**
   * contentId and itemId identify the latest load and are compared with the receiver's media info
   * to tell whether the receiver still plays that load.
   */
  private String contentId;
  private String itemId;
  /**
   * mediaSessionId last read from receiver status; 0 means none is pinned yet, so the first
   * positive id is accepted and later ones must match it.
   */
  private long lastSessionId;
  private boolean released;
  /**
   * Per-item flags, all cleared by reloadMedia: loadPending blocks a second loadMedia, mediaLoaded
   * marks receiver confirmation, pausedReported marks a successful load reply, and itemChangedSent
   * and playbackFailed make their events fire once per item.
   */
  private boolean loadPending;
  private boolean mediaLoaded;
  private boolean pausedReported;
  private boolean stopRequested;
  private boolean errorReported;
  private boolean itemChangedSent;
  private boolean playbackFailed;
  /**
   * Raised by initializeCast, reloadMedia and release, and handed to setup callbacks and timeout
   * tasks when they are created; stopGeneration does the same for each stop request.
   */
  private int sessionGeneration;
  private int stopGeneration;

  public CastSession(Context context, CastEventSink eventSink) {
    appContext = context.getApplicationContext();
    this.eventSink = eventSink;
  }

  public void release() {
    ensureMainThread();
    // A second call returns at once, so release may be called more than once.
    if (released) {
      return;
    }
    released = true;
    // Raising the generation leaves every callback and task created earlier holding an older
    // number.
    sessionGeneration++;
    // A null token removes every pending runnable, including the load, connect and stop timeouts.
    mainHandler.removeCallbacksAndMessages(null);
    unregisterRouteCallback();
    SessionManager manager = sessionManager;
    if (manager != null) {
      SessionManagerListener<Session> listener = sessionListener;
      if (listener != null) {
        // A failed removal is only logged by the framework; the rest of the teardown still runs.
        manager.removeSessionManagerListener(listener);
      }
    }
    RemoteMediaClient client = remoteClient;
    if (client != null) {
      RemoteMediaClient.Callback listener = statusListener;
      if (listener != null) {
        client.unregisterCallback(listener);
      }
      client.removeProgressListener(queueListener);
    }
    // The session is ended only if the framework still reports it as current; passing false leaves
    // the receiver application running.
    if (sessionManager != null && currentSession != null
        && sessionManager.getCurrentCastSession() == currentSession) {
      try {
        sessionManager.endCurrentSession(false);
      } catch (RuntimeException expected) {
        // Ignored; local state is released below either way.
      }
    }
    // shutdownNow drops any queued work on the setup executor.
    executor.shutdownNow();
    remoteClient = null;
    currentSession = null;
    routeTarget = null;
  }

  public List<RouteSummary> listRoutes() {
    ensureMainThread();
    ArrayList<RouteSummary> result = new ArrayList<RouteSummary>();
    if (released || mediaRouter == null) {
      return result;
    }
    // Routes are filtered in this order: enabled, not the default route, matching Cast's merged
    // selector, carrying a CastDevice, and on a site-local address.
    for (MediaRouter.RouteInfo candidate : mediaRouter.getRoutes()) {
      if (!candidate.isEnabled()) {
        continue;
      }
      // The default route is read only after an enabled route is found, so a router with no
      // enabled routes returns an empty list instead of throwing.
      MediaRouter.RouteInfo defaultRoute = mediaRouter.getDefaultRoute();
      if (defaultRoute == null) {
        throw new IllegalStateException(
            "There is no default route.  The media router has not yet been fully initialized.");
      }
      // castContext must already be set here, because its merged selector decides which routes are
      // cast devices.
      if (defaultRoute == candidate || !candidate.matchesSelector(castContext.getMergedSelector())) {
        continue;
      }
      CastDevice device = CastDevice.getFromBundle(candidate.getExtras());
      if (device == null) {
        continue;
      }
      String rawId = device.getDeviceId();
      // Ids that start with the 15-character nearby prefix lose 16 characters, the prefix plus one
      // separator, so the prefix followed by ":abc" gives "abc"; isSessionMatch applies the same
      // rule so both sides compare equal.
      String deviceName = rawId.startsWith("__cast_nearby__") ? rawId.substring(16) : rawId;
      if (deviceName == null) {
        continue;
      }
      InetAddress address = device.getInetAddress();
      // Only private LAN addresses pass, which for IPv4 means 10.x, 172.16 to 172.31 and
      // 192.168.x; a device with no address or a public address is dropped.
      if (address == null || !address.isSiteLocalAddress()) {
        continue;
      }
      result.add(new RouteSummary(
          deviceName,
          candidate.getName(),
          address.getHostAddress(),
          candidate));
      // At most 24 routes are returned, and later candidates are not examined.
      if (result.size() == 24) {
        break;
      }
    }
    return result;
  }

  public void initializeCast() {
    ensureMainThread();
    // Repeated calls return early only after castContext has been set or after release; before
    // that, each call starts a new request with a newer generation.
    if (released || castContext != null) {
      return;
    }
    // Below Android N (API 24) Cast is not set up, and the sink is refreshed instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      ((CastSessionCallback) eventSink).refresh();
      return;
    }
    final int generation = ++sessionGeneration;
    try {
      // getSharedInstance runs on the single-thread executor; the success listener is given no
      // executor, so Play services delivers it on the main thread, and the failure listener is
      // placed there explicitly.
      Task<CastContext> task = CastContext.getSharedInstance(appContext, executor);
      task.addOnSuccessListener(new CastSetupCallback(this, generation));
      // Success and failure get separate CastSetupCallback instances that share the generation
      // taken above.
      CastSetupCallback failureCallback = new CastSetupCallback(this, generation);
      task.addOnFailureListener(TaskExecutors.MAIN_THREAD, failureCallback);
    } catch (RuntimeException | LinkageError exception) {
      ((CastSessionCallback) eventSink).refresh();
    }
  }

  public void loadMedia(String targetUrl, CastMediaItem item) {
    ensureMainThread();
    // A load needs an attached session with a remote client, and only one loadMedia is allowed per
    // item: loadPending stays true even after a failure, until reloadMedia clears it.
    if (released || currentSession == null || remoteClient == null || loadPending) {
      throw new IllegalStateException("Cast not connected");
    }
    // A fresh random id goes into the custom data under "dalredItem"; isCurrentItemActive checks
    // it, so a load from another sender counts as an item change even with the same URL.
    itemId = UUID.randomUUID().toString();
    contentId = targetUrl;
    loadPending = true;
    final MediaInfo info;
    try {
      JSONObject custom = new JSONObject();
      custom.put("dalredItem", itemId);
      MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
      metadata.putString(MediaMetadata.KEY_TITLE, item.title);
      // 2 is a live stream, 1 a buffered one.
      int streamType = item.source.crossProtocolRedirects
          ? MediaInfo.STREAM_TYPE_LIVE
          : MediaInfo.STREAM_TYPE_BUFFERED;
      // A duration of -1 marks it unknown; the receiver's own duration is read later through
      // getStreamDuration.
      info = new MediaInfo.Builder(targetUrl)
          .setStreamType(streamType)
          .setContentType(item.contentType)
          .setMetadata(metadata)
          .setStreamDuration(-1L)
          .setCustomData(custom)
          .build();
    } catch (Exception | LinkageError exception) {
      // Errors while building the request are reported as errors, and nothing is sent to the
      // receiver.
      emitEvent("CAST_LOAD_FAILED", true);
      return;
    }
    try {
      // The start time is in milliseconds and is taken as already clamped by CastMediaItem.
      MediaLoadRequestData request = new MediaLoadRequestData.Builder()
          .setMediaInfo(info)
          .setAutoplay(item.autoPlay)
          .setCurrentTime(item.startPositionMs)
          .setPlaybackRate(1.0d)
          .build();
      RemoteMediaClient client = remoteClient;
      PendingResult<RemoteMediaClient.MediaChannelResult> result = client.load(request);
      // The reply goes to LoadResultListener, which on success marks pausedReported and refreshes
      // playback.
      result.setResultCallback(new LoadResultListener(this));
      // A 15-second load timeout tied to the current generation; reloadMedia and release raise
      // that generation, and release also clears the handler.
      mainHandler.postDelayed(new CastTask(this, sessionGeneration, 1), 15000L);
    } catch (Exception | LinkageError exception) {
      emitEvent("CAST_LOAD_FAILED", true);
    }
  }

  public void play() {
    // Command codes for sendPlaybackCommand are 0 for pause, 1 for play, and any other value for
    // seek.
    sendPlaybackCommand(1, 0L);
  }

  public void pause() {
    sendPlaybackCommand(0, 0L);
  }

  public void reloadMedia(String targetUrl, CastMediaItem item) {
    ensureMainThread();
    if (released || currentSession == null || remoteClient == null) {
      throw new IllegalStateException("Cast not connected");
    }
    // Raising the generation first leaves the previous load's timeout with an older number.
    sessionGeneration++;
    loadPending = false;
    mediaLoaded = false;
    pausedReported = false;
    stopRequested = false;
    errorReported = false;
    itemChangedSent = false;
    playbackFailed = false;
    // Clearing lastSessionId lets the new load's media session id be pinned again, and clearing
    // loadPending lets the loadMedia call below pass its check.
    lastSessionId = 0;
    loadMedia(targetUrl, item);
  }

  public void seekTo(long positionMs) {
    // Negative positions seek to 0.
    sendPlaybackCommand(2, Math.max(0, positionMs));
  }

  public void connectRoute(final RouteSummary summary) {
    ensureMainThread();
    // Only one connection attempt runs at a time, since this class clears routeTarget only in
    // release or in the already-connected branch below.
    if (released || sessionManager == null || routeTarget != null) {
      throw new IllegalStateException("Cast unavailable");
    }
    routeTarget = summary;
    // The session that was current before selection is remembered so that attachSession never
    // adopts it as the new connection.
    requestedSession = sessionManager.getCurrentCastSession();
    if (requestedSession != null && requestedSession.isConnected()) {
      routeTarget = null;
      ((CastSessionCallback) eventSink).sendState("CAST_ALREADY_CONNECTED", false);
      return;
    }
    // Selecting the route hands the connection to MediaRouter and the Cast framework; the outcome
    // arrives through the registered listeners.
    summary.route.select();
    final int generation = sessionGeneration;
    // A 20-second connect timeout that carries the current generation.
    mainHandler.postDelayed(new CastDelayedTask(generation, 0, this, summary), 20000L);
  }

  public void stopPlayback() {
    ensureMainThread();
    // While a stop is outstanding, further calls are ignored.
    if (stopRequested || released) {
      return;
    }
    // If the receiver no longer shows this load, an item change is reported instead of sending
    // stop.
    if (!isCurrentItemActive()) {
      ((CastSessionCallback) eventSink).sendState("CAST_ITEM_CHANGED", true);
      return;
    }
    stopRequested = true;
    // Each stop gets its own number, shared by the 6-second timeout and the result callback, so a
    // reply to an earlier stop can be told apart.
    final int generation = ++stopGeneration;
    mainHandler.postDelayed(new CastTask(this, generation, 0), 6000L);
    try {
      RemoteMediaClient client = remoteClient;
      PendingResult<RemoteMediaClient.MediaChannelResult> result = client.stop();
      result.setResultCallback(new CastStatusCallback(this, generation));
    } catch (RuntimeException | LinkageError exception) {
      // If sending fails, the flag is cleared so the caller can try again.
      stopRequested = false;
      ((CastSessionCallback) eventSink).sendState("CAST_STOP_FAILED", true);
    }
  }

  public void unregisterRouteCallback() {
    // Not checked for the main thread; with no router set it does nothing.
    MediaRouter router = mediaRouter;
    if (router != null) {
      router.removeCallback(routeCallback);
    }
  }

  private void emitEvent(String eventType, boolean error) {
    // Errors stick: once any error is emitted, errorReported stays true until reloadMedia.
    errorReported |= error;
    ((CastSessionCallback) eventSink).sendState(eventType, error);
  }

  private boolean isSessionMatch(com.google.android.gms.cast.framework.CastSession session) {
    // A session matches only when its device id, after the same nearby-prefix strip as listRoutes,
    // equals the chosen route's device name.
    if (session != null && routeTarget != null) {
      if (session.getCastDevice() != null) {
        String expected = routeTarget.deviceName;
        String deviceId = session.getCastDevice().getDeviceId();
        if (expected.equals(
            deviceId.startsWith("__cast_nearby__") ? deviceId.substring(16) : deviceId)) {
          return true;
        }
      }
    }
    return false;
  }

  private void attachSession(com.google.android.gms.cast.framework.CastSession session) {
    // Only a session that the framework reports as current, that matches the chosen route, that
    // equals pendingSession and that is not the one present before connectRoute is adopted, and
    // only while no session is attached.
    if (released || !isSessionMatch(session) || session == requestedSession
        || session != pendingSession || sessionManager.getCurrentCastSession() != session
        || currentSession != null) {
      return;
    }
    currentSession = session;
    remoteClient = session.getRemoteMediaClient();
    // Without a remote client, the session stays attached and is reported as a connect failure
    // that is not flagged as an error.
    if (remoteClient == null) {
      emitEvent("CAST_CONNECT_FAILED", false);
      return;
    }
    // These are the status callback and progress listener that release removes.
    remoteClient.registerCallback(statusListener);
    // Progress updates are grouped by their interval in milliseconds.
    remoteClient.addProgressListener(queueListener, 1000L);
    // After attaching, loading is handed to the controller: a LoadTask with the route's host
    // address, the controller's request and its sessionId runs on the controller's command
    // executor.
    CastSessionCallback sink = (CastSessionCallback) eventSink;
    String hostAddress = routeTarget.hostAddress;
    int generation = ((CastSession2) sink.owner).sessionId;
    CastSession2 controller = (CastSession2) sink.owner;
    CastMediaItem mediaItem = controller.request;
    controller.commandExecutor.execute(
        new LoadTask(sink, hostAddress, mediaItem, generation, 1));
  }

  private void verifyStop() {
    if (released) {
      return;
    }
    // A stop counts as confirmed only if the same session is current, its media session id is the
    // one pinned before, and the player is idle; otherwise stopRequested is cleared so the stop
    // can be retried.
    MediaStatus status = remoteClient == null ? null : remoteClient.getMediaStatus();
    // Player state 1 is idle.
    if (sessionManager.getCurrentCastSession() != currentSession || status == null
        || getMediaSessionId(status) != lastSessionId
        || status.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE) {
      stopRequested = false;
      ((CastSessionCallback) eventSink).sendState("CAST_STOP_UNCONFIRMED", true);
      return;
    }
    ((CastSession2) ((CastSessionCallback) eventSink).owner).stop(true);
  }

  private boolean isCurrentItemActive() {
    // A released, detached, replaced or disconnected session means the item is not active.
    if (released || currentSession == null || remoteClient == null
        || sessionManager.getCurrentCastSession() != currentSession || !currentSession.isConnected()) {
      return false;
    }
    MediaInfo media = remoteClient.getMediaInfo();
    MediaStatus status = remoteClient.getMediaStatus();
    // The receiver's content id (null read as "") and custom item id must equal this load's, and
    // its media session id must be positive and, once pinned, unchanged; with lastSessionId 7, a
    // status reporting 8 returns false.
    return media != null
        && status != null
        && contentId.equals(media.getContentId() == null ? "" : media.getContentId())
        && media.getCustomData() != null
        && itemId.equals(media.getCustomData().optString("dalredItem"))
        && getMediaSessionId(status) > 0
        && (lastSessionId == 0 || lastSessionId == getMediaSessionId(status));
  }

  private void updatePlaybackState() {
    // Runs only after a load has started; status updates before that are ignored.
    if (released || !loadPending || remoteClient == null) {
      return;
    }
    if (!isCurrentItemActive()) {
      // The change is reported once per item, only after the load was confirmed and not during a
      // requested stop.
      if (mediaLoaded && !stopRequested && !itemChangedSent) {
        itemChangedSent = true;
        errorReported = true;
        ((CastSessionCallback) eventSink).sendState("CAST_ITEM_CHANGED", true);
      }
      return;
    }
    MediaStatus status = remoteClient.getMediaStatus();
    // Pins the media session id so later checks reject a different one.
    lastSessionId = getMediaSessionId(status);
    // Player states: 1 idle, 2 playing, 3 paused, 4 buffering.
    int playerState = status.getPlayerState();
    boolean playing = playerState == 2;
    // Approximate positions below 0 are reported as 0.
    long positionMs = Math.max(0, remoteClient.getApproximateStreamPosition());
    // First confirmation happens when the load reply succeeded and the receiver is playing, paused
    // or buffering; the controller is marked confirmed, the local player is paused if it was set
    // to play, and the host is told the cast is connected.
    if (!mediaLoaded && pausedReported
        && (playerState == 2 || playerState == 3 || playerState == 4)) {
      mediaLoaded = true;
      CastSessionCallback sink = (CastSessionCallback) eventSink;
      CastSession2 controller = (CastSession2) sink.owner;
      controller.confirmed = true;
      controller.position = positionMs;
      controller.state = playing ? "playing" : "paused";
      if (controller.activity.videoPlayer != null && controller.activity.videoPlayer.playWhenReady) {
        controller.activity.videoPlayer.setPaused(true);
      }
      ((CastSession2) sink.owner).host.onCastConnected();
      ((CastSession2) sink.owner).updateController();
    }
    // Any other state, including unknown, is reported as idle.
    String stateName = playerState == 2
        ? "playing"
        : playerState == 3
            ? "paused"
            : playerState == 4
                ? "buffering"
                : "idle";
    long durationMs = Math.max(0, remoteClient.getStreamDuration());
    CastSessionCallback sink = (CastSessionCallback) eventSink;
    CastSession2 controller = (CastSession2) sink.owner;
    controller.state = stateName;
    controller.position = positionMs;
    controller.duration = durationMs;
    // Each update pauses a local player that is set to play while the receiver is playing.
    if (controller.activity.videoPlayer != null && controller.activity.videoPlayer.playWhenReady
        && "playing".equals(stateName)) {
      ((CastSession2) sink.owner).activity.videoPlayer.setPaused(true);
    }
    ((CastSession2) sink.owner).updateController();
    // Idle reasons: 1 finished, 4 error.
    if (mediaLoaded && !stopRequested
        && playerState == 1
        && status.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
      ((CastSession2) ((CastSessionCallback) eventSink).owner).stop(true);
    } else if (!stopRequested && playerState == 1
        && status.getIdleReason() == MediaStatus.IDLE_REASON_ERROR && !playbackFailed) {
      // A playback error is reported once per item, whereas finished playback ends the
      // controller's cast through stop(true).
      playbackFailed = true;
      ((CastSessionCallback) eventSink).sendState("CAST_PLAYBACK_FAILED", true);
    }
  }

  private void sendPlaybackCommand(final int command, long seekToMs) {
    ensureMainThread();
    // Commands are sent only while the receiver still shows this load; otherwise an item change is
    // reported.
    if (!isCurrentItemActive()) {
      ((CastSessionCallback) eventSink).sendState("CAST_ITEM_CHANGED", true);
      return;
    }
    // Only exceptions thrown while sending are caught; the replies to pause, play and seek are not
    // read.
    try {
      if (command == 0) {
        remoteClient.pause();
      } else if (command == 1) {
        remoteClient.play();
      } else {
        remoteClient.seek(new MediaSeekOptions.Builder().setPosition(seekToMs).build());
      }
    } catch (RuntimeException | LinkageError exception) {
      ((CastSessionCallback) eventSink).sendState("CAST_COMMAND_FAILED", true);
    }
  }

  private static long getMediaSessionId(MediaStatus status) {
    // Read from the status itself, not its custom data. A missing status or missing field gives 0,
    // which the session checks treat as no session.
    return status == null ? 0 : status.toJson().optLong("mediaSessionId", 0);
  }

  private static void ensureMainThread() {
    // Loopers are compared, so any background thread, including the setup executor, is rejected.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Main thread required");
    }
  }
  /**
   * These static accessors let the package's listener, task and callback classes reach private
   * state, and none of them checks the thread.
   */
  public static boolean isReleased(CastSession session) { return session.released; }
  public static CastEventSink getEventSink(CastSession session) { return session.eventSink; }
  public static int getGeneration(CastSession session) { return session.sessionGeneration; }
  public static void setCastContext(CastSession session, CastContext value) { session.castContext = value; }
  public static void setSessionManager(CastSession session, SessionManager value) { session.sessionManager = value; }
  public static Context getAppContext(CastSession session) { return session.appContext; }
  public static void setMediaRouter(CastSession session, MediaRouter value) { session.mediaRouter = value; }
  public static SessionManager getSessionManager(CastSession session) { return session.sessionManager; }
  public static SessionManagerListener<Session> getSessionListener(CastSession session) { return session.sessionListener; }
  public static MediaRouter getMediaRouter(CastSession session) { return session.mediaRouter; }
  public static CastContext getCastContext(CastSession session) { return session.castContext; }
  public static MediaRouter.Callback getRouteCallback(CastSession session) { return session.routeCallback; }
  public static void refreshPlayback(CastSession session) { session.updatePlaybackState(); }
  public static RouteSummary getRouteTarget(CastSession session) { return session.routeTarget; }
  public static boolean isStopRequested(CastSession session) { return session.stopRequested; }
  public static void setPausedReported(CastSession session, boolean value) { session.pausedReported = value; }
  public static boolean isMediaLoaded(CastSession session) { return session.mediaLoaded; }
  public static boolean isLoadPending(CastSession session) { return session.loadPending; }
  public static int getStopGeneration(CastSession session) { return session.stopGeneration; }
  public static void setStopRequested(CastSession session, boolean value) { session.stopRequested = value; }
  public static RemoteMediaClient getRemoteClient(CastSession session) { return session.remoteClient; }
  public static long getStatusSessionId(MediaStatus status) { return getMediaSessionId(status); }
  public static long getLastSessionId(CastSession session) { return session.lastSessionId; }
  public static boolean matchesSession(CastSession session, com.google.android.gms.cast.framework.CastSession value) { return session.isSessionMatch(value); }
  public static Handler getMainHandler(CastSession session) { return session.mainHandler; }
  public static void confirmStop(CastSession session) { session.verifyStop(); }
  public static void connectSession(CastSession session, com.google.android.gms.cast.framework.CastSession value) { session.attachSession(value); }
  public static void notifyEvent(CastSession session, String eventType, boolean error) { session.emitEvent(eventType, error); }
  public static com.google.android.gms.cast.framework.CastSession getRequestedSession(CastSession session) { return session.requestedSession; }
  public static com.google.android.gms.cast.framework.CastSession getCurrentSession(CastSession session) { return session.currentSession; }
  public static com.google.android.gms.cast.framework.CastSession getPendingSession(CastSession session) { return session.pendingSession; }
  public static void setPendingSession(CastSession session, com.google.android.gms.cast.framework.CastSession value) { session.pendingSession = value; }

}

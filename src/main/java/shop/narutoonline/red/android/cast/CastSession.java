package shop.narutoonline.red.android.cast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Drives one cast connection: route listing, session attach, media load, transport commands and
 * stop confirmation. Delayed tasks and callbacks are handed the generation current when they are
 * created, and release, initializeCast and reloadMedia increment it.
 */
public final class CastSession {

  private final Context appContext;
  private final CastEventSink eventSink;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Passed to cast context creation in initializeCast and shut down only in release.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final O0.A_2 routeCallback = new CastSessionListener(this);
  private final n1.g_2 statusListener = new CastResetTask(this);
  private final n1.h_2 queueListener = new CastResetHandler(this);
  private final m1.n_2 sessionListener = new CastSessionCallback(this);

  private m1.a_2 castContext;
  private m1.m_2 sessionManager;
  private O0.J_2 mediaRouter;
  private m1.c_2 currentSession;
  /**
   * attachSession adopts only the session equal to this one.
   */
  private m1.c_2 pendingSession;
  /**
   * The manager's session when connectRoute was called; attachSession refuses it, so an older
   * session is never taken as the new connection.
   */
  private m1.c_2 requestedSession;
  private n1.i_2 remoteClient;
  private RouteSummary routeTarget;
  private String contentId;
  private String itemId;
  /**
   * Receiver media session id last seen for our item. Zero means none seen yet, which
   * isCurrentItemActive accepts as matching any id.
   */
  private long lastSessionId;
  private boolean released;
  private boolean loadPending;
  private boolean mediaLoaded;
  private boolean pausedReported;
  private boolean stopRequested;
  private boolean errorReported;
  private boolean itemChangedSent;
  private boolean playbackFailed;
  private int sessionGeneration;
  /**
   * Kept apart from sessionGeneration so each stopPlayback call has its own value for its timeout
   * and status callback.
   */
  private int stopGeneration;

  public CastSession(Context context, CastEventSink eventSink) {
    appContext = context.getApplicationContext();
    this.eventSink = eventSink;
  }

  /**
   * Teardown runs once; later calls return at once.
   */
  public void release() {
    ensureMainThread();
    if (released) {
      return;
    }
    released = true;
    sessionGeneration++;
    // Dropping queued main-thread callbacks first keeps pending timeouts from running against
    // half-released state.
    mainHandler.removeCallbacksAndMessages(null);
    unregisterRouteCallback();
    m1.m_2 manager = sessionManager;
    if (manager != null) {
      m1.n_2 listener = sessionListener;
      w1.q_2.b();
      if (listener != null) {
        try {
          G1.a_2 binder = manager.a;
          m1.E_2 stub = new m1.E_2(listener);
          Parcel parcel = binder.N();
          com.google.android.gms.internal.cast.E_2.c(parcel, stub);
          binder.q0(parcel, 3);
        } catch (RemoteException exception) {
          Object[] args = {"removeSessionManagerListener", m1.C.class.getSimpleName()};
          // Logged only; the rest of the teardown still runs.
          m1.m_2.c.a(exception, "Unable to call %s on %s.", args);
        }
      }
    }
    n1.i_2 client = remoteClient;
    if (client != null) {
      n1.g_2 listener = statusListener;
      w1.q_2.b();
      if (listener != null) {
        client.h.remove(listener);
      }
      n1.i_2 progressClient = remoteClient;
      n1.h_2 progressListener = queueListener;
      w1.q_2.b();
      n1.q_2 updater = (n1.q_2) progressClient.i.remove(progressListener);
      if (updater != null) {
        HashSet listeners = updater.a;
        listeners.remove(progressListener);
        // When the last listener leaves an interval group, the group is unregistered and its
        // periodic tick cancelled.
        if (listeners.isEmpty()) {
          progressClient.j.remove(Long.valueOf(updater.b));
          updater.e.b.removeCallbacks(updater.c);
          updater.d = false;
        }
      }
    }
    // Ends the session only if it is still the manager's current one, so a session adopted
    // elsewhere is left alone.
    if (sessionManager != null && currentSession != null
        && sessionManager.c() == currentSession) {
      try {
        sessionManager.b(false);
      } catch (RuntimeException expected) {
        // Ignored; local state is released below either way.
      }
    }
    // Also interrupts cast setup still queued or running; the executor cannot be reused
    // afterwards.
    executor.shutdownNow();
    remoteClient = null;
    currentSession = null;
    routeTarget = null;
  }

  /**
   * Lists up to 24 cast devices on site-local addresses, skipping the default route and routes
   * that fail the cast context check. Empty after release or before the media router is set.
   */
  public List<RouteSummary> listRoutes() {
    ensureMainThread();
    ArrayList<RouteSummary> result = new ArrayList<RouteSummary>();
    if (released || mediaRouter == null) {
      return result;
    }
    O0.J_2.b();
    for (O0.H_2 candidate : (ArrayList<O0.H_2>) O0.J_2.c().i) {
      if (!candidate.g) {
        continue;
      }
      O0.J_2.b();
      O0.H_2 defaultRoute = O0.J_2.c().v;
      // Throws rather than skipping, so the whole listing fails while the router is not yet
      // initialized.
      if (defaultRoute == null) {
        throw new IllegalStateException(
            "There is no default route.  The media router has not yet been fully initialized.");
      }
      if (defaultRoute == candidate || !candidate.e(castContext.a())) {
        continue;
      }
      CastDevice device = CastDevice.b(candidate.s);
      if (device == null) {
        continue;
      }
      String rawId = device.g;
      // The prefix is 15 characters and substring(16) drops one more, so "__cast_nearby__:abc"
      // becomes "abc".
      String deviceName = rawId.startsWith("__cast_nearby__") ? rawId.substring(16) : rawId;
      if (deviceName == null) {
        continue;
      }
      InetAddress address = device.i;
      // Private addresses only, for example 192.168.x.x or 10.x.x.x; the host string is carried in
      // RouteSummary.
      if (address == null || !address.isSiteLocalAddress()) {
        continue;
      }
      result.add(new RouteSummary(
          deviceName,
          candidate.d,
          address.getHostAddress(),
          candidate));
      if (result.size() == 24) {
        break;
      }
    }
    return result;
  }

  /**
   * Creates the cast context at most once; a repeated call or a call after release does nothing.
   */
  public void initializeCast() {
    ensureMainThread();
    if (released || castContext != null) {
      return;
    }
    // Below API 24 setup is skipped and the sink is refreshed instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      ((CastSessionCallback) eventSink).refresh();
      return;
    }
    // Setup callbacks carry this value, so a release before completion leaves them with an
    // outdated generation.
    final int generation = ++sessionGeneration;
    try {
      M1.i_2 task = m1.a_2.b(appContext, executor);
      task.b(new CastSetupCallback(this, generation));
      CastSetupCallback failureCallback = new CastSetupCallback(this, generation);
      M1.h_2 callbackExecutor = M1.e_2.a;
      M1.g_2 registration = new M1.g_2(callbackExecutor, (M1.b_2) failureCallback);
      task.b.c(registration);
      task.i();
    } catch (RuntimeException | LinkageError exception) {
      ((CastSessionCallback) eventSink).refresh();
    }
  }

  /**
   * Loads one item on the connected receiver. Throws if not connected or if a load is still
   * pending. A fresh random id is put in customData under "dalredItem" so receiver status can be
   * matched to this load.
   */
  public void loadMedia(String targetUrl, CastMediaItem item) {
    ensureMainThread();
    if (released || currentSession == null || remoteClient == null || loadPending) {
      throw new IllegalStateException("Cast not connected");
    }
    itemId = UUID.randomUUID().toString();
    contentId = targetUrl;
    // Within this class only reloadMedia clears this flag, so a second loadMedia call throws.
    loadPending = true;
    final MediaInfo info;
    try {
      JSONObject custom = new JSONObject();
      custom.put("dalredItem", itemId);
      l1.l_2 metadata = new l1.l_2(1);
      l1.l_2.b("com.google.android.gms.cast.metadata.TITLE");
      metadata.h.putString("com.google.android.gms.cast.metadata.TITLE", item.title);
      // 2 is a live stream, 1 a buffered one.
      int streamType = item.source.crossProtocolRedirects ? 2 : 1;
      if (streamType < -1 || streamType > 2) {
        throw new IllegalArgumentException("invalid stream type");
      }
      info = new MediaInfo(
          targetUrl,
          streamType,
          item.contentType,
          metadata,
          -1L,
          null,
          null,
          custom.toString(),
          null,
          null,
          null,
          null,
          -1L,
          null,
          null,
          null,
          null);
    } catch (Exception | LinkageError exception) {
      // A failure while building the media info becomes an error event and is not thrown.
      emitEvent("CAST_LOAD_FAILED", true);
      return;
    }
    try {
      l1.k_2 request = new l1.k_2(
          info,
          null,
          item.autoPlay,
          item.startPositionMs,
          1.0d,
          null,
          null,
          null,
          null,
          null,
          null,
          0L);
      n1.i_2 client = remoteClient;
      w1.q_2.b();
      BasePendingResult result;
      if (!client.w()) {
        result = n1.i_2.v();
      } else {
        n1.k_2 load = new n1.k_2(client, request);
        n1.i_2.y(load);
        result = load;
      }
      // The listener runs updatePlaybackState once the receiver accepts the load.
      result.W(new LoadResultListener(this));
      // A 15-second task carries the current generation, which reloadMedia or release change
      // before it fires.
      mainHandler.postDelayed(new CastTask(this, sessionGeneration, 1), 15000L);
    } catch (Exception | LinkageError exception) {
      emitEvent("CAST_LOAD_FAILED", true);
    }
  }

  public void play() {
    sendPlaybackCommand(1, 0L);
  }

  public void pause() {
    sendPlaybackCommand(0, 0L);
  }

  /**
   * Clears every per-load flag and bumps the generation so tasks from the previous load can be
   * told apart, then loads again. Unlike loadMedia, it does not refuse while a load is pending.
   */
  public void reloadMedia(String targetUrl, CastMediaItem item) {
    ensureMainThread();
    if (released || currentSession == null || remoteClient == null) {
      throw new IllegalStateException("Cast not connected");
    }
    sessionGeneration++;
    loadPending = false;
    mediaLoaded = false;
    pausedReported = false;
    stopRequested = false;
    errorReported = false;
    itemChangedSent = false;
    playbackFailed = false;
    lastSessionId = 0;
    loadMedia(targetUrl, item);
  }

  public void seekTo(long positionMs) {
    // Negative positions are clamped to 0.
    sendPlaybackCommand(2, Math.max(0, positionMs));
  }

  /**
   * Allows only one route target at a time. If the manager already has a session that passes a(),
   * the target is cleared and CAST_ALREADY_CONNECTED is sent without selecting the route.
   */
  public void connectRoute(final RouteSummary summary) {
    ensureMainThread();
    if (released || sessionManager == null || routeTarget != null) {
      throw new IllegalStateException("Cast unavailable");
    }
    routeTarget = summary;
    requestedSession = sessionManager.c();
    if (requestedSession != null && requestedSession.a()) {
      routeTarget = null;
      ((CastSessionCallback) eventSink).sendState("CAST_ALREADY_CONNECTED", false);
      return;
    }
    summary.route.g(true);
    final int generation = sessionGeneration;
    // A 20-second task carries the generation current at request time.
    mainHandler.postDelayed(new CastDelayedTask(generation, 0, this, summary), 20000L);
  }

  /**
   * A call while a stop is outstanding, or after release, does nothing.
   */
  public void stopPlayback() {
    ensureMainThread();
    if (stopRequested || released) {
      return;
    }
    // The receiver no longer plays our item, so no stop is sent.
    if (!isCurrentItemActive()) {
      ((CastSessionCallback) eventSink).sendState("CAST_ITEM_CHANGED", true);
      return;
    }
    stopRequested = true;
    // The 6-second task and the status callback share this value, so both refer to the same stop
    // attempt.
    final int generation = ++stopGeneration;
    mainHandler.postDelayed(new CastTask(this, generation, 0), 6000L);
    try {
      n1.i_2 client = remoteClient;
      w1.q_2.b();
      BasePendingResult result;
      if (!client.w()) {
        result = n1.i_2.v();
      } else {
        n1.j_2 stop = new n1.j_2(client, 4);
        n1.i_2.y(stop);
        result = stop;
      }
      result.W(new CastStatusCallback(this, generation));
    } catch (RuntimeException | LinkageError exception) {
      // Clearing the flag lets the caller retry after a failed send.
      stopRequested = false;
      ((CastSessionCallback) eventSink).sendState("CAST_STOP_FAILED", true);
    }
  }

  public void unregisterRouteCallback() {
    O0.J_2 router = mediaRouter;
    if (router != null) {
      router.e(routeCallback);
    }
  }

  private void emitEvent(String eventType, boolean error) {
    // Sticky: once any error is emitted it stays true until reloadMedia.
    errorReported |= error;
    ((CastSessionCallback) eventSink).sendState(eventType, error);
  }

  /**
   * Compares the session's device id, with the nearby prefix stripped as in listRoutes, to the
   * targeted device name.
   */
  private boolean isSessionMatch(m1.c_2 session) {
    if (session != null && routeTarget != null) {
      w1.q_2.b();
      if (session.k != null) {
        String expected = routeTarget.deviceName;
        w1.q_2.b();
        String deviceId = session.k.g;
        if (expected.equals(
            deviceId.startsWith("__cast_nearby__") ? deviceId.substring(16) : deviceId)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Adopts a session only if it targets the chosen device, is the pending one and the manager's
   * current one, was not already there before connectRoute, and no session is attached yet. Any
   * other callback is ignored.
   */
  private void attachSession(m1.c_2 session) {
    if (released || !isSessionMatch(session) || session == requestedSession
        || session != pendingSession || sessionManager.c() != session
        || currentSession != null) {
      return;
    }
    currentSession = session;
    w1.q_2.b();
    remoteClient = session.j;
    if (remoteClient == null) {
      emitEvent("CAST_CONNECT_FAILED", false);
      return;
    }
    remoteClient.o(statusListener);
    n1.i_2 client = remoteClient;
    n1.h_2 progressListener = queueListener;
    w1.q_2.b();
    if (progressListener != null) {
      ConcurrentHashMap listenerMap = client.i;
      if (!listenerMap.containsKey(progressListener)) {
        // Progress updates are grouped by their interval in milliseconds.
        ConcurrentHashMap updaters = client.j;
        Long interval = 1000L;
        n1.q_2 updater = (n1.q_2) updaters.get(interval);
        if (updater == null) {
          updater = new n1.q_2(client);
          updaters.put(interval, updater);
        }
        updater.a.add(progressListener);
        listenerMap.put(progressListener, updater);
        // Removing the tick before posting it keeps it from being queued twice.
        if (client.g()) {
          n1.i_2 updaterClient = updater.e;
          Handler handler = updaterClient.b;
          n1.p tick = updater.c;
          handler.removeCallbacks(tick);
          updater.d = true;
          long period = updater.b;
          updaterClient.b.postDelayed(tick, period);
        }
      }
    }
    CastSessionCallback sink = (CastSessionCallback) eventSink;
    String hostAddress = routeTarget.hostAddress;
    // Media loading continues on the controller's executor, tagged with the controller's current
    // load generation.
    int generation = ((CastController) sink.controller).loadGeneration;
    CastController controller = (CastController) sink.controller;
    CastMediaItem mediaItem = controller.mediaItem;
    controller.executor.execute(
        new CastRouteTask(sink, hostAddress, mediaItem, generation, 1));
  }

  /**
   * A stop counts as confirmed only if the session is unchanged, the media session id equals the
   * last one seen and the player is idle. Otherwise the flag is cleared so stop can be retried.
   */
  private void verifyStop() {
    if (released) {
      return;
    }
    l1.q_2 status = remoteClient == null ? null : remoteClient.d();
    // Player state 1 is idle.
    if (sessionManager.c() != currentSession || status == null
        || getMediaSessionId(status) != lastSessionId
        || status.k != 1) {
      stopRequested = false;
      ((CastSessionCallback) eventSink).sendState("CAST_STOP_UNCONFIRMED", true);
      return;
    }
    ((CastController) ((CastSessionCallback) eventSink).controller).finishCast(true);
  }

  /**
   * True only while the receiver plays our load: same content URL, same "dalredItem" id, and a
   * positive media session id equal to the last one seen, or any id before one was seen.
   */
  private boolean isCurrentItemActive() {
    if (released || currentSession == null || remoteClient == null
        || sessionManager.c() != currentSession || !currentSession.a()) {
      return false;
    }
    MediaInfo media = remoteClient.c();
    l1.q_2 status = remoteClient.d();
    return media != null
        && status != null
        && contentId.equals(media.g == null ? "" : media.g)
        && media.x != null
        && itemId.equals(media.x.optString("dalredItem"))
        && getMediaSessionId(status) > 0
        && (lastSessionId == 0 || lastSessionId == getMediaSessionId(status));
  }

  /**
   * Copies receiver status into the controller after a load. It reports CAST_ITEM_CHANGED once if
   * our item vanishes after it had started, unless a stop was requested.
   */
  private void updatePlaybackState() {
    if (released || !loadPending || remoteClient == null) {
      return;
    }
    if (!isCurrentItemActive()) {
      if (mediaLoaded && !stopRequested && !itemChangedSent) {
        itemChangedSent = true;
        errorReported = true;
        ((CastSessionCallback) eventSink).sendState("CAST_ITEM_CHANGED", true);
      }
      return;
    }
    l1.q_2 status = remoteClient.d();
    // Recorded so later checks accept only this media session id.
    lastSessionId = getMediaSessionId(status);
    // Player states: 1 idle, 2 playing, 3 paused, 4 buffering.
    int playerState = status.k;
    boolean playing = playerState == 2;
    long positionMs = Math.max(0, remoteClient.a());
    // The first playing, paused or buffering report after the load was accepted marks the cast as
    // started.
    if (!mediaLoaded && pausedReported
        && (playerState == 2 || playerState == 3 || playerState == 4)) {
      mediaLoaded = true;
      CastSessionCallback sink = (CastSessionCallback) eventSink;
      CastController controller = (CastController) sink.controller;
      controller.castStarted = true;
      controller.positionMs = positionMs;
      controller.playerState = playing ? "playing" : "paused";
      if (controller.localPlaybackActive) {
        ((CastController) sink.controller).stopLocalPlayback();
      }
      ((CastController) sink.controller).bridge.notifyCastStarted();
      ((CastController) sink.controller).publishState();
    }
    String stateName = playerState == 2
        ? "playing"
        : playerState == 3
            ? "paused"
            : playerState == 4
                ? "buffering"
                : "idle";
    long durationMs = Math.max(0, remoteClient.f());
    CastSessionCallback sink = (CastSessionCallback) eventSink;
    CastController controller = (CastController) sink.controller;
    controller.playerState = stateName;
    controller.positionMs = positionMs;
    controller.durationMs = durationMs;
    // Local playback is stopped again whenever the receiver is playing.
    if (controller.localPlaybackActive && "playing".equals(stateName)) {
      ((CastController) sink.controller).stopLocalPlayback();
    }
    ((CastController) sink.controller).publishState();
    // Idle reasons: 1 finished, 4 error.
    if (mediaLoaded && !stopRequested
        && playerState == 1
        && status.l == 1) {
      ((CastController) ((CastSessionCallback) eventSink).controller).finishCast(true);
    } else if (!stopRequested && playerState == 1
        && status.l == 4 && !playbackFailed) {
      // A playback error is reported only once per load.
      playbackFailed = true;
      ((CastSessionCallback) eventSink).sendState("CAST_PLAYBACK_FAILED", true);
    }
  }

  /**
   * Command 0 pauses, 1 plays, and any other value seeks to seekToMs. Commands are refused with
   * CAST_ITEM_CHANGED when the receiver no longer plays our item.
   */
  private void sendPlaybackCommand(final int command, long seekToMs) {
    ensureMainThread();
    if (!isCurrentItemActive()) {
      ((CastSessionCallback) eventSink).sendState("CAST_ITEM_CHANGED", true);
      return;
    }
    try {
      if (command == 0) {
        n1.i_2 client = remoteClient;
        w1.q_2.b();
        if (!client.w()) {
          n1.i_2.v();
        } else {
          n1.i_2.y(new n1.j_2(client, 5));
        }
      } else if (command == 1) {
        n1.i_2 client = remoteClient;
        w1.q_2.b();
        if (!client.w()) {
          n1.i_2.v();
        } else {
          n1.i_2.y(new n1.j_2(client, 3));
        }
      } else {
        remoteClient.p(new l1.p(seekToMs));
      }
    } catch (RuntimeException | LinkageError exception) {
      ((CastSessionCallback) eventSink).sendState("CAST_COMMAND_FAILED", true);
    }
  }

  private static long getMediaSessionId(l1.q_2 status) {
    // A missing status or missing field gives 0, which the session checks treat as no session.
    return status == null ? 0 : status.b().optLong("mediaSessionId", 0);
  }

  private static void ensureMainThread() {
    // Throws instead of posting, so callers off the main thread fail at once.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Main thread required");
    }
  }
  /**
   * Static accessors over private state, for code that holds a CastSession reference.
   */
  public static boolean isReleased(CastSession session) { return session.released; }
  public static CastEventSink getEventSink(CastSession session) { return session.eventSink; }
  public static int getGeneration(CastSession session) { return session.sessionGeneration; }
  public static void setCastContext(CastSession session, m1.a_2 value) { session.castContext = value; }
  public static void setSessionManager(CastSession session, m1.m_2 value) { session.sessionManager = value; }
  public static Context getAppContext(CastSession session) { return session.appContext; }
  public static void setMediaRouter(CastSession session, O0.J_2 value) { session.mediaRouter = value; }
  public static m1.m_2 getSessionManager(CastSession session) { return session.sessionManager; }
  public static m1.n_2 getSessionListener(CastSession session) { return session.sessionListener; }
  public static O0.J_2 getMediaRouter(CastSession session) { return session.mediaRouter; }
  public static m1.a_2 getCastContext(CastSession session) { return session.castContext; }
  public static O0.A_2 getRouteCallback(CastSession session) { return session.routeCallback; }
  public static void refreshPlayback(CastSession session) { session.updatePlaybackState(); }
  public static RouteSummary getRouteTarget(CastSession session) { return session.routeTarget; }
  public static boolean isStopRequested(CastSession session) { return session.stopRequested; }
  public static void setPausedReported(CastSession session, boolean value) { session.pausedReported = value; }
  public static boolean isMediaLoaded(CastSession session) { return session.mediaLoaded; }
  public static boolean isLoadPending(CastSession session) { return session.loadPending; }
  public static int getStopGeneration(CastSession session) { return session.stopGeneration; }
  public static void setStopRequested(CastSession session, boolean value) { session.stopRequested = value; }
  public static n1.i_2 getRemoteClient(CastSession session) { return session.remoteClient; }
  public static long getStatusSessionId(l1.q_2 status) { return getMediaSessionId(status); }
  public static long getLastSessionId(CastSession session) { return session.lastSessionId; }
  public static boolean matchesSession(CastSession session, m1.c_2 value) { return session.isSessionMatch(value); }
  public static Handler getMainHandler(CastSession session) { return session.mainHandler; }
  public static void confirmStop(CastSession session) { session.verifyStop(); }
  public static void connectSession(CastSession session, m1.c_2 value) { session.attachSession(value); }
  public static void notifyEvent(CastSession session, String eventType, boolean error) { session.emitEvent(eventType, error); }
  public static m1.c_2 getRequestedSession(CastSession session) { return session.requestedSession; }
  public static m1.c_2 getCurrentSession(CastSession session) { return session.currentSession; }
  public static m1.c_2 getPendingSession(CastSession session) { return session.pendingSession; }
  public static void setPendingSession(CastSession session, m1.c_2 value) { session.pendingSession = value; }

}

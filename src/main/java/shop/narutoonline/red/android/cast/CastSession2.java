/*
 * Drives casting of the current stream to a Chromecast or DLNA receiver: startCast builds the
 * device picker and starts discovery, refreshDevices fills it, and a chosen device leads to a
 * remote session whose state lives in the fields below. A generation counter, sessionId, is bumped
 * whenever a session is started, swapped, abandoned or released. Every background task carries the
 * value it started with, so stale results are dropped. Main-thread methods own the dialog and
 * flags, while DLNA startup and commands run on single-thread executors and report back through
 * handler posts. close ends everything, and later calls return at once.
 */
package shop.narutoonline.red.android.cast;

import app.episodes.PlayerOverlayView;
import app.iptv.StreamInfo;
import app.media2.HeroSlide;
import app.ui.UiUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;
import shop.narutoonline.red.android.MatchAlarmHelper;

/** Owns the cast-device picker dialog and the active remote playback session. */
public final class CastSession2 implements AutoCloseable {
  public final MainActivity activity;

  public final MainActivityEventListener host;

  /**
   * Posts all UI-facing results back to the main thread; close clears every pending message on it.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Single thread, so DLNA loads, commands and stops run one at a time in submit order.
   */
  public final ExecutorService commandExecutor = Executors.newSingleThreadExecutor();

  public final ExecutorService discoveryExecutor = Executors.newSingleThreadExecutor();

  /**
   * Parallel to the picker's rows, because refreshDevices rebuilds both in the same order.
   */
  public final ArrayList<DeviceEntry> devices = new ArrayList<>();

  public final ServerAcceptTask progressTicker = new ServerAcceptTask(this, 1);

  public final CastSessionCallback listener = new CastSessionCallback(this);

  /**
   * Volatile because worker threads read these while the main thread may replace or clear them.
   */
  public volatile PlaybackSession playback;

  public volatile LocalHlsRelay relay;

  public CastMediaItem request;

  public CastSession chromecast;

  public AlertDialog dialog;

  public DeviceListAdapter adapter;

  public Future discoveryFuture;

  public List<DlnaReceiver> dlnaDevices = Collections.emptyList();

  /**
   * Generation counter: a task whose saved value differs from it has been superseded and must do
   * nothing.
   */
  public volatile int sessionId;

  public volatile boolean restricted;

  /**
   * Set first in close so running workers see it and exit.
   */
  public volatile boolean closed;

  public boolean active;

  public boolean confirmed;

  /**
   * True while a DLNA command is queued, so sendCommand drops further commands until it is
   * cleared.
   */
  public boolean commandPending;

  public boolean stopping;

  public boolean searchExhausted;

  /**
   * Compared against "chromecast" and "dlna" to pick the command path.
   */
  public String type = "";

  public String device = "";

  /**
   * Holds values such as "idle", "connecting", "unconfirmed" and "error"; updateController treats
   * PLAYING and BUFFERING, in any case, as playing.
   */
  public String state = "idle";

  public String lastError = "";

  /**
   * Milliseconds, since startPositionMs is copied here and formatTime displays it.
   */
  public long position;

  public long duration;

  public CastSession2(MainActivity activity2, MainActivityEventListener host2) {
    activity = activity2;
    host = host2;
  }

  /**
   * Needs the main thread and an open picker, and returns quietly after close or once the dialog
   * is gone.
   */
  public static void refreshDevices(CastSession2 session) {
    checkMainThread();
    if (session.closed || session.dialog == null) {
      return;
    }
    session.devices.clear();
    ArrayList<String> labels = new ArrayList<String>();
    // Chromecast routes are listed before DLNA receivers, and devices and labels grow in step, so
    // adapter row i and devices.get(i) describe the same receiver.
    if (session.chromecast != null) {
      for (RouteSummary route : session.chromecast.listRoutes()) {
        session.devices.add(new DeviceEntry(route));
        labels.add(displayName(route.description) + " · Chromecast");
      }
    }
    for (DlnaReceiver receiver : session.dlnaDevices) {
      session.devices.add(new DeviceEntry(receiver));
      labels.add(displayName(receiver.friendlyName) + " · DLNA");
    }
    session.adapter.clear();
    session.adapter.addAll(labels);
    session.adapter.notifyDataSetChanged();
    // With no rows, the message uses searchExhausted to tell a running search from a finished one;
    // with any row, it asks the user to pick.
    session.dialog.setMessage(
        labels.isEmpty()
            ? (session.searchExhausted
                ? "Nenhum aparelho encontrado. Confira se os dois aparelhos estão na mesma rede."
                : "Buscando aparelhos na mesma rede…")
            : "Escolha onde assistir");
  }

  /**
   * Runs on a worker: it registers the media with the relay, loads it on the DLNA renderer, sends
   * Play, then polls status until StartupTracker verifies the item, asks for a seek or pause, or
   * gives up. At each check generationLocal must still equal sessionId; otherwise the run stops
   * and, when owned, closes the playback and relay it was given. Failures post LoadFailedTask and
   * success posts PlaybackInfoUpdateTask.
   */
  public static void runSession(
      CastSession2 session,
      PlaybackSession playback,
      LocalHlsRelay relay,
      CastMediaItem request,
      long generation,
      int generationLocal,
      boolean owned) {
    // Decides in the catch whether owned resources may be closed: once load has been sent they are
    // kept.
    boolean loadStarted = false;
    try {
      try {
        String publicUrl =
            relay.registerUrl(request.source.url, request.contentType);
        // The relay registration can block, so the generation is checked again before the remote
        // is touched.
        if (session.closed || generationLocal != session.sessionId) {
          if (owned) {
            playback.close();
            relay.close();
          }
          return;
        }
        if (session.restricted) {
          throw new IOException("Parked playback restriction");
        }
        StartupTracker startup =
            new StartupTracker(
                publicUrl,
                generation,
                request.startPositionMs,
                request.autoPlay,
                generationLocal);
        // The deadline is 60 s (60,000,000,000 ns) after generation; the finally block resets it
        // to Long.MAX_VALUE.
        playback.deadlineNanos = generation + 60000000000L;
        // Lets the main thread show the connecting state for this generation before the blocking
        // load.
        session.handler.post(
            new CastStateTask(session, generationLocal, playback));
        loadStarted = true;
        playback.load(
            publicUrl,
            request.contentType,
            request.title,
            request.source.crossProtocolRedirects);
        if (session.closed || generationLocal != session.sessionId) {
          if (owned) {
            playback.close();
            relay.close();
          }
          return;
        }
        // UPnP AVTransport Play with InstanceID 0 and normal speed, skipped while restricted so a
        // parked cast is not started.
        if (!session.restricted) {
          playback.sendAction("Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
        }
        do {
          if (session.closed
              || generationLocal != session.sessionId
              || Thread.currentThread().isInterrupted()) {
            if (owned) {
              playback.close();
              relay.close();
            }
            return;
          }
          // Each pass first stops on a closed or superseded session, then on an expired window.
          if (startup.remainingWindowSeconds(System.nanoTime()) == 0L) {
            throw new IOException("Remote startup timed out");
          }
          RemoteStatus status;
          String currentUrl;
          try {
            status = playback.getStatus();
            currentUrl = playback.getMediaInfo();
          } catch (IOException e) {
            if (session.closed
                || generationLocal != session.sessionId
                || Thread.currentThread().isInterrupted()) {
              if (owned) {
                playback.close();
                relay.close();
              }
              return;
            }
            long remaining = startup.remainingWindowSeconds(System.nanoTime());
            if (remaining == 0L) {
              throw e;
            }
            Thread.sleep(Math.min(750L, remaining));
            continue;
          }
          int action =
              startup.evaluate(
                  System.nanoTime(),
                  session.sessionId,
                  session.closed || Thread.currentThread().isInterrupted(),
                  currentUrl,
                  status.transportState);
          // A transport failure ends the run without posting an error.
          if (action == StartupTracker.RESULT_TRANSPORT_FAILED) {
            if (owned) {
              playback.close();
              relay.close();
            }
            return;
          }
          if (action == StartupTracker.RESULT_TIMEOUT || action == StartupTracker.RESULT_RUNTIME_FAILED) {
            throw new IOException("Remote item could not be confirmed");
          }
          // After a seek or pause the loop waits and polls again, so the tracker can confirm the
          // new state.
          if (action == StartupTracker.STEP_SEEK || action == StartupTracker.STEP_PAUSE) {
            if (action == StartupTracker.STEP_SEEK) {
              playback.seek(request.startPositionMs);
            } else {
              playback.sendAction("Pause", "<InstanceID>0</InstanceID>");
            }
            long remaining = startup.remainingWindowSeconds(System.nanoTime());
            if (remaining == 0L) {
              throw new IOException("Remote startup timed out");
            }
            Thread.sleep(Math.min(750L, remaining));
            continue;
          }
          // Only a verified item reports success, passing the status and public URL, then the run
          // ends.
          if (action == StartupTracker.RESULT_VERIFIED) {
            session.handler.post(
                new PlaybackInfoUpdateTask(
                    session, generationLocal, playback, publicUrl, status, status.transportState));
            return;
          }
          // Any other result keeps polling, with sleeps of at most 750 between polls.
          long remaining = startup.remainingWindowSeconds(System.nanoTime());
          if (remaining == 0L) {
            throw new IOException("Remote startup timed out");
          }
          Thread.sleep(Math.min(750L, remaining));
        } while (true);
      } catch (Exception e) {
        // Owned resources are only released here when the remote load never started.
        boolean keep = loadStarted || !owned;
        if (!loadStarted && owned) {
          playback.close();
          relay.close();
        }
        // keep records whether this catch left the resources open.
        session.handler.post(new LoadFailedTask(session, generationLocal, keep));
      }
    } finally {
      // Runs on every exit, including returns and errors, so a superseded owned run never leaves
      // its playback and relay open.
      playback.deadlineNanos = Long.MAX_VALUE;
      if (owned && (session.closed || generationLocal != session.sessionId)) {
        playback.close();
        relay.close();
      }
    }
  }

  /**
   * Removing first keeps at most one tick queued; a new tick is posted 1 s out only for an active,
   * confirmed session that is neither closed nor stopping.
   */
  public static void rescheduleProgress(CastSession2 session) {
    session.handler.removeCallbacks(session.progressTicker);
    if (session.active && session.confirmed && !session.closed && !session.stopping) {
      session.handler.postDelayed(session.progressTicker, 1_000L);
    }
  }

  /**
   * Resolves the receiver and refuses non-site-local addresses (10/8, 172.16/12 and 192.168/16 for
   * IPv4). It then builds a relay bound to the local address that faces the receiver.
   */
  public static LocalHlsRelay createRelay(
      CastSession2 session, String receiver, CastMediaItem request)
      throws IOException {
    InetAddress remote = InetAddress.getByName(receiver);
    if (!remote.isSiteLocalAddress()) {
      throw new IOException("Receiver must belong to the local network");
    }
    String local;
    try (DatagramSocket socket = new DatagramSocket()) {
      // Connecting a UDP socket sends nothing; it only makes the system choose a route, so
      // getLocalAddress returns the interface address the receiver can reach.
      socket.connect(remote, 9);
      local = socket.getLocalAddress().getHostAddress();
    }
    try {
      return new LocalHlsRelay(
          local,
          receiver,
          request.source.headers,
          MatchAlarmHelper.getSslSocketFactory(session.activity));
    } catch (IOException e) {
      // IOExceptions pass through unchanged, and any other failure from getSslSocketFactory or the
      // constructor becomes one IOException.
      throw e;
    } catch (Exception e) {
      throw new IOException("Media certificate anchors unavailable");
    }
  }

  /**
   * Turns a raw device name into a label. Control characters become spaces, the ends are trimmed
   * and the result is cut to 80 characters, so "  Sala\nTV " shows as "Sala TV". Null, a name that
   * is blank after cleaning, or one containing "://" becomes "Aparelho".
   */
  public static String displayName(String raw) {
    if (raw == null) {
      return "Aparelho";
    }
    String clean = raw.replaceAll("[\\p{Cntrl}]", " ").trim();
    if (clean.isEmpty() || clean.contains("://")) {
      return "Aparelho";
    }
    return clean.substring(0, Math.min(80, clean.length()));
  }

  public static void checkMainThread() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Main thread required");
    }
  }

  /**
   * Order matters: closed is set first so workers stop, and releaseResources bumps sessionId and
   * frees the remote. Then all queued handler messages are removed and both executors are
   * interrupted, which runSession sees through isInterrupted.
   */
  @Override
  public void close() {
    checkMainThread();
    if (closed) {
      return;
    }
    closed = true;
    Dialog localDialog = dialog;
    dialog = null;
    adapter = null;
    if (localDialog != null) {
      localDialog.dismiss();
    }
    releaseResources();
    handler.removeCallbacksAndMessages(null);
    if (discoveryFuture != null) {
      discoveryFuture.cancel(true);
    }
    discoveryExecutor.shutdownNow();
    commandExecutor.shutdownNow();
    request = null;
    devices.clear();
  }

  /**
   * Drops the picker and any pending discovery without closing the session; the sessionId bump
   * makes late discovery and click results for the old generation do nothing. Only the Chromecast
   * session is released, and playback and relay are left as they are.
   */
  public void abandon() {
    if (closed) {
      return;
    }
    sessionId++;
    Dialog localDialog = dialog;
    dialog = null;
    adapter = null;
    if (localDialog != null) {
      localDialog.dismiss();
    }
    if (discoveryFuture != null) {
      discoveryFuture.cancel(true);
    }
    CastSession chromecastPointer = chromecast;
    if (chromecastPointer != null) {
      chromecastPointer.release();
      chromecast = null;
    }
    request = null;
    devices.clear();
  }

  /**
   * Command 0 plays, 1 pauses and anything else seeks to position. Chromecast commands run
   * directly on the main thread. DLNA commands are queued on commandExecutor with the current
   * playback and sessionId captured, and commandPending blocks further ones until it is cleared.
   */
  public void sendCommand(int command, long position) {
    checkMainThread();
    if (closed || !active || !confirmed || stopping || commandPending) {
      return;
    }
    // Command 0 (play) is refused while restricted. Pause and seek still pass.
    if (command == 0 && restricted) {
      return;
    }
    if ("chromecast".equals(type)) {
      if (command == 0) {
        chromecast.play();
      } else if (command == 1) {
        chromecast.pause();
      } else {
        chromecast.seekTo(position);
      }
      return;
    }
    PlaybackSession session = playback;
    int local = sessionId;
    commandPending = true;
    commandExecutor.execute(new PlayPauseSeekTask(this, session, command, position, local));
  }

  /**
   * A retainable error keeps the remote and relay, marks the state "unconfirmed", stops progress
   * ticks and starts the keep-alive service. Otherwise everything is released and the session
   * becomes inactive. Both paths show the code and refresh the controller.
   */
  public void finishWithError(String code, boolean retainable) {
    checkMainThread();
    if (closed) {
      return;
    }
    stopping = false;
    commandPending = false;
    state = retainable ? "unconfirmed" : "error";
    if (retainable) {
      handler.removeCallbacks(progressTicker);
      startKeepAlive();
    } else {
      releaseResources();
      active = false;
      confirmed = false;
    }
    host.showCastError(code);
    updateController();
  }

  /**
   * Ends the cast locally and, if asked, resumes local playback of a non-live stream at the last
   * cast position. When that position is 0, it uses stream.startTime in seconds converted to ms,
   * so 12.5 gives 12500. A pending restart flag is consumed and suppresses the resume, and no view
   * is touched once the activity is finishing or destroyed.
   */
  public void stop(boolean resume) {
    if (closed || !active) {
      return;
    }
    long previous = "playing".equals(state) ? position : this.position;
    releaseResources();
    active = false;
    confirmed = false;
    state = "idle";
    MainActivity host2 = host.activity;
    boolean restart = host2.restartFlag;
    host2.restartFlag = false;
    if (!host2.isFinishing() && !host2.isDestroyed()) {
      if (host2.playerView != null) {
        host2.playerView.setCastState("", false);
      }
      if (!restart && host2.resumed && resume) {
        StreamInfo stream = host2.currentStream;
        if (stream != null && !stream.isLive && !host2.sandboxed) {
          long offset = previous > 0 ? previous : Math.round(stream.startTime * 1000.0);
          host2.openStream(host2.currentStream, offset, "player".equals(host2.screenMode));
        }
      }
      host2.updatePipParams();
    }
    updateController();
  }

  public boolean isActive() {
    return !closed && active;
  }

  /** Connected to a device and not stopping: requestStop sets stopping until the stop's result. */
  public boolean isConnected() {
    return isActive() && !stopping;
  }

  /**
   * Needs a relay. It installs a ServerAcceptTask in mode 0 as the service's pending stop task
   * before starting RelayKeepAliveService, and reports CAST_BACKGROUND_UNAVAILABLE if the start
   * throws.
   */
  public void startKeepAlive() {
    if (relay == null) {
      return;
    }
    try {
      Context context = activity;
      RelayKeepAliveService.pendingStopTask = new ServerAcceptTask(this, 0);
      Intent intent = new Intent(context, RelayKeepAliveService.class);
      if (Build.VERSION.SDK_INT >= 26) {
        RelayKeepAliveService.NotificationChannelCompat.startActivity(context, intent);
      } else {
        context.startService(intent);
      }
    } catch (RuntimeException e) {
      host.showCastError("CAST_BACKGROUND_UNAVAILABLE");
    }
  }

  /**
   * Sends command 1 with position 0; setRestricted calls it to keep a confirmed cast paused.
   */
  public void resume() {
    sendCommand(1, 0);
  }

  /**
   * Fields are read once into locals so one refresh shows a consistent set.
   */
  public void updateController() {
    String state = this.state;
    long position = this.position;
    long duration = this.duration;
    MainActivity host2 = host.activity;
    if (host2.playerView == null) {
      return;
    }
    // The device label comes from status() and defaults to "TV" when absent.
    host2.playerView.setCastState(
        host2.castSession.status().optString("device", "TV"),
        host2.castSession.isActive());
    if (!host2.playerView.casting) {
      return;
    }
    boolean playing = "PLAYING".equalsIgnoreCase(state) || "BUFFERING".equalsIgnoreCase(state);
    UiUtils.setIconAndText(
        host2.playerView.playPauseButton,
        playing ? 14 : 13,
        playing ? "Pausar" : "Reproduzir");
    StreamInfo stream = host2.playerView.stream;
    if (stream == null || !stream.isLive) {
      // The seek row is left alone during an overlay, while a user seek is pending (pendingSeekMs
      // at or above 0), or while duration is unknown.
      if (host2.playerView.overlayFlag
          || host2.playerView.pendingSeekMs >= 0
          || duration <= 0) {
        return;
      }
      boolean wasHidden = host2.playerView.seekRow.getVisibility() != View.VISIBLE;
      host2.playerView.seekRow.setVisibility(View.VISIBLE);
      // Progress is per mille, clamped to 0..1000: position 30,000 of duration 120,000 gives 250.
      long ratio = Math.max(0, Math.min(1_000, Math.round(position * 1_000.0 / duration)));
      host2.playerView.seekBar.setProgress((int) ratio);
      host2.playerView.positionText.setText(PlayerOverlayView.formatTime(position));
      host2.playerView.durationText.setText(PlayerOverlayView.formatTime(duration));
      // Focus order is rebuilt only when the row has just become visible.
      if (wasHidden) {
        host2.playerView.updateFocusOrder();
      }
    }
  }

  /**
   * Bumps sessionId first so every in-flight task is superseded. It then closes playback,
   * Chromecast and relay, and stops the keep-alive service after clearing its pending task.
   * Callers set active and confirmed themselves.
   */
  public void releaseResources() {
    sessionId++;
    handler.removeCallbacks(progressTicker);
    commandPending = false;
    stopping = false;
    if (playback != null) {
      playback.close();
      playback = null;
    }
    if (chromecast != null) {
      chromecast.release();
      chromecast = null;
    }
    if (relay != null) {
      relay.close();
      relay = null;
    }
    Context context = activity;
    RelayKeepAliveService.pendingStopTask = null;
    context.stopService(new Intent(context, RelayKeepAliveService.class));
    lastError = "";
  }

  /**
   * Sources with crossProtocolRedirects cannot seek and end the cast with a non-retainable error.
   * Otherwise the target is clamped to 0..duration, or only at 0 when duration is unknown: with
   * duration 100,000, a request of 150,000 becomes 100,000 and -5 becomes 0.
   */
  public void seek(long position) {
    checkMainThread();
    if (request != null && request.source.crossProtocolRedirects) {
      finishWithError("CAST_LIVE_SEEK_UNAVAILABLE", false);
      return;
    }
    sendCommand(2, Math.max(0, Math.min(position, duration <= 0 ? Long.MAX_VALUE : duration)));
  }

  /**
   * Every call records the flag, but only turning it on acts on the session.
   */
  public void setRestricted(boolean value) {
    checkMainThread();
    restricted = value;
    if (!value || closed) {
      return;
    }
    // Turning the restriction on while idle drops any open picker. While a confirmed cast is
    // running, it keeps the remote paused instead (resume sends command 1, pause).
    if (!active) {
      abandon();
    } else if (confirmed) {
      resume();
    }
  }

  /**
   * Opens the picker for a new request. It refuses while closed or restricted, reports an error if
   * a cast is already active, and does nothing if a picker is open. The new generation local goes
   * to the click listener and the discovery task, so results from an older picker are ignored.
   */
  public void startCast(HeroSlide source, String title, long startPosition) {
    checkMainThread();
    if (closed || restricted) {
      return;
    }
    if (active) {
      finishWithError("CAST_ALREADY_ACTIVE", false);
      return;
    }
    if (dialog != null) {
      return;
    }
    try {
      // CastMediaItem throws IllegalArgumentException for a source it cannot cast, which is
      // reported as CAST_FORMAT_UNAVAILABLE.
      request = new CastMediaItem(source, title, startPosition);
    } catch (IllegalArgumentException e) {
      finishWithError("CAST_FORMAT_UNAVAILABLE", false);
      return;
    }
    int local = sessionId + 1;
    sessionId = local;
    searchExhausted = false;
    devices.clear();
    dlnaDevices = Collections.emptyList();
    // Sizes are dp times density: at density 2 the 2 dp stroke is 4 px, and Math.max keeps it at
    // least 2 px.
    float density = activity.getResources().getDisplayMetrics().density;
    adapter = new DeviceListAdapter(activity, new ArrayList<>(), density);
    GradientDrawable highlight = new GradientDrawable();
    highlight.setColor(0xFF1E293B);
    highlight.setCornerRadius(10 * density);
    highlight.setStroke(Math.max(2, Math.round(2 * density)), 0xFFE11D48);
    GradientDrawable transparent = new GradientDrawable();
    transparent.setColor(0x00000000);
    transparent.setCornerRadius(10 * density);
    // Focused, selected and pressed rows share the highlight, and other rows stay transparent.
    StateListDrawable selector = new StateListDrawable();
    selector.addState(new int[] {android.R.attr.state_focused}, highlight);
    selector.addState(new int[] {android.R.attr.state_selected}, highlight);
    selector.addState(new int[] {android.R.attr.state_pressed}, highlight);
    selector.addState(new int[] {}, transparent);
    ListView list = new ListView(activity);
    list.setAdapter(adapter);
    list.setPadding(
        Math.round(12 * density),
        Math.round(6 * density),
        Math.round(12 * density),
        Math.round(8 * density));
    list.setSelector(selector);
    list.setDivider(new ColorDrawable(0x22FFFFFF));
    list.setDividerHeight(Math.max(1, Math.round(density)));
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    TextView headline = new TextView(activity);
    headline.setText("Transmitir para outro aparelho");
    headline.setTextColor(0xFFF8FAFC);
    headline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    headline.setTypeface(Typeface.DEFAULT_BOLD);
    headline.setPadding(
        Math.round(20 * density),
        Math.round(18 * density),
        Math.round(20 * density),
        Math.round(6 * density));
    dialog =
        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
            .setCustomTitle(headline)
            .setMessage("Buscando aparelhos na mesma rede…")
            .setView(list)
            .setNegativeButton("Cancelar", new DismissClickListener(this))
            .create();
    dialog.setOnCancelListener(new CancelListener(this));
    list.setOnItemClickListener(new DeviceClickListener(this, local));
    // The window, message view and buttons exist only after show, so styling follows it and each
    // one is null-checked.
    dialog.show();
    if (dialog.getWindow() != null) {
      GradientDrawable background = new GradientDrawable();
      background.setColor(0xFF10182B);
      background.setCornerRadius(16 * density);
      background.setStroke(Math.max(2, Math.round(2 * density)), 0xFFE11D48);
      dialog.getWindow().setBackgroundDrawable(background);
    }
    TextView text = (TextView) dialog.findViewById(android.R.id.message);
    if (text != null) {
      text.setTextColor(0xFF94A3B8);
      text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
    }
    Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    if (cancel != null) {
      GradientDrawable focused = new GradientDrawable();
      focused.setColor(0xFFE11D48);
      focused.setCornerRadius(8 * density);
      GradientDrawable rest = new GradientDrawable();
      rest.setColor(0xFF1E293B);
      rest.setCornerRadius(8 * density);
      rest.setStroke(Math.max(1, Math.round(density)), 0x44FFFFFF);
      StateListDrawable state = new StateListDrawable();
      state.addState(new int[] {android.R.attr.state_focused}, focused);
      state.addState(new int[] {android.R.attr.state_pressed}, focused);
      state.addState(new int[] {}, rest);
      cancel.setBackground(state);
      cancel.setTextColor(0xFFF8FAFC);
      cancel.setAllCaps(false);
    }
    // Chromecast discovery is set up only on API 24 and up, so older devices list DLNA receivers
    // only.
    if (Build.VERSION.SDK_INT >= 24) {
      chromecast = new CastSession(activity, listener);
      chromecast.initializeCast();
    } else {
      chromecast = null;
    }
    // Discovery runs on its own executor with this generation; its future is kept so abandon and
    // close can cancel it.
    discoveryFuture = discoveryExecutor.submit(new CastRunnable(local, 5, this));
  }

  /**
   * Swaps the media of a running cast on the same device: Chromecast reloads through the relay
   * (LoadTask mode 2), DLNA runs the startup again on the existing session (RelayRunnable). With
   * neither usable, the remote is released and the picker opens afresh.
   */
  public void swapMedia(HeroSlide source, String title, long startPosition) {
    checkMainThread();
    CastMediaItem media;
    try {
      media = new CastMediaItem(source, title, startPosition);
    } catch (IllegalArgumentException e) {
      finishWithError("CAST_FORMAT_UNAVAILABLE", false);
      return;
    }
    // DLNA reuse needs a live PlaybackSession, and either path also needs an open relay.
    boolean dlna = "dlna".equals(type) && playback != null;
    if (("chromecast".equals(type) && chromecast != null || dlna) && relay != null && !relay.closed) {
      // A new generation drops the results of the previous item; the state restarts as
      // "connecting" at the new start position.
      int local = ++sessionId;
      handler.removeCallbacks(progressTicker);
      request = media;
      confirmed = false;
      commandPending = false;
      stopping = false;
      state = "connecting";
      position = media.startPositionMs;
      duration = 0L;
      updateController();
      // DLNA reruns startup from now on the existing playback and relay; Chromecast uses LoadTask
      // mode 2.
      commandExecutor.execute(dlna
          ? new RelayRunnable(this, playback, relay, media, System.nanoTime(), local)
          : new LoadTask(this, relay, media, local, 2));
    } else {
      // Without a reusable remote, the cast is torn down and a fresh picker is opened for the new
      // media.
      releaseResources();
      active = false;
      confirmed = false;
      startCast(source, title, startPosition);
    }
  }

  /**
   * JSON exceptions are swallowed, so a partial object may be returned. seekable requires a
   * confirmed cast of a source without crossProtocolRedirects.
   */
  public JSONObject status() {
    checkMainThread();
    JSONObject status = new JSONObject();
    try {
      status.put("active", isActive());
      status.put("confirmed", confirmed);
      status.put("type", type);
      status.put("device", device);
      status.put("state", state);
      status.put("position", position);
      status.put("duration", duration);
      status.put(
          "seekable",
          confirmed && request != null && !request.source.crossProtocolRedirects);
    } catch (Exception ignored) {}
    return status;
  }

  /**
   * An unconfirmed cast cannot be stopped and is kept as a retainable error instead. Otherwise
   * stopping is set and ticks stop; Chromecast stops on the main thread, and DLNA queues
   * CastStateTask mode 1 with the current generation.
   */
  public void requestStop() {
    checkMainThread();
    if (closed || !active || stopping) {
      return;
    }
    if (!confirmed) {
      finishWithError("CAST_STOP_UNCONFIRMED", true);
      return;
    }
    stopping = true;
    handler.removeCallbacks(progressTicker);
    if ("chromecast".equals(type)) {
      chromecast.stopPlayback();
    } else {
      PlaybackSession session = playback;
      int local = sessionId;
      commandExecutor.execute(new CastStateTask(this, session, local, 1));
    }
  }

}

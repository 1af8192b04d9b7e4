/*
 * Hosts a video surface with a subtitle layer above it and plays a HeroSlide through ExoPlayer on
 * API 23 and above, or through MediaPlayer below that. Every public command checks through
 * checkState that it runs on the main thread of a view that is not released. Each abandoned load
 * (stop, pause, restart, failure, retry) bumps generation, and MediaPlayer listeners and retry
 * tasks are built with the generation current when they are created. snapshotState derives the
 * reported state, preferring a stored error, pause or pending snapshot over live engine values.
 * updateUi pushes that snapshot to the host activity. Failures pass through failWithError, which
 * may re-resolve the stream or ask the host to retry, while tryScheduleRetry reloads after
 * transient engine errors with growing delays.
 */
package app.media2;

import app.player.core.PlayerListenerAdapter;

import app.iptv.CatalogItem;
import app.iptv.ContentRepository;
import app.iptv.ContentTask;
import app.iptv.EpisodeInfo;
import app.iptv.PlayerSettings;
import app.iptv.StreamInfo;
import app.iptv.UrlResolveTask;

import app.episodes.ChannelGuideView;
import app.episodes.PlayerOverlayView;

import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.extractor.DefaultExtractorsFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import shop.narutoonline.red.android.ListResultCallback;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityActionRunnable;
import shop.narutoonline.red.android.MainActivityEventListener;
import shop.narutoonline.red.android.MatchAlarmHelper;
import shop.narutoonline.red.android.PlaybackRetryRunnable;
import shop.narutoonline.red.android.StreamLoadCallback;

/**
 * Extends FrameLayout so that onMeasure and onLayout can size and place the video child from the
 * aspect mode, scale and offset, while the subtitle layer still fills the frame.
 */
public final class VideoPlayerView extends FrameLayout {
    /**
     * Runs on the main looper, which checkState requires, so retry tasks and the watchdog posted
     * here run on the same thread as the public commands.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final MainActivityEventListener host;
    public final View videoView;
    public final FrameLayout subtitleLayer;
    public final RetryCounters retryCounters = new RetryCounters();
    /**
     * Reset to -1 by every path that starts, cancels or fails a load.
     */
    public final PendingToken pendingToken;
    public ExoPlayer exoPlayer;
    public PlayerListenerAdapter exoListener;
    public MediaPlayer mediaPlayer;
    public AudioManager audioManager;
    public AudioFocusListener audioFocusListener;
    public NoisyReceiver noisyReceiver;
    /**
     * The slide being played; null means idle in updateState, and most commands return early or
     * throw while it is null.
     */
    public HeroSlide source;
    /**
     * Set only by pause. While non-null it takes the place of live engine values in snapshotState,
     * and setPaused(false) re-prepares from its position.
     */
    public PlaybackState pausedState;
    /**
     * Snapshot held while a scheduled retry or a pause-interrupted reload waits. While set,
     * isLoading reports true, and snapshotState reports its position with playing and seekable
     * false.
     */
    public PlaybackState pendingState;
    /**
     * Set only by failWithError and cleared by open and stop. While set, snapshotState returns it
     * and setPaused ignores calls.
     */
    public PlaybackState errorState;
    public PlaybackRetryRunnable retryTask;
    /**
     * Posted after open and after a setPaused restart, and removed by stop, pause and
     * failWithError, so that at most one copy is queued.
     */
    public final PlaybackWatchdog reloadTask = new PlaybackWatchdog(this, 1);
    /**
     * Used by the MediaPlayer path and, when videoView is a TextureView, by ExoPlayer. With a
     * SurfaceView, ExoPlayer takes the holder instead.
     */
    public Surface surface;
    public boolean audioTrackSelected;
    public boolean subtitleTrackSelected;

    public CaptionStyle captionStyle = new CaptionStyle(22f, Color.WHITE, 0);
    /**
     * Raw list of Cue objects read by renderSubtitles. releasePlayer and subtitle "off" reset it
     * to the shared empty list.
     */
    public List subtitleCues = Collections.emptyList();
    public String preferredLanguage = "";
    /**
     * When this equals "off" (any case), prepareExoPlayer disables text tracks on the player it
     * builds or reuses.
     */
    public String subtitleSelection = "";

    /**
     * Incremented whenever the current load is abandoned. Objects that keep an earlier value can
     * compare it against this field to tell that they belong to a superseded load.
     */
    public long generation;
    /**
     * Holds one of "idle", "loading", "playing", "paused", "ended" or "error", and is copied into
     * every snapshot.
     */
    public String state = "idle";
    /**
     * Vertical shift of the video in dp, clamped to -80..80 by setVideoTransform and converted to
     * pixels in onLayout.
     */
    public int videoOffsetYDp = 0;
    public String aspectMode = "contain";
    public float playbackSpeed = 1.0f;
    /**
     * Aspect ratio passed to HeroSlide.computeOutputSize in both onMeasure and onLayout; it starts
     * at 16:9.
     */
    public float videoAspectRatio = 16f / 9f;
    public final float defaultVolume = 1.0f;
    public float videoScaleX = 1.0f;
    public float videoScaleY = 1.0f;
    public String errorCode;
    public int exoRetryCount;
    /**
     * Flips the HLS-or-progressive decision in prepareExoPlayer; stop clears it.
     */
    public boolean invertHlsDetection;
    public boolean isLive;
    public boolean lowLatency;
    public boolean hasAudioFocus;
    public boolean noisyReceiverRegistered;
    /**
     * The wish to play. open and a resume set it, while pause, stop and failWithError clear it;
     * isLoading and tryScheduleRetry depend on it.
     */
    public boolean playWhenReady;
    /**
     * True only after a MediaPlayer has finished preparing. Every MediaPlayer query in this class
     * checks it first, because calls on an unprepared player throw IllegalStateException.
     */
    public boolean mediaPlayerReady;
    public boolean mediaPreparing;
    public boolean sourceReady;
    public boolean mediaReady;
    public boolean released;
    public boolean ended;
    /**
     * Set by seekTo and cleared by open, so that setPaused stops raising an early restart position
     * to source.startPosition.
     */
    public boolean userSeeked;
    /**
     * MediaPlayer buffering percentage (0..100), turned into bufferedMs in snapshotState.
     */
    public int bufferPercent;

    public VideoPlayerView(MainActivity activity, MainActivityEventListener host) {
        super(activity);
        PendingToken token = new PendingToken();
        // The token starts at -1, the same value every cancel path writes back.
        token.value = -1L;
        pendingToken = token;
        this.host = host;
        setBackgroundColor(Color.BLACK);
        setClipChildren(true);
        setFocusable(false);
        // Blocks focus for the whole subtree so that remote and key navigation stays on the
        // overlay controls and never lands on the video or caption views.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // API 24 and above use a SurfaceView, which prepareExoPlayer attaches through its holder.
        // Older devices get a TextureView whose SurfaceTextureListener is the only wiring for the
        // surface field.
        if (Build.VERSION.SDK_INT >= 24) {
            videoView = new SurfaceView(activity);
        } else {
            TextureView textureView = new TextureView(activity);
            videoView = textureView;
            textureView.setSurfaceTextureListener(new SurfaceListener(this));
        }
        videoView.setFocusable(false);
        videoView.setFocusableInTouchMode(false);
        videoView.setClickable(false);
        // Added with match-parent size and centred, but onMeasure and onLayout then resize and
        // place it, so these params only act as the starting point.
        addView(videoView, new LayoutParams(-1, -1, Gravity.CENTER));
        // Added after the video view so that it draws above it; renderSubtitles fills it with
        // caption views.
        subtitleLayer = new FrameLayout(activity);
        subtitleLayer.setClickable(false);
        subtitleLayer.setFocusable(false);
        addView(subtitleLayer, new LayoutParams(-1, -1));
    }

    /**
     * Schedules a delayed reload for transient network failures; returns whether a retry was scheduled.
     */
    public static boolean tryScheduleRetry(VideoPlayerView view, PlaybackException error) {
        // Scheduling is decided in two stages: first whether the error qualifies and which delay
        // applies, then whether the view can still restart. delayMs stays -1 unless the first
        // stage succeeds.
        int errorCode = error.errorCode;
        RetryCounters counters = view.retryCounters;
        long delayMs = -1L;
        // Only a view that wants to play, has used fewer than three retries and fails with code
        // 2000, 2001, 2002, 2004 or 2008 can retry. Code 2004 qualifies only if an
        // InvalidResponseCodeException with response code 429 or 500–599 appears in the cause chain.
        if (view.playWhenReady && counters.a < 3 && (errorCode == 2000 || errorCode == 2001 || errorCode == 2002
                || errorCode == 2004 || errorCode == 2008)) {
            boolean retryable = errorCode != 2004;
            boolean blocked = false;
            Throwable cause = error;
            // TLS failures and non-transient HTTP statuses are never retried.
            for (int depth = 0; cause != null && depth < 16; depth++) {
                // A TLS or certificate error anywhere in the chain blocks the retry for every
                // qualifying code, not only for 2004.
                if (cause instanceof SSLException || cause instanceof CertificateException) {
                    blocked = true;
                    break;
                }
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    int responseCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                    if (responseCode != 429 && (responseCode < 500 || responseCode > 599)) {
                        blocked = true;
                        break;
                    }
                    retryable = true;
                }
                cause = cause.getCause();
            }
            // counters.a goes up only when a retry is really granted, and counters.b changes with
            // it, giving the new task a serial of its own.
            if (!blocked && retryable) {
                int attempts = counters.a + 1;
                counters.a = attempts;
                counters.b++;
                // The first retry waits 1200 ms, the second 2400 ms and the third 4000 ms. After
                // that counters.a equals 3 and the first test fails, until open resets it.
                delayMs = attempts == 1 ? 1200L : attempts == 2 ? 2400L : 4000L;
            }
        }
        // The snapshot is taken before releasePlayer, because afterwards the engine getters return
        // 0. Setting pendingState keeps the old position visible and keeps isLoading true until
        // the task runs.
        if (delayMs >= 0L && view.source != null && !view.released) {
            PlaybackState snapshot = view.snapshotState();
            long retryGeneration = view.generation + 1L;
            view.generation = retryGeneration;
            int serial = counters.b;
            view.releasePlayer();
            view.pendingToken.value = -1L;
            view.state = "loading";
            view.pendingState = snapshot;
            PlaybackRetryRunnable task = new PlaybackRetryRunnable(view, retryGeneration, serial, snapshot);
            view.retryTask = task;
            view.updateUi();
            // updateUi runs before posting, so the task is posted only if generation, serial and
            // retryTask are still the values set here; otherwise the task is dropped, while true
            // is still returned.
            if (retryGeneration == view.generation && serial == counters.b && view.retryTask == task) {
                view.mainHandler.postDelayed(task, delayMs);
            }
            return true;
        }
        return false;
    }

    /**
     * Cuts at the first dash, so "pt-br" gives "pt". A dash at index 0 keeps the whole string.
     * Callers here pass normalizeLanguage output, which is never null.
     */
    public static String baseLanguage(String language) {
        if (language.isEmpty()) {
            return "";
        }
        int dash = language.indexOf('-');
        return dash > 0 ? language.substring(0, dash) : language;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex drops the
     * marks. "Português " therefore becomes "portugues", which is why the substring checks below
     * look for "portugu" and "espan".
     */
    public static String normalizeLabel(String label) {
        if (label == null) {
            return "";
        }
        return Normalizer.normalize(label, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase(Locale.US).trim();
    }

    /**
     * Lowercases the code and turns underscores into dashes, then maps a few three-letter codes to
     * two-letter ones. For example, "POR_BR" becomes "por-br", then "pt-br"; unknown codes pass
     * through as lowercased.
     */
    public static String normalizeLanguage(String language) {
        if (language == null) {
            return "";
        }
        String normalized = language.trim().toLowerCase(Locale.US).replace('_', '-');
        if ("pob".equals(normalized)) {
            return "pt-br";
        }
        if ("por".equals(normalized)) {
            return "pt";
        }
        if ("eng".equals(normalized)) {
            return "en";
        }
        if ("spa".equals(normalized)) {
            return "es";
        }
        return normalized.startsWith("por-") ? "pt-" + normalized.substring(4) : normalized;
    }

    /**
     * Scores how well a track fits the wanted language: 100 for an exact code, 90 for a Brazilian
     * label when pt-br is wanted, 80 for the same base code, 70 for a language keyword in the
     * label, 65 for a label equal to the request, and otherwise 0. For example, wanting "pt-BR"
     * against a track coded "pt" gives 80.
     */
    public static int languageScore(MediaTrack track, String language) {
        String wanted = normalizeLanguage(language);
        String trackLanguage = normalizeLanguage(track.language);
        // A track coded "und" or uncoded skips the code comparison and can only score through its
        // label.
        if (!wanted.isEmpty() && !trackLanguage.isEmpty() && !"und".equals(trackLanguage)) {
            if (trackLanguage.equals(wanted)) {
                return 100;
            }
            if (baseLanguage(trackLanguage).equals(baseLanguage(wanted))) {
                return 80;
            }
        }
        String base = baseLanguage(wanted);
        String label = normalizeLabel(track.label);
        if (!base.isEmpty() && !label.isEmpty()) {
            if ("pt".equals(base)) {
                // For example, wanting "pt-br" with no track code and the label "Dublado (Brasil)"
                // gives the normalized label "dublado (brasil)", which contains "brasil" and
                // scores 90. Wanting plain "pt" with the same label scores 70.
                if ("pt-br".equals(wanted) && (label.contains("pt-br") || label.contains("brasil") || label.contains("dublado"))) {
                    return 90;
                }
                if (label.contains("portugu") || label.contains("pt-br") || label.contains("brasil") || label.contains("dublado")) {
                    return 70;
                }
            } else if ("en".equals(base)) {
                if (label.contains("english") || label.contains("ingl") || label.contains("eng")) {
                    return 70;
                }
            } else if ("es".equals(base)) {
                if (label.contains("espan") || label.contains("spanish") || label.contains("castellano") || label.contains("latino")) {
                    return 70;
                }
            } else if (label.equals(normalizeLabel(language))) {
                return 65;
            }
        }
        return 0;
    }

    /**
     * Unlike pause, this drops the source, so snapshotState then reads an empty engine and
     * updateUi reports idle with zero position and duration.
     */
    public final void stop() {
        checkState();
        cancelPendingLoad(true);
        generation++;
        // The watchdog is removed before release so that no queued poll runs against the source
        // being cleared.
        mainHandler.removeCallbacks(reloadTask);
        pendingToken.value = -1L;
        releasePlayer();
        source = null;
        invertHlsDetection = false;
        errorState = null;
        pausedState = null;
        errorCode = null;
        playWhenReady = false;
        state = "idle";
        updateUi();
    }

    /**
     * Opens spec at startMs. Like stop, the pending work of the previous load is cancelled and the
     * generation bumped before the new source is prepared; the load watchdog then starts polling.
     */
    public final void open(HeroSlide spec, long startMs) {
        checkState();
        cancelPendingLoad(true);
        generation++;
        mainHandler.removeCallbacks(reloadTask);
        pendingToken.value = -1L;
        // A new source gets the full three transient retries in tryScheduleRetry again.
        retryCounters.a = 0;
        source = spec;
        errorState = null;
        pausedState = null;
        errorCode = null;
        userSeeked = false;
        // These flags record explicit selectTrack calls and reset with every new source.
        audioTrackSelected = false;
        subtitleTrackSelected = false;
        playWhenReady = true;
        ended = false;
        state = "loading";
        // A LinkageError means the engine is missing (ENGINE_UNAVAILABLE); any other failure to
        // prepare is a FORMAT error. The watchdog is posted either way and stops on the error.
        try {
            prepareMediaPlayer(startMs);
        } catch (LinkageError error) {
            failWithError("ENGINE_UNAVAILABLE");
        } catch (RuntimeException error) {
            failWithError("FORMAT");
        }
        mainHandler.post(reloadTask);
    }

    public final void pause() {
        checkState();
        // Pause only works from an active source. The player is released, not paused, and
        // setPaused resumes from pausedState.
        if (source != null && errorState == null && pausedState == null) {
            // The snapshot is taken before release, because afterwards the engine getters read 0.
            // For example, pausing at 42000 ms stores a pausedState at 42000 ms with playing
            // false.
            PlaybackState snapshot = snapshotState();
            cancelPendingLoad(true);
            generation++;
            mainHandler.removeCallbacks(reloadTask);
            pendingToken.value = -1L;
            playWhenReady = false;
            releasePlayer();
            state = "paused";
            // The live and seekable flags of the snapshot are kept, so setPaused can tell whether
            // to restart from this position or from 0.
            pausedState = new PlaybackState("paused", snapshot.positionMs, snapshot.durationMs, snapshot.bufferedMs, false, snapshot.live, snapshot.seekable);
            updateUi();
        }
    }

    /**
     * Returns audio and subtitle tracks as MediaTrack objects, read from ExoPlayer groups or, once
     * it is prepared, from MediaPlayer track info. With no engine or an unprepared MediaPlayer,
     * the list is empty.
     */
    public final List listTracks() {
        checkState();
        List arrayList = new ArrayList<>();
        ExoPlayer player = exoPlayer;
        if (player != null) {
            List<Tracks.Group> groups = player.getCurrentTracks().getGroups();
            for (int i = 0; i < groups.size(); i++) {
                Tracks.Group group = groups.get(i);
                int type = group.getType();
                // Group type 1 becomes kind 1 and type 3 becomes kind 2; groups of any other type
                // are skipped.
                int kind = type == 1 ? 1 : type == 3 ? 2 : 0;
                if (kind != 0) {
                    for (int index = 0; index < group.length; index++) {
                        androidx.media3.common.Format format = group.getTrackFormat(index);
                        String language = format.language == null ? "" : format.language;
                        // The label falls back from the format label, to the language code, to a
                        // numbered name. For example, the second track of an unlabelled, uncoded
                        // kind 1 group becomes "Áudio 2", and one coded "en" becomes "en".
                        String label = format.label == null || format.label.isEmpty() ? language.isEmpty() ? (kind == 1 ? "Áudio" : "Legenda") + " " + (index + 1) : language : format.label;
                        // The id format is parsed back by selectTrack; keep the two in step. A
                        // track counts as supported only when its support is 4 (FORMAT_HANDLED), the
                        // same test selectTrack repeats.
                        arrayList.add(new MediaTrack("m3:" + i + ":" + index, label, language, kind, group.isTrackSelected(index),
                                group.getTrackSupport(index) == 4));
                    }
                }
            }
        } else if (mediaPlayer != null && mediaPlayerReady) {
            try {
                MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
                if (tracks != null) {
                    for (int i = 0; i < tracks.length; i++) {
                        MediaPlayer.TrackInfo info = tracks[i];
                        if (info == null) continue;
                        int type = info.getTrackType();
                        int kind = type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ? 1 : (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT ? 2 : 0);
                        if (kind == 0) continue;
                        String language = info.getLanguage() == null ? "" : info.getLanguage();
                        // The id carries the index into getTrackInfo, which selectTrack later
                        // passes straight to MediaPlayer.selectTrack. These entries are always
                        // reported as unselected and supported.
                        String label = !language.isEmpty() && !"und".equalsIgnoreCase(language) ? language : (kind == 1 ? "Áudio" : "Legenda") + " " + (i + 1);
                        arrayList.add(new MediaTrack("mp:" + i, label, language, kind, false, true));
                    }
                }
            } catch (RuntimeException ignored) {}
        }
        // The result is unmodifiable, so callers cannot change it.
        return Collections.unmodifiableList(arrayList);
    }

    /**
     * Picks a state in fixed priority: error, then idle when there is no source, then ended, then
     * loading, and otherwise playing or paused from the engine. Only the last two consult the
     * engine.
     */
    public final void updateState() {
        if (errorState != null) {
            state = "error";
            return;
        }
        if (source == null) {
            state = "idle";
            return;
        }
        if (ended) {
            state = "ended";
            return;
        }
        String next;
        if (isLoading()) {
            next = "loading";
        } else {
            boolean playing;
            if (exoPlayer != null) {
                playing = exoPlayer.isPlaying();
            } else if (mediaPlayer != null && mediaPlayerReady) {
                try {
                    playing = mediaPlayer.isPlaying();
                } catch (IllegalStateException error) {
                    playing = false;
                }
            } else {
                playing = false;
            }
            next = playing ? "playing" : "paused";
        }
        state = next;
    }

    /**
     * Returns at once on API 23 and above, where ExoPlayer is used and is given audio focus
     * handling through setAudioAttributes. Below that, it gets the AudioManager lazily and asks
     * for focus only when focus is not already held.
     */
    public final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= 23 || audioManager == null && (audioManager =
                (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE)) == null || hasAudioFocus) return;
        if (audioFocusListener == null) audioFocusListener = new AudioFocusListener(this);
        try {
            hasAudioFocus = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (RuntimeException ignored) {}
    }

    public final void applyVolume() {
        ExoPlayer player = exoPlayer;
        // Every engine is set to defaultVolume (1.0); called after each engine is created so that
        // the level is reapplied.
        float level = defaultVolume;
        if (player != null) {
            player.setVolume(level);
        }
        MediaPlayer current = mediaPlayer;
        if (current != null) {
            try { current.setVolume(level, level); } catch (IllegalStateException ignored) {}
        }
    }

    /**
     * Bumping counters.b changes the serial that the next retry task receives. Any posted retry is
     * then removed. Passing false keeps pendingState, so a pause during a pending retry can still
     * resume from its snapshot.
     */
    public final void cancelPendingLoad(boolean clearPending) {
        retryCounters.b++;
        if (retryTask != null) { mainHandler.removeCallbacks(retryTask); retryTask = null; }
        if (clearPending) pendingState = null;
    }

    /**
     * Leaves generation, state and source untouched; every caller adjusts those itself. The ready
     * flags are cleared first, so isLoading and the getters see no prepared engine.
     */
    public final void releasePlayer() {
        mediaPlayerReady = false;
        mediaPreparing = false;
        bufferPercent = 0;
        sourceReady = false;
        mediaReady = false;
        if (exoPlayer != null) {
            try {
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.clearVideoSurface();
            } catch (RuntimeException ignored) {}
            ExoPlayer oldPlayer = exoPlayer;
            // The field is nulled and the listener removed before release, so a callback raised
            // during release finds no current player and no listener from this view.
            exoPlayer = null;
            PlayerListenerAdapter listener = exoListener;
            if (listener != null) oldPlayer.removeListener(listener);
            exoListener = null;
            oldPlayer.release();
        }
        if (mediaPlayer != null) {
            MediaPlayer current = mediaPlayer;
            mediaPlayer = null;
            try {
                // Listeners and the surface are detached before release, inside their own try, so
                // a player in a bad state is still released.
                current.setOnPreparedListener(null);
                current.setOnVideoSizeChangedListener(null);
                current.setOnInfoListener(null);
                current.setOnBufferingUpdateListener(null);
                current.setOnCompletionListener(null);
                current.setOnErrorListener(null);
                current.setSurface(null);
            } catch (RuntimeException ignored) {}
            try { current.release(); } catch (RuntimeException ignored) {}
        }
        // Focus is abandoned only when it was actually granted, and the flag is cleared in every
        // case.
        if (audioManager != null && audioFocusListener != null && hasAudioFocus) {
            try { audioManager.abandonAudioFocus(audioFocusListener); } catch (RuntimeException ignored) {}
        }
        hasAudioFocus = false;
        // The flag is cleared before unregistering, so a failing unregister is not attempted
        // again.
        if (noisyReceiverRegistered && noisyReceiver != null) {
            noisyReceiverRegistered = false;
            try { getContext().getApplicationContext().unregisterReceiver(noisyReceiver); } catch (RuntimeException ignored) {}
        }
        subtitleCues = Collections.emptyList();
        subtitleLayer.removeAllViews();
    }

    /**
     * A stored error, pause or pending snapshot wins over live engine values, in that order. Only
     * with none of them are position, duration and buffering read from the engine.
     */
    public final PlaybackState snapshotState() {
        if (errorState != null) return errorState;
        if (pausedState != null) return pausedState;
        PlaybackState pending = pendingState;
        if (pending != null) {
            // A pending restart reports the current state name with the old position, and with
            // playing and seekable false while no engine is ready.
            return new PlaybackState(state, pending.positionMs, pending.durationMs, pending.bufferedMs, false, pending.live, false);
        }
        long bufferedMs = 0L;
        if (exoPlayer != null) {
            bufferedMs = Math.max(0L, exoPlayer.getBufferedPosition());
        } else if (mediaPlayer != null && mediaPlayerReady) {
            // MediaPlayer gives only a percentage. For example, 25 percent of a 600000 ms duration
            // reports 150000 ms buffered.
            bufferedMs = getDurationMs() * bufferPercent / 100L;
        }
        long positionMs = getPositionMs();
        long durationMs = getDurationMs();
        boolean playing;
        if (exoPlayer != null) {
            playing = exoPlayer.isPlaying();
        } else if (mediaPlayer != null && mediaPlayerReady) {
            try {
                playing = mediaPlayer.isPlaying();
            } catch (IllegalStateException error) {
                playing = false;
            }
        } else {
            playing = false;
        }
        HeroSlide current = source;
        // The live flag comes from source.crossProtocolRedirects, and seekable needs a source as
        // well as isSeekable.
        boolean live = current != null && current.crossProtocolRedirects;
        boolean seekable = current != null && isSeekable();
        return new PlaybackState(state, positionMs, durationMs, bufferedMs, playing, live, seekable);
    }

    public int getVideoOffsetYDp() {
        return videoOffsetYDp;
    }

    public float getVideoScaleX() {
        return videoScaleX;
    }

    public float getVideoScaleY() {
        return videoScaleY;
    }

    public final long getDurationMs() {
        if (exoPlayer != null) {
            long duration = exoPlayer.getDuration();
            // The unset time constant of ExoPlayer and negative values both report 0, which
            // updateUi treats as an unknown duration and uses to hide the progress bar.
            return duration != -9223372036854775807L ? Math.max(0L, duration) : 0L;
        }
        if (mediaPlayer != null && mediaPlayerReady) {
            try {
                int duration = mediaPlayer.getDuration();
                // A non-positive MediaPlayer duration reports 0, the same as no duration.
                return duration <= 0 ? 0 : duration;
            } catch (IllegalStateException error) {
                return 0L;
            }
        }
        return 0L;
    }

    public final void failWithError(String code) {
        // The snapshot is taken before release so that the error state keeps the last position and
        // duration; seekable is then forced false.
        PlaybackState snapshot = snapshotState();
        cancelPendingLoad(true);
        long failedGeneration = ++generation;
        mainHandler.removeCallbacks(reloadTask);
        pendingToken.value = -1L;
        releasePlayer();
        pausedState = null;
        state = "error";
        playWhenReady = false;
        errorCode = code;
        errorState = new PlaybackState("error", snapshot.positionMs, snapshot.durationMs, snapshot.bufferedMs, false, snapshot.live, false);
        updateUi();
        // The generation captured before updateUi is compared with the current one. If updateUi
        // led to another load or to release, the error is left without a message or retry.
        if (failedGeneration == generation && !released) {
            String message;
            if ("TIMEOUT".equals(code)) {
                message = "O vídeo não respondeu a tempo. Tente novamente.";
            } else if ("ACCESS".equals(code)) {
                message = "O servidor não autorizou este vídeo. Confira o acesso.";
            } else if ("ENGINE_UNAVAILABLE".equals(code)) {
                message = "Não foi possível iniciar o reprodutor neste aparelho.";
            } else if ("NETWORK".equals(code)) {
                message = "A conexão com o vídeo foi interrompida.";
            } else {
                message = "O formato não pôde ser reproduzido neste aparelho.";
            }
            MainActivity activity = host.activity;
            StreamInfo stream = activity.currentStream;
            if (stream != null) {
                long resumeMs = 0L;
                if (!stream.isLive) {
                    // updateUi above has just stored the error snapshot in activity.lastPlaybackState,
                    // so this is the position captured before release. A zero position falls back
                    // to the stream's saved seconds, e.g. 12.5 s gives 12500 ms. Live streams
                    // always resume at 0.
                    PlaybackState last = activity.lastPlaybackState;
                    if (last != null) {
                        resumeMs = last.positionMs;
                        if (resumeMs <= 0L) {
                            resumeMs = Math.round(stream.startTime * 1000.0);
                        }
                    } else {
                        resumeMs = Math.round(stream.startTime * 1000.0);
                    }
                }
                // A network failure first tries to resolve a fresh stream address once.
                if (("NETWORK".equals(code) || "TIMEOUT".equals(code)) && !stream.isMuted) {
                    // isMuted marks the stream as re-resolved once. A second NETWORK or TIMEOUT
                    // failure on the same stream skips this branch and goes to host.retryPlayback.
                    stream.isMuted = true;
                    ContentRepository repository = activity.contentManager;
                    StreamLoadCallback callback = new StreamLoadCallback(host, stream, resumeMs, message);
                    UrlResolveTask task = new UrlResolveTask(repository, stream.url, 0);
                    repository.client.submitTask(task, callback);
                    return;
                }
                // When host.retryPlayback accepts the retry, the message is suppressed.
                // ENGINE_UNAVAILABLE and unknown codes never reach it and always show the message.
                if (("NETWORK".equals(code) || "TIMEOUT".equals(code) || "FORMAT".equals(code) || "ACCESS".equals(code))
                        && host.retryPlayback(stream, resumeMs)) {
                    return;
                }
            }
            host.onPlayerMessage(message);
        }
    }

    /**
     * Layout takes aspect, scale and offset from fields, so a change to them only needs a new
     * layout pass.
     */
    public final void refreshVideoLayout() {
        if (videoView == null) return;
        videoView.requestLayout();
        requestLayout();
    }

    public final boolean isLoading() {
        // Loading means play was requested, with no error and no pause, and either a restart is
        // pending or the engine is not settled. Not settled covers: no engine yet, a playback state
        // other than 3 or 4, or a MediaPlayer still preparing.
        return playWhenReady && errorState == null && pausedState == null
                && (pendingState != null || !((exoPlayer != null || mediaPlayer != null)
                        && (exoPlayer == null || exoPlayer.getPlaybackState() == 3 || exoPlayer.getPlaybackState() == 4)
                        && (mediaPlayer == null || (mediaPlayerReady && !mediaPreparing))));
    }

    /**
     * Runs first in every public command, so misuse fails fast with an IllegalStateException
     * before any field is touched.
     */
    public final void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Player requer thread principal.");
        }
        if (released) {
            throw new IllegalStateException("Player encerrado.");
        }
    }

    public final void setPaused(boolean paused) {
        checkState();
        // Calls are ignored without a source or while in error; only open or stop leaves the error
        // state.
        if (source == null || errorState != null) return;
        boolean play = playWhenReady = !paused;
        if (paused) {
            // Pausing during a pending restart cancels the scheduled retry but keeps its snapshot,
            // so a later resume still restarts from that position.
            cancelPendingLoad(false);
            pendingToken.value = -1L;
        } else if (pendingState != null || pausedState != null) {
            PlaybackState snapshot = pendingState == null ? pausedState : pendingState;
            long restartMs;
            if (!ended && !snapshot.live) {
                restartMs = snapshot.positionMs;
                // Without a user seek, an early position never lands before the source's start
                // offset. For example, a snapshot at 1500 ms with startPosition 90000 restarts
                // at 90000. Ended or live content restarts at 0.
                if (!userSeeked && restartMs <= 2000L) {
                    restartMs = Math.max(restartMs, source.startPosition);
                }
            } else {
                restartMs = 0L;
            }
            cancelPendingLoad(true);
            pausedState = null;
            generation++;
            ended = false;
            state = "loading";
            pendingToken.value = -1L;
            try {
                prepareMediaPlayer(restartMs);
            } catch (LinkageError error) {
                failWithError("ENGINE_UNAVAILABLE");
            } catch (RuntimeException error) {
                // A failure in this path is reported as NETWORK, while the same failure in open
                // reports FORMAT.
                failWithError("NETWORK");
            }
            mainHandler.removeCallbacks(reloadTask);
            mainHandler.post(reloadTask);
            return;
        }
        if (exoPlayer != null) {
            // On ExoPlayer, resuming ended or live content seeks with the unset time, which moves
            // to the default position of the current item instead of the old position.
            if (!paused && (ended || (source != null && source.crossProtocolRedirects))) {
                ended = false;
                exoPlayer.seekTo(exoPlayer.getCurrentMediaItemIndex(), -9223372036854775807L);
            }
            exoPlayer.setPlayWhenReady(play);
        } else if (mediaPlayer != null && mediaPlayerReady) {
            try {
                if (paused) {
                    // Pausing MediaPlayer also gives up audio focus, and resuming asks for it
                    // again and re-registers the noisy receiver before start.
                    if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                    if (audioManager != null && audioFocusListener != null && hasAudioFocus) {
                        try { audioManager.abandonAudioFocus(audioFocusListener); } catch (RuntimeException ignored) {}
                    }
                    hasAudioFocus = false;
                } else {
                    requestAudioFocus();
                    registerNoisyReceiver();
                    // Ended MediaPlayer content restarts from 0.
                    if (ended) {
                        ended = false;
                        mediaPlayer.seekTo(0);
                    }
                    mediaPlayer.start();
                }
            } catch (RuntimeException ignored) {}
        }
        updateState();
        updateUi();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The video gets the size from computeOutputSize, centred and shifted by the offset. For
        // example, 10 dp at density 2.0 moves it 20 px down.
        int width = right - left;
        int height = bottom - top;
        if (videoView != null && width > 0 && height > 0) {
            int[] size = HeroSlide.computeOutputSize(width, height, videoAspectRatio, aspectMode, videoScaleX, videoScaleY);
            int offset = Math.round(videoOffsetYDp * getResources().getDisplayMetrics().density);
            int x = (width - size[0]) / 2;
            int y = (height - size[1]) / 2 + offset;
            // The child is measured again only when its size differs from the computed one, which
            // avoids extra measure passes on each layout.
            if (videoView.getMeasuredWidth() != size[0] || videoView.getMeasuredHeight() != size[1]) {
                videoView.measure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
            }
            videoView.layout(x, y, x + size[0], y + size[1]);
            // An oversized or shifted video is clipped to the frame. For example, a 1200 px wide
            // video in a 1000 px frame has x = -100 and clips to columns 100..1100, showing
            // exactly 1000 px.
            if (x < 0 || y < 0 || x + size[0] > width || y + size[1] > height) {
                videoView.setClipBounds(new Rect(Math.max(0, -x), Math.max(0, -y), Math.min(size[0], width - x), Math.min(size[1], height - y)));
            } else if (videoView.getClipBounds() != null) {
                videoView.setClipBounds(null);
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The child is measured at the exact computed size, so that onLayout normally finds the
        // sizes already matching.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (videoView != null && width > 0 && height > 0) {
            int[] size = HeroSlide.computeOutputSize(width, height, videoAspectRatio, aspectMode, videoScaleX, videoScaleY);
            videoView.measure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // renderSubtitles uses getHeight for caption margins, so a size change with cues on screen
        // posts a PlaybackWatchdog built with 0.
        if (!subtitleCues.isEmpty()) mainHandler.post(new PlaybackWatchdog(this, 0));
    }

    public final long getPositionMs() {
        if (exoPlayer != null) {
            return Math.max(0L, exoPlayer.getCurrentPosition());
        }
        if (mediaPlayer != null && mediaPlayerReady) {
            try {
                // A negative MediaPlayer position reports 0.
                return Math.max(0, mediaPlayer.getCurrentPosition());
            } catch (IllegalStateException error) {
                return 0L;
            }
        }
        return 0L;
    }

    public final void updateUi() {
        // After release nothing is pushed, so late callbacks do not touch the activity.
        if (released) return;
        PlaybackState playbackState = snapshotState();
        MainActivity activity = host.activity;
        // failWithError reads this stored snapshot back to pick the resume position.
        activity.lastPlaybackState = playbackState;
        PlayerOverlayView overlay = activity.playerView;
        long durationMs = playbackState.durationMs;
        long positionMs = playbackState.positionMs;
        String stateName = playbackState.state;
        if (overlay != null) {
            overlay.playback = playbackState;
            View loadingIndicator = overlay.loadingPanel;
            // The spinner shows only while loading and while the error panel is hidden, and stays
            // hidden in picture-in-picture.
            if ("loading".equals(stateName) && overlay.errorPanel.getVisibility() != View.VISIBLE) {
                loadingIndicator.setVisibility(overlay.inPip ? View.GONE : View.VISIBLE);
                overlay.errorPanel.setVisibility(View.GONE);
            } else {
                loadingIndicator.setVisibility(View.GONE);
            }
            overlay.refreshButtons();
            StreamInfo overlayStream = overlay.stream;
            boolean liveStream = overlayStream != null && overlayStream.isLive;
            if (liveStream) {
                overlay.updateProgramProgress();
            }
            View progressPanel = overlay.seekRow;
            boolean wasVisible = progressPanel.getVisibility() == View.VISIBLE;
            // The seek row shows only for non-live content with a known duration, no flagged
            // overlay and no pending seek. Progress is scaled to 0..1000, so 30000 of 120000 ms
            // shows 250.
            if (!liveStream && !overlay.overlayFlag && overlay.pendingSeekMs < 0L && durationMs > 0L) {
                progressPanel.setVisibility(View.VISIBLE);
                int progress = (int) Math.max(0L, Math.min(1000L, Math.round(positionMs * 1000.0 / durationMs)));
                overlay.seekBar.setProgress(progress);
                overlay.positionText.setText(PlayerOverlayView.formatTime(positionMs));
                overlay.durationText.setText(PlayerOverlayView.formatTime(durationMs));
            } else if (liveStream || !playbackState.seekable) {
                progressPanel.setVisibility(View.GONE);
            }
            // Focus order is rebuilt only when the row visibility actually changes.
            if (wasVisible != (progressPanel.getVisibility() == View.VISIBLE)) {
                overlay.updateFocusOrder();
            }
            overlay.updateSubtitle(positionMs);
        }
        boolean isLive = "live".equals(activity.screenMode);
        boolean playing = playbackState.playing;
        if (isLive) {
            ChannelGuideView liveView = activity.liveView;
            if (liveView != null) {
                CatalogItem item = activity.currentChannel;
                if (item != null) {
                    liveView.updateChannelInfo(item, activity.contentManager.isFavorite(item), !playing, stateName);
                }
            }
        }
        // spareFlag keeps the last playing value, so the keep-screen-on flag changes only on a
        // transition.
        if (playing != activity.spareFlag) {
            activity.spareFlag = playing;
            if (playing) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        Handler handler = activity.mainHandler;
        MainActivityActionRunnable progressSaver = activity.autoNextRunnable;
        if (playing) {
            StreamInfo stream = activity.currentStream;
            if (stream != null && !stream.isLive) {
                // autoNextScheduled ensures the 15 s progress save is posted once per playing
                // stretch. It is cancelled when playback stops.
                if (!activity.autoNextScheduled) {
                    activity.autoNextScheduled = true;
                    handler.postDelayed(progressSaver, 15_000L);
                }
            } else if (stream != null && stream.isLive && activity.currentChannel != null) {
                long now = System.currentTimeMillis();
                long nextChange = activity.nextProgramEndMillis;
                // Live guide data is fetched again after the current program's end time, at most
                // once every 15 s, with auxTimestamp holding the last request time.
                if (nextChange > 0L && now >= nextChange && now - activity.auxTimestamp >= 15_000L) {
                    activity.auxTimestamp = now;
                    CatalogItem item = activity.currentChannel;
                    ContentRepository repository = activity.contentManager;
                    if (repository != null && item != null) {
                        ListResultCallback callback = new ListResultCallback(activity, item, 3);
                        ContentTask task = new ContentTask(repository, item, 2);
                        repository.client.submitTask(task, callback);
                    }
                }
            }
            if (activity.playerView != null) {
                StreamInfo current = activity.currentStream;
                if (current != null && !current.isLive && !activity.inPipMode && "player".equals(activity.screenMode)
                        && activity.currentSeason != null) {
                    EpisodeInfo episode = activity.currentEpisode;
                    // The next-episode panel needs VOD in the player screen, outside
                    // picture-in-picture, with a season loaded, a sleepMinutes value other than -1
                    // and at least three minutes of duration.
                    if (episode != null && activity.sleepMinutes != -1 && durationMs >= 180_000L) {
                        // When lastPlaybackError equals this episode's slug, the panel is hidden
                        // instead of shown.
                        if (episode.slug.equals(activity.lastPlaybackError)) {
                            if (activity.playerView.isNextEpisodePanelVisible()) activity.playerView.hideNextEpisodePanel();
                        } else {
                            ContentRepository repository = activity.contentManager;
                            PlayerSettings playerSettings = repository != null ? repository.store.getPlayerSettings() : null;
                            if (playerSettings == null || playerSettings.showNextButton) {
                                int currentIndex = MainActivity.indexOfEpisode(activity.currentSeason, activity.currentEpisode);
                                if (currentIndex >= 0 && currentIndex + 1 < activity.currentSeason.related.size()) {
                                    long remainingMs = durationMs - positionMs;
                                    if (remainingMs > 0L && remainingMs <= 15_000L) {
                                        // Remaining time is rounded up to whole seconds, at least
                                        // 1. For example, 9200 ms shows 10 s.
                                        int remainingSeconds = (int) Math.max(1L, (remainingMs + 999L) / 1000L);
                                        EpisodeInfo nextEpisode = (EpisodeInfo) activity.currentSeason.related.get(currentIndex + 1);
                                        activity.playerView.showNextEpisode(nextEpisode.displayLabel(), true, remainingSeconds);
                                    } else if (activity.playerView.isNextEpisodePanelVisible() && remainingMs > 16_000L) {
                                        activity.playerView.hideNextEpisodePanel();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (activity.autoNextScheduled) {
            handler.removeCallbacks(progressSaver);
            activity.autoNextScheduled = false;
        }
        activity.updatePipParams();
    }

    public final void registerNoisyReceiver() {
        // registerReceiver runs at most once, and the flag is set only after it succeeds, so a
        // failure is retried on the next call.
        if (noisyReceiverRegistered) return;
        if (noisyReceiver == null) noisyReceiver = new NoisyReceiver(this);
        try {
            getContext().getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            noisyReceiverRegistered = true;
        } catch (RuntimeException ignored) {}
    }

    /**
     * Rebuilds the caption views from subtitleCues, drawing at most 16 cues. A cue with text is
     * drawn as text even when it also has a bitmap, and a cue with neither is skipped without
     * being counted.
     */
    public final void renderSubtitles() {
        if (subtitleLayer == null) return;
        subtitleLayer.removeAllViews();
        int rendered = 0;
        for (Cue cue : (List<Cue>) subtitleCues) {
            if (rendered >= 16) break;
            if (cue.text != null) {
                TextView view = new TextView(getContext());
                view.setText(cue.text);
                view.setGravity(Gravity.CENTER);
                view.setTextSize(captionStyle.textSize);
                view.setTextColor(captionStyle.color);
                view.setBackgroundColor(captionStyle.backgroundColor);
                view.setMaxLines(5);
                view.setPadding(8, 2, 8, 2);
                if (captionStyle.outlined) view.setShadowLayer(3, 1, 1, Color.BLACK);
                LayoutParams params = new LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                params.leftMargin = params.rightMargin = 16;
                // Text cues stack upward. With lineSpacing 0.05 on a 1000 px view, text size 22
                // and scaled density 2, the second cue sits 50 + 61 = 111 px above the bottom.
                params.bottomMargin = Math.round(getHeight() * captionStyle.lineSpacing)
                        + (int) (rendered * captionStyle.textSize * getResources().getDisplayMetrics().scaledDensity * 1.4f);
                subtitleLayer.addView(view, params);
                rendered++;
                continue;
            }
            Bitmap bitmap = cue.bitmap;
            if (bitmap != null) {
                ImageView image = new ImageView(getContext());
                image.setImageBitmap(bitmap);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Bitmaps are capped at the view size and sit at the base margin; each one still
                // counts toward the 16-cue limit and the text stacking.
                LayoutParams params = new LayoutParams(Math.min(getWidth(), bitmap.getWidth()),
                        Math.min(getHeight(), bitmap.getHeight()), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                params.bottomMargin = Math.round(getHeight() * captionStyle.lineSpacing);
                subtitleLayer.addView(image, params);
                rendered++;
            }
        }
    }

    public void setAspect(String mode) {
        checkState();
        // The mode passes through HeroSlide.validateResizeMode before it is stored and used by the
        // next layout.
        HeroSlide.validateResizeMode(mode);
        aspectMode = mode;
        refreshVideoLayout();
    }

    public void setSpeed(float speed) {
        checkState();
        // Speed changes are refused without a source or when source.crossProtocolRedirects is set,
        // and accepted only within 0.5..2.
        if (source == null || source.crossProtocolRedirects) throw new IllegalArgumentException("Velocidade indisponível.");
        if (Float.isNaN(speed) || Float.isInfinite(speed) || speed < 0.5f || speed > 2f)
            throw new IllegalArgumentException("Velocidade inválida.");
        // The stored speed is also applied to every engine built later by prepareExoPlayer.
        playbackSpeed = speed;
        if (exoPlayer != null) exoPlayer.setPlaybackSpeed(speed);
        updateUi();
    }

    public void setSubtitleStyle(CaptionStyle style) {
        checkState();
        if (style == null) throw new IllegalArgumentException("Estilo obrigatório.");
        captionStyle = style;
        // The current cues are redrawn at once with the new style.
        renderSubtitles();
    }

    public final void seekTo(long positionMs) {
        checkState();
        if (!isSeekable()) return;
        // userSeeked stops setPaused from pulling an early restart position forward to
        // startPosition.
        userSeeked = true;
        // The target is clamped to 0..duration-250 ms. For example, 70000 in a 60000 ms item goes
        // to 59750, and an unknown duration (0) clamps every target to 0.
        long target = Math.max(0L, Math.min(positionMs, Math.max(0L, getDurationMs() - 250L)));
        if (exoPlayer != null) exoPlayer.seekTo(exoPlayer.getCurrentMediaItemIndex(), target);
        else if (mediaPlayer != null && mediaPlayerReady) {
            try { mediaPlayer.seekTo((int) Math.min(Integer.MAX_VALUE, target)); } catch (RuntimeException ignored) {}
        }
        // A seek clears ended, so updateState reports loading, playing or paused again.
        ended = false;
        updateState();
        updateUi();
    }

    public final boolean isSeekable() {
        if (exoPlayer != null) return exoPlayer.isCurrentMediaItemSeekable();
        // Without ExoPlayer, seeking needs a prepared MediaPlayer, a source without
        // crossProtocolRedirects and a positive duration.
        return mediaPlayer != null && mediaPlayerReady && source != null && !source.crossProtocolRedirects && getDurationMs() > 0L;
    }

    public final void selectTrack(String trackId, int kind) {
        checkState();
        if (kind != 1 && kind != 2) {
            throw new IllegalArgumentException("Tipo de faixa inválido.");
        }
        // "off" is valid only for kind 2. "auto" clears the choice for either kind, and any other
        // id must name a listed track.
        if (kind == 1 && "off".equals(trackId)) {
            throw new IllegalArgumentException("O áudio não pode ser desativado como legenda.");
        }
        // These flags are set before validation, so they stay set even when a later check throws.
        if (kind == 1) audioTrackSelected = true; else subtitleTrackSelected = true;
        if (exoPlayer != null) {
            int type = kind == 1 ? 1 : 3;
            TrackSelectionParameters.Builder builder = exoPlayer.getTrackSelectionParameters().buildUpon();
            builder.clearOverridesOfType(type);
            // Passing false here re-enables a subtitle type that an earlier "off" disabled,
            // whenever a real track or "auto" is chosen.
            builder.setTrackTypeDisabled(type, kind == 2 && "off".equals(trackId));
            if (!"auto".equals(trackId) && !"off".equals(trackId)) {
                MediaTrack selected = null;
                for (MediaTrack track : (List<MediaTrack>) listTracks()) {
                    if (track.type == kind && track.id.equals(trackId) && track.supported) selected = track;
                }
                if (selected == null) throw new IllegalArgumentException("Faixa indisponível.");
                // An id "m3:g:i" is split into group g and index i, the same format listTracks
                // builds. The group and support are checked again against the current groups
                // before the override is added.
                String[] parts = trackId.split(":");
                if (parts.length < 3) throw new IllegalArgumentException("Faixa indisponível.");
                int group = Integer.parseInt(parts[1]);
                int index = Integer.parseInt(parts[2]);
                ExoPlayer player = exoPlayer;
                List<Tracks.Group> playerGroups = player.getCurrentTracks().getGroups();
                if (group < 0 || group >= playerGroups.size()) throw new IllegalArgumentException("Faixa indisponível.");
                Tracks.Group trackGroup = playerGroups.get(group);
                if (index < 0 || index >= trackGroup.length || trackGroup.getTrackSupport(index) != 4)
                    throw new IllegalArgumentException("Faixa indisponível.");
                TrackSelectionOverride override = new TrackSelectionOverride(trackGroup.getMediaTrackGroup(), index);
                builder.addOverride(override);
            }
            exoPlayer.setTrackSelectionParameters(builder.build());
            // Turning subtitles off also clears cues already on screen, because a disabled
            // renderer reports no more cues.
            if (kind == 2 && "off".equals(trackId)) { subtitleCues = Collections.emptyList(); subtitleLayer.removeAllViews(); }
        } else if (mediaPlayer != null && mediaPlayerReady && trackId != null && trackId.startsWith("mp:")) {
            try { mediaPlayer.selectTrack(Integer.parseInt(trackId.substring(3))); } catch (RuntimeException ignored) {}
        }
        listTracks();
    }

    public final void setVideoTransform(float scaleX, float scaleY, int offsetDp) {
        checkState();
        // The scale factors go through HeroSlide.clampScale, and the offset is clamped to -80..80
        // dp, so 120 becomes 80.
        videoScaleX = HeroSlide.clampScale(scaleX);
        videoScaleY = HeroSlide.clampScale(scaleY);
        videoOffsetYDp = Math.max(-80, Math.min(80, offsetDp));
        refreshVideoLayout();
    }

    public final void prepareExoPlayer(long positionMs) {
        Log.setLogLevel(Log.LOG_LEVEL_OFF);
        // The user agent is looked up under the lowercase key. Header keys equal to "user-agent"
        // in any case are left out of the request properties, so the value is sent only through
        // setUserAgent.
        String userAgent = (String) source.headers.get("user-agent");
        LinkedHashMap headers = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) source.headers.entrySet()) {
            if (entry.getKey() != null && !"user-agent".equalsIgnoreCase((String) entry.getKey())) {
                headers.put((String) entry.getKey(), (String) entry.getValue());
            }
        }
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory();
        DataSource.Factory upstream = http;
        http.setUserAgent(userAgent == null ? "DAL RED Android" : userAgent);
        http.setDefaultRequestProperties(headers);
        // Connections time out after 8 s and reads after 15 s; the resulting errors then go
        // through tryScheduleRetry or failWithError.
        http.setConnectTimeoutMs(8000);
        http.setReadTimeoutMs(15000);
        http.setAllowCrossProtocolRedirects(true);
        // On API 28 and below, requests go through a socket factory from MatchAlarmHelper. If that
        // fails, the thrown IllegalStateException ends up as a NETWORK error in setPaused.
        if (Build.VERSION.SDK_INT <= 28) {
            try {
                SSLSocketFactory socketFactory = MatchAlarmHelper.getSslSocketFactory(getContext());
                upstream = () -> new RedirectingDataSource(headers, socketFactory, http);
            } catch (Exception error) {
                throw new IllegalStateException("Conexão segura indisponível.");
            }
        }
        // DefaultDataSource puts the HTTP factory under support for local and content URIs, so
        // non-HTTP sources still load.
        DefaultDataSource.Factory dataFactory = new DefaultDataSource.Factory(getContext(), upstream);
        exoRetryCount = 0;
        ExoPlayer existing = exoPlayer;
        // A player is built only when none exists. Since releasePlayer nulls the field, every load
        // after a release gets a new player, and a reused one only has its overrides cleared.
        if (existing == null) {
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            int targetBufferBytes = activityManager != null && activityManager.isLowRamDevice() ? 16 * 1024 * 1024 : 48 * 1024 * 1024;
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            if (activityManager != null) activityManager.getMemoryInfo(memory);
            long totalMem = memory.totalMem;
            // Devices with at most 2.5 GiB of memory cap the buffer at 24 MiB, or 16 MiB when
            // source.crossProtocolRedirects is set. For example, a 2 GiB device playing such a
            // source gets min(48, 16) = 16 MiB.
            if (totalMem > 0L && totalMem <= 2684354560L) {
                targetBufferBytes = Math.min(targetBufferBytes, !source.crossProtocolRedirects ? 24 * 1024 * 1024 : 16 * 1024 * 1024);
            } else if (source.crossProtocolRedirects) {
                targetBufferBytes = Math.min(targetBufferBytes, 24 * 1024 * 1024);
            }
            boolean lowLatencySource = source.crossProtocolRedirectsAllowed;
            // Buffer windows grow with the source: 4..12 s when crossProtocolRedirectsAllowed,
            // 6..25 s when crossProtocolRedirects, and 12..45 s otherwise.
            int minBufferMs = lowLatencySource ? 4_000 : source.crossProtocolRedirects ? 6_000 : 12_000;
            int maxBufferMs = lowLatencySource ? 12_000 : source.crossProtocolRedirects ? 25_000 : 45_000;
            int playbackBufferMs = lowLatencySource ? 400 : 350;
            int rebufferMs = lowLatencySource ? 900 : 1_000;
            // The builder checks each value against its lower bound. When tuning, keep both
            // playback thresholds ≤ minBufferMs ≤ maxBufferMs.
            DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(minBufferMs, maxBufferMs, playbackBufferMs, rebufferMs)
                .setTargetBufferBytes(targetBufferBytes)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(10_000, true)
                .build();
            Context builderContext = getContext();
            Context componentsContext = getContext();
            DefaultRenderersFactory components = new DefaultRenderersFactory(componentsContext);
            // Decoder fallback lets the renderer try another decoder when the first one fails to
            // initialise.
            components.setEnableDecoderFallback(true);
            ExoPlayer created = new ExoPlayer.Builder(builderContext, components).setLoadControl(loadControl).build();
            exoPlayer = created;
            created.setTrackSelectionParameters(created.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(3, source.crossProtocolRedirects || "off".equalsIgnoreCase(subtitleSelection)).build());
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
            // Passing true lets the player handle audio focus itself, which is why
            // requestAudioFocus returns early on these API levels.
            exoPlayer.setAudioAttributes(audioAttributes, true);
            exoPlayer.setHandleAudioBecomingNoisy(true);
            PlayerListenerAdapter listener = new PlayerListenerAdapter(1, this);
            exoListener = listener;
            exoPlayer.addListener(listener);
        } else {
            // Clearing overrides on a reused player drops earlier selectTrack choices before the
            // new source loads.
            existing.setTrackSelectionParameters(existing.getTrackSelectionParameters().buildUpon().clearOverrides()
                .setTrackTypeDisabled(3, source.crossProtocolRedirects || "off".equalsIgnoreCase(subtitleSelection)).build());
        }
        sourceReady = true;
        lowLatency = source.crossProtocolRedirectsAllowed;
        mediaReady = true;
        isLive = source.crossProtocolRedirects;
        // A SurfaceView is attached through its holder. A TextureView attaches only once surface
        // has been set; until then video has no output.
        if (videoView instanceof SurfaceView) {
            exoPlayer.setVideoSurfaceHolder(((SurfaceView) videoView).getHolder());
        } else if (surface != null) {
            exoPlayer.setVideoSurface(surface);
        }
        String sourceUrl = source.url;
        Uri sourceUri = sourceUrl == null ? null : Uri.parse(sourceUrl);
        MediaItem.LiveConfiguration.Builder liveBuilder = new MediaItem.LiveConfiguration.Builder();
        if (source.crossProtocolRedirectsAllowed) {
            // Low-latency sources aim for 3 s behind the live edge and may speed up to 1.06x to
            // catch up.
            liveBuilder.setTargetOffsetMs(3000L).setMinPlaybackSpeed(1.0F).setMaxPlaybackSpeed(1.06F);
        }
        MediaItem mediaItem = new MediaItem.Builder().setUri(sourceUri).setLiveConfiguration(liveBuilder.build()).build();
        String videoUrl = source.url;
        boolean invert = invertHlsDetection;
        boolean isHls = false;
        if (videoUrl != null) {
            int contentType = Util.inferContentType(Uri.parse(videoUrl));
            // Inferred type 2 is treated as HLS. Type 4 falls back to substring checks on the
            // lowercased URL, so a URL ending in "/live/hls/index" counts as HLS.
            if (contentType == 2) {
                isHls = true;
            } else if (contentType == 4) {
                String lowerUrl = videoUrl.toLowerCase(Locale.US);
                isHls = lowerUrl.contains(".m3u8")
                    || lowerUrl.contains("output=hls")
                    || lowerUrl.contains("type=hls")
                    || lowerUrl.contains("format=hls")
                    || lowerUrl.contains("/hls/");
            }
        }
        // invertHlsDetection flips the result, so the other source type can be tried.
        if (invert) isHls = !isHls;
        MediaSource mediaSource;
        if (isHls) {
            mediaSource = new HlsMediaSource.Factory(dataFactory).setAllowChunklessPreparation(true).createMediaSource(mediaItem);
        } else {
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            mediaSource = new ProgressiveMediaSource.Factory(dataFactory, extractorsFactory).createMediaSource(mediaItem);
        }
        ExoPlayer sourcePlayer = exoPlayer;
        List<MediaSource> sources = Collections.singletonList(mediaSource);
        // A crossProtocolRedirects source with no start position resets to the default position.
        // Every other case starts item 0 at positionMs.
        if (source.crossProtocolRedirects && positionMs <= 0L) {
            sourcePlayer.setMediaSources(sources, true);
        } else {
            sourcePlayer.setMediaSources(sources, 0, positionMs);
        }
        // source.enabled loops the single item, and MediaPlayer gets the same rule through
        // setLooping.
        int repeatMode = source.enabled ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF;
        exoPlayer.setRepeatMode(repeatMode);
        exoPlayer.setPlaybackSpeed(playbackSpeed);
        applyVolume();
        // playWhenReady is set before prepare, so playback starts once buffering allows without
        // another call.
        exoPlayer.setPlayWhenReady(playWhenReady);
        exoPlayer.prepare();
        updateState();
        updateUi();
    }

    public final void prepareMediaPlayer(long positionMs) {
        // Every device on API 23 and above takes the ExoPlayer path, so the MediaPlayer code below
        // runs only on older versions.
        if (Build.VERSION.SDK_INT >= 23) {
            prepareExoPlayer(positionMs);
            return;
        }
        if (mediaPlayer != null) releasePlayer();
        // The listeners below keep this generation and their player, which lets a callback from a
        // superseded player be told apart from the current one.
        long playerGeneration = generation;
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        mediaPreparing = true;
        bufferPercent = 0;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (surface != null) {
            try { player.setSurface(surface); } catch (RuntimeException ignored) {}
        }
        player.setOnPreparedListener(new PreparedListener(this, playerGeneration, player, positionMs));
        player.setOnVideoSizeChangedListener(new VideoSizeListener(this, playerGeneration, player));
        player.setOnInfoListener(new InfoListener(this, playerGeneration, player));
        player.setOnBufferingUpdateListener(new BufferingListener(this, playerGeneration, player));
        player.setOnCompletionListener(new CompletionListener(this, playerGeneration, player));
        player.setOnErrorListener(new ErrorListener(this, playerGeneration, player));
        try {
            requestAudioFocus();
            registerNoisyReceiver();
            // Request headers are passed with the URI, and prepareAsync returns at once, leaving
            // mediaPreparing true until the prepared listener runs.
            player.setDataSource(getContext(), Uri.parse(source.url), source.headers);
            player.setLooping(source.enabled);
            applyVolume();
            player.prepareAsync();
            updateState();
            updateUi();
        } catch (IOException | RuntimeException error) {
            failWithError("NETWORK");
        }
    }
}

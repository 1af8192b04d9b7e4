package app.media2;

import D.E_2;
import D.G_2;
import D.J_2;
import D.M_2;
import D.Z_2;
import D.d0_2;
import D.t_2;
import D.y_2;
import D.z_2;

import G.A_2;
import G.F_2;
import G.I_2;
import G.S_2;
import G.V_2;
import G.v_2;

import I.w_2;

import K.B_2;
import K.D_2;
import K.L_2;
import K.g0;

import O1.T;

import U.H_2;

import app.iptv.CatalogItem;
import app.iptv.ContentManager;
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
import android.support.v4.media.session.q_2;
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

import androidx.media3.exoplayer.hls.HlsMediaSource$Factory;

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

public final class VideoPlayerView extends FrameLayout {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final MainActivityEventListener host;
    public final View videoView;
    public final FrameLayout subtitleLayer;
    public final J_2 retryCounters = new J_2();
    public final PendingToken pendingToken;
    public D_2 exoPlayer;
    public A_2 exoListener;
    public MediaPlayer mediaPlayer;
    public AudioManager audioManager;
    public AudioFocusListener audioFocusListener;
    public v_2 noisyReceiver;
    public MediaRequestSpec source;
    public PlaybackState pausedState;
    public PlaybackState pendingState;
    public PlaybackState errorState;
    public PlaybackRetryRunnable retryTask;
    public final PlaybackWatchdog reloadTask = new PlaybackWatchdog(this, 1);
    public Surface surface;
    public boolean audioTrackSelected;
    public boolean subtitleTrackSelected;

    public CaptionStyle captionStyle = new CaptionStyle(22f, Color.WHITE, 0);
    public List subtitleCues = Collections.emptyList();
    public String preferredLanguage = "";
    public String subtitleSelection = "";

    /**
     * Bumped by stop, pause, failWithError, restarts and retries, so work tied to an older load
     * can be recognised.
     */
    public long generation;
    public String state = "idle";
    public int videoOffsetYDp = 0;
    public String aspectMode = "contain";
    public float playbackSpeed = 1.0f;
    public float videoAspectRatio = 16f / 9f;
    public final float defaultVolume = 1.0f;
    public float videoScaleX = 1.0f;
    public float videoScaleY = 1.0f;
    public String errorCode;
    public int exoRetryCount;
    public boolean invertHlsDetection;
    public boolean isLive;
    public boolean lowLatency;
    public boolean hasAudioFocus;
    public boolean noisyReceiverRegistered;
    public boolean playWhenReady;
    public boolean mediaPlayerReady;
    public boolean mediaPreparing;
    public boolean sourceReady;
    public boolean mediaReady;
    public boolean released;
    public boolean ended;
    public boolean userSeeked;
    public int bufferPercent;

    public VideoPlayerView(MainActivity activity, MainActivityEventListener host) {
        super(activity);
        PendingToken token = new PendingToken();
        // -1 is also the value every reset writes back.
        token.value = -1L;
        pendingToken = token;
        this.host = host;
        setBackgroundColor(Color.BLACK);
        setClipChildren(true);
        setFocusable(false);
        // Descendants never take focus, so key focus never lands inside the video or subtitle
        // views.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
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
        addView(videoView, new LayoutParams(-1, -1, Gravity.CENTER));
        subtitleLayer = new FrameLayout(activity);
        subtitleLayer.setClickable(false);
        subtitleLayer.setFocusable(false);
        addView(subtitleLayer, new LayoutParams(-1, -1));
    }

    /**
     * Schedules a delayed reload for transient network failures; returns whether a retry was scheduled.
     */
    public static boolean tryScheduleRetry(VideoPlayerView view, M_2 error) {
        int errorCode = error.g;
        J_2 counters = view.retryCounters;
        long delayMs = -1L;
        // Only a view that wants to play, has used fewer than three retries and fails with code
        // 2000, 2001, 2002, 2004 or 2008 can retry. Code 2004 qualifies only if a w_2 with
        // response code 429 or 500–599 appears in the cause chain.
        if (view.playWhenReady && counters.a < 3 && (errorCode == 2000 || errorCode == 2001 || errorCode == 2002
                || errorCode == 2004 || errorCode == 2008)) {
            boolean retryable = errorCode != 2004;
            boolean blocked = false;
            Throwable cause = error;
            // TLS failures and non-transient HTTP statuses are never retried.
            for (int depth = 0; cause != null && depth < 16; depth++) {
                if (cause instanceof SSLException || cause instanceof CertificateException) {
                    blocked = true;
                    break;
                }
                if (cause instanceof w_2) {
                    int responseCode = ((w_2) cause).i;
                    // Any other response code blocks the retry outright, even if an earlier cause
                    // in the chain allowed it.
                    if (responseCode != 429 && (responseCode < 500 || responseCode > 599)) {
                        blocked = true;
                        break;
                    }
                    retryable = true;
                }
                cause = cause.getCause();
            }
            if (!blocked && retryable) {
                int attempts = counters.a + 1;
                counters.a = attempts;
                counters.b++;
                // Backoff grows per attempt: 1st retry waits 1200 ms, 2nd waits 2400 ms, 3rd waits
                // 4000 ms. The check on counters.a above caps it at three.
                delayMs = attempts == 1 ? 1200L : attempts == 2 ? 2400L : 4000L;
            }
        }
        if (delayMs >= 0L && view.source != null && !view.released) {
            // The snapshot must be taken before releasePlayer, because afterwards position and
            // duration read as 0.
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
            // updateUi runs host code that may start or cancel a load. The retry is posted only if
            // the generation, the serial in counters.b and retryTask are all still the ones set
            // just above. The method returns true even when the post is skipped.
            if (retryGeneration == view.generation && serial == counters.b && view.retryTask == task) {
                view.mainHandler.postDelayed(task, delayMs);
            }
            return true;
        }
        return false;
    }

    public static String baseLanguage(String language) {
        if (language.isEmpty()) {
            return "";
        }
        int dash = language.indexOf('-');
        return dash > 0 ? language.substring(0, dash) : language;
    }

    public static String normalizeLabel(String label) {
        if (label == null) {
            return "";
        }
        return Normalizer.normalize(label, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase(Locale.US).trim();
    }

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

    public static int languageScore(MediaTrack track, String language) {
        String wanted = normalizeLanguage(language);
        String trackLanguage = normalizeLanguage(track.language);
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
     * The generation bump and the removals come before release, so no queued task or retry
     * restarts playback.
     */
    public final void stop() {
        checkState();
        cancelPendingLoad(true);
        generation++;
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

    public final void pause() {
        checkState();
        // Pause only works from an active source. The player is released, not paused, and
        // setPlaying resumes from pausedState.
        if (source != null && errorState == null && pausedState == null) {
            PlaybackState snapshot = snapshotState();
            cancelPendingLoad(true);
            generation++;
            mainHandler.removeCallbacks(reloadTask);
            pendingToken.value = -1L;
            playWhenReady = false;
            releasePlayer();
            state = "paused";
            pausedState = new PlaybackState("paused", snapshot.positionMs, snapshot.durationMs, snapshot.bufferedMs, false, snapshot.live, snapshot.seekable);
            updateUi();
        }
    }

    public final List listTracks() {
        checkState();
        List arrayList = new ArrayList<>();
        D_2 player = exoPlayer;
        if (player != null) {
            player.O();
            List groups = player.c0.i.d.a;
            for (int i = 0; i < groups.size(); i++) {
                d0_2 group = (d0_2) groups.get(i);
                int type = group.b.c;
                int kind = type == 1 ? 1 : type == 3 ? 2 : 0;
                if (kind != 0) {
                    for (int index = 0; index < group.a; index++) {
                        t_2 format = group.b.d[index];
                        String language = format.d == null ? "" : format.d;
                        // A missing label falls back to the language, then to a 1-based name such
                        // as "Áudio 2".
                        String label = format.b == null || format.b.isEmpty() ? language.isEmpty() ? (kind == 1 ? "Áudio" : "Legenda") + " " + (index + 1) : language : format.b;
                        // The id format is parsed back by selectTrack; keep the two in step. A
                        // track counts as supported only when group.d[index] is 4, the same test
                        // selectTrack repeats.
                        arrayList.add(new MediaTrack("m3:" + i + ":" + index, label, language, kind, group.e[index],
                                group.d[index] == 4));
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
                        // Here the numbering counts every track in getTrackInfo, video included,
                        // so the first subtitle may be "Legenda 3".
                        String label = !language.isEmpty() && !"und".equalsIgnoreCase(language) ? language : (kind == 1 ? "Áudio" : "Legenda") + " " + (i + 1);
                        arrayList.add(new MediaTrack("mp:" + i, label, language, kind, false, true));
                    }
                }
            } catch (RuntimeException ignored) {}
        }
        return Collections.unmodifiableList(arrayList);
    }

    public final void updateState() {
        // Precedence: error, idle, ended, loading, then playing or paused.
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
                playing = exoPlayer.e();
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

    public final void requestAudioFocus() {
        // Returns at once on API 23+, where playback goes through ExoPlayer. It also returns if no
        // AudioManager can be obtained or focus is already held.
        if (Build.VERSION.SDK_INT >= 23 || audioManager == null && (audioManager =
                (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE)) == null || hasAudioFocus) return;
        if (audioFocusListener == null) audioFocusListener = new AudioFocusListener(this);
        try {
            hasAudioFocus = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (RuntimeException ignored) {}
    }

    public final void applyVolume() {
        D_2 player = exoPlayer;
        float level = defaultVolume;
        if (player != null) {
            player.O();
            float clamped = S_2.i(level, 0.0F, 1.0F);
            if (player.V != clamped) {
                player.V = clamped;
                player.l.m.b(32, clamped).b();
                K.p event = new K.p(clamped);
                player.m.f(22, event);
            }
        }
        MediaPlayer current = mediaPlayer;
        if (current != null) {
            try { current.setVolume(level, level); } catch (IllegalStateException ignored) {}
        }
    }

    public final void cancelPendingLoad(boolean clearPending) {
        // Bumping the serial stops tryScheduleRetry from posting a retry that was being set up,
        // and the queued retry is removed.
        retryCounters.b++;
        if (retryTask != null) { mainHandler.removeCallbacks(retryTask); retryTask = null; }
        if (clearPending) pendingState = null;
    }

    public final void releasePlayer() {
        mediaPlayerReady = false;
        mediaPreparing = false;
        bufferPercent = 0;
        sourceReady = false;
        mediaReady = false;
        if (exoPlayer != null) {
            try {
                exoPlayer.O();
                exoPlayer.L(1, false);
                D_2 current = exoPlayer;
                current.O();
                current.E();
                current.I(null);
                current.B(0, 0);
            } catch (RuntimeException ignored) {}
            // The field is cleared before teardown, so other methods never see the half-released
            // player. The listener is detached so late events do not reach this view.
            D_2 oldPlayer = exoPlayer;
            exoPlayer = null;
            A_2 listener = exoListener;
            if (listener != null) oldPlayer.D(listener);
            exoListener = null;
            StringBuilder builder = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(oldPlayer))).append(" [AndroidXMedia3/1.11.1] [")
                    .append(S_2.a).append("] [");
            String modules;
            synchronized (E_2.class) {
                modules = E_2.b;
            }
            G.a_2.i("ExoPlayerImpl", builder.append(modules).append("]").toString());
            oldPlayer.O();
            oldPlayer.x.a(false);
            oldPlayer.y.c(false);
            oldPlayer.z.c(false);
            q_2 deviceIdHolder = oldPlayer.D_3;
            if (deviceIdHolder != null && Build.VERSION.SDK_INT >= 34) {
                Context context = (Context) ((WeakReference) deviceIdHolder.h_3).get();
                if (context != null) {
                    context.unregisterDeviceIdChangeListener((B_2) deviceIdHolder.i);
                }
            }
            F_2 volumeManager = oldPlayer.C_2;
            volumeManager.f.e();
            volumeManager.a.D(volumeManager.b);
            L_2 internalPlayer = oldPlayer.l;
            boolean releasedCleanly;
            if (!internalPlayer.Q && internalPlayer.o.getThread().isAlive()) {
                internalPlayer.Q = true;
                G.h_2 condition = new G.h_2(internalPlayer.v);
                internalPlayer.m.b(7, condition).b();
                releasedCleanly = condition.c(internalPlayer.A);
            } else {
                releasedCleanly = true;
            }
            if (!releasedCleanly) {
                oldPlayer.m.f(10, new A0.a_2(7));
            }
            oldPlayer.m.d();
            oldPlayer.j.e();
            oldPlayer.t.d(oldPlayer.r);
            g0 info = oldPlayer.c0;
            if (info.p) {
                oldPlayer.c0 = info.a();
            }
            g0 idleInfo = D_2.y(oldPlayer.c0, 1);
            oldPlayer.c0 = idleInfo;
            g0 resetInfo = idleInfo.c(idleInfo.b);
            oldPlayer.c0 = resetInfo;
            resetInfo.q = resetInfo.s;
            oldPlayer.c0.r = 0L;
            L.e_2 analytics = oldPlayer.r;
            G.J_2 analyticsHandler = analytics.h;
            analyticsHandler.d(new E.b_2(4, analytics));
            oldPlayer.E();
            Surface ownedSurface = oldPlayer.P;
            if (ownedSurface != null) {
                ownedSurface.release();
                oldPlayer.P = null;
            }
            oldPlayer.a0 = true;
            if (!oldPlayer.c0.a.p()) {
                g0 finalInfo = oldPlayer.c0;
                boolean found = finalInfo.a.b(finalInfo.b.a) != -1;
                n1.e_2.r(String.format(Locale.US, "periodUid %s not found in timeline %s with size %d", finalInfo.b.a,
                        finalInfo.a.getClass().getName(), Integer.valueOf(oldPlayer.c0.a.o())), found);
            }
        }
        if (mediaPlayer != null) {
            MediaPlayer current = mediaPlayer;
            // The field is cleared before release, and listeners and surface are detached first,
            // so a released MediaPlayer never calls back into this view.
            mediaPlayer = null;
            try {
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
        // Focus and the noisy receiver are given up on every release, so each new load must
        // re-acquire them.
        if (audioManager != null && audioFocusListener != null && hasAudioFocus) {
            try { audioManager.abandonAudioFocus(audioFocusListener); } catch (RuntimeException ignored) {}
        }
        hasAudioFocus = false;
        if (noisyReceiverRegistered && noisyReceiver != null) {
            noisyReceiverRegistered = false;
            try { getContext().getApplicationContext().unregisterReceiver(noisyReceiver); } catch (RuntimeException ignored) {}
        }
        subtitleCues = Collections.emptyList();
        subtitleLayer.removeAllViews();
    }

    public final PlaybackState snapshotState() {
        // Precedence: error, then paused, then pending retry. A pending snapshot keeps the current
        // state name but reports neither playing nor seekable.
        if (errorState != null) return errorState;
        if (pausedState != null) return pausedState;
        PlaybackState pending = pendingState;
        if (pending != null) {
            return new PlaybackState(state, pending.positionMs, pending.durationMs, pending.bufferedMs, false, pending.live, false);
        }
        long bufferedMs = 0L;
        if (exoPlayer != null) {
            bufferedMs = Math.max(0L, exoPlayer.i());
        } else if (mediaPlayer != null && mediaPlayerReady) {
            // MediaPlayer only reports a percentage, e.g. 600000 ms at 25 % gives 150000 ms
            // buffered.
            bufferedMs = getDurationMs() * bufferPercent / 100L;
        }
        long positionMs = getPositionMs();
        long durationMs = getDurationMs();
        boolean playing;
        if (exoPlayer != null) {
            playing = exoPlayer.e();
        } else if (mediaPlayer != null && mediaPlayerReady) {
            try {
                playing = mediaPlayer.isPlaying();
            } catch (IllegalStateException error) {
                playing = false;
            }
        } else {
            playing = false;
        }
        MediaRequestSpec current = source;
        boolean live = current != null && current.live;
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
            long duration = exoPlayer.s();
            // The unset value −9223372036854775807 (Long.MIN_VALUE + 1) and negative values both
            // read as 0.
            return duration != -9223372036854775807L ? Math.max(0L, duration) : 0L;
        }
        if (mediaPlayer != null && mediaPlayerReady) {
            try {
                int duration = mediaPlayer.getDuration();
                return duration <= 0 ? 0 : duration;
            } catch (IllegalStateException error) {
                return 0L;
            }
        }
        return 0L;
    }

    public final void failWithError(String code) {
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
        // updateUi may start another load. Recovery and the message only run if no newer
        // generation has begun and the view is not released.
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
            StreamInfo stream = activity.currentPlayable;
            if (stream != null) {
                long resumeMs = 0L;
                if (!stream.live) {
                    // updateUi above has just stored the error snapshot in activity.playbackState,
                    // so this is the position captured before release. A zero position falls back
                    // to the stream's saved seconds, e.g. 12.5 s gives 12500 ms. Live streams
                    // always resume at 0.
                    PlaybackState last = activity.playbackState;
                    if (last != null) {
                        resumeMs = last.positionMs;
                        if (resumeMs <= 0L) {
                            resumeMs = Math.round(stream.positionSeconds * 1000.0);
                        }
                    } else {
                        resumeMs = Math.round(stream.positionSeconds * 1000.0);
                    }
                }
                // A network failure first tries to resolve a fresh stream address once.
                if (("NETWORK".equals(code) || "TIMEOUT".equals(code)) && !stream.refreshAttempted) {
                    stream.refreshAttempted = true;
                    ContentManager repository = activity.repository;
                    StreamLoadCallback callback = new StreamLoadCallback(host, stream, resumeMs, message);
                    UrlResolveTask task = new UrlResolveTask(repository, stream.id, 0);
                    repository.worker.run(task, callback);
                    return;
                }
                // After the refresh, these four codes try the host's next source.
                // ENGINE_UNAVAILABLE and any other code go straight to the message.
                if (("NETWORK".equals(code) || "TIMEOUT".equals(code) || "FORMAT".equals(code) || "ACCESS".equals(code))
                        && host.tryNextSource(stream, resumeMs)) {
                    return;
                }
            }
            host.showError(message);
        }
    }

    public final void refreshVideoLayout() {
        if (videoView == null) return;
        videoView.requestLayout();
        requestLayout();
    }

    public final boolean isLoading() {
        // Loading means play was requested, with no error and no pause, and either a restart is
        // pending or the engine is not settled. Not settled covers: no engine yet, exoPlayer.u()
        // other than 3 or 4, or a MediaPlayer still preparing.
        return playWhenReady && errorState == null && pausedState == null
                && (pendingState != null || !((exoPlayer != null || mediaPlayer != null)
                        && (exoPlayer == null || exoPlayer.u() == 3 || exoPlayer.u() == 4)
                        && (mediaPlayer == null || (mediaPlayerReady && !mediaPreparing))));
    }

    public final void checkState() {
        // Every public mutator must run on the main thread, and never after release.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Player requer thread principal.");
        }
        if (released) {
            throw new IllegalStateException("Player encerrado.");
        }
    }

    public final void setPlaying(boolean paused) {
        checkState();
        if (source == null || errorState != null) return;
        boolean play = playWhenReady = !paused;
        if (paused) {
            // Pausing during a pending retry keeps pendingState, so a later play resumes from its
            // position.
            cancelPendingLoad(false);
            pendingToken.value = -1L;
        } else if (pendingState != null || pausedState != null) {
            PlaybackState snapshot = pendingState == null ? pausedState : pendingState;
            long restartMs;
            if (!ended && !snapshot.live) {
                restartMs = snapshot.positionMs;
                // Without a user seek, an early position never lands before the source's start
                // offset. For example, a snapshot at 1500 ms with startPositionMs 90000 restarts
                // at 90000. Ended or live content restarts at 0.
                if (!userSeeked && restartMs <= 2000L) {
                    restartMs = Math.max(restartMs, source.startPositionMs);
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
                failWithError("NETWORK");
            }
            mainHandler.removeCallbacks(reloadTask);
            mainHandler.post(reloadTask);
            return;
        }
        if (exoPlayer != null) {
            // Resuming a live or ended stream jumps to the current item's default position rather
            // than continuing from the stale one.
            if (!paused && (ended || (source != null && source.live))) {
                ended = false;
                exoPlayer.f(exoPlayer.m(), -9223372036854775807L);
            }
            exoPlayer.O();
            exoPlayer.L(1, play);
        } else if (mediaPlayer != null && mediaPlayerReady) {
            try {
                if (paused) {
                    if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                    if (audioManager != null && audioFocusListener != null && hasAudioFocus) {
                        try { audioManager.abandonAudioFocus(audioFocusListener); } catch (RuntimeException ignored) {}
                    }
                    hasAudioFocus = false;
                } else {
                    requestAudioFocus();
                    registerNoisyReceiver();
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
        int width = right - left;
        int height = bottom - top;
        if (videoView != null && width > 0 && height > 0) {
            int[] size = MediaRequestSpec.computeOutputSize(width, height, videoAspectRatio, aspectMode, videoScaleX, videoScaleY);
            // The dp offset becomes pixels, e.g. 10 dp at density 2 moves the video down 20 px.
            int offset = Math.round(videoOffsetYDp * getResources().getDisplayMetrics().density);
            int x = (width - size[0]) / 2;
            int y = (height - size[1]) / 2 + offset;
            if (videoView.getMeasuredWidth() != size[0] || videoView.getMeasuredHeight() != size[1]) {
                videoView.measure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
            }
            videoView.layout(x, y, x + size[0], y + size[1]);
            // When scaling pushes the video past this view, clip bounds in the child's own
            // coordinates hide the overflow. They are cleared once it fits again.
            if (x < 0 || y < 0 || x + size[0] > width || y + size[1] > height) {
                videoView.setClipBounds(new Rect(Math.max(0, -x), Math.max(0, -y), Math.min(size[0], width - x), Math.min(size[1], height - y)));
            } else if (videoView.getClipBounds() != null) {
                videoView.setClipBounds(null);
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (videoView != null && width > 0 && height > 0) {
            int[] size = MediaRequestSpec.computeOutputSize(width, height, videoAspectRatio, aspectMode, videoScaleX, videoScaleY);
            videoView.measure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs only while cues are on screen, and is posted so it happens after the new size is
        // applied.
        if (!subtitleCues.isEmpty()) mainHandler.post(new PlaybackWatchdog(this, 0));
    }

    public final long getPositionMs() {
        if (exoPlayer != null) {
            return Math.max(0L, exoPlayer.o());
        }
        if (mediaPlayer != null && mediaPlayerReady) {
            try {
                return Math.max(0, mediaPlayer.getCurrentPosition());
            } catch (IllegalStateException error) {
                return 0L;
            }
        }
        return 0L;
    }

    public final void updateUi() {
        if (released) return;
        PlaybackState playbackState = snapshotState();
        MainActivity activity = host.activity;
        activity.playbackState = playbackState;
        PlayerOverlayView overlay = activity.playerView;
        long durationMs = playbackState.durationMs;
        long positionMs = playbackState.positionMs;
        String stateName = playbackState.state;
        if (overlay != null) {
            overlay.playbackState = playbackState;
            View loadingIndicator = overlay.loadingIndicator;
            if ("loading".equals(stateName) && !overlay.errorVisible) {
                loadingIndicator.setVisibility(overlay.compactMode ? View.GONE : View.VISIBLE);
                overlay.errorPanel.setVisibility(View.GONE);
            } else {
                loadingIndicator.setVisibility(View.GONE);
            }
            overlay.updateControls();
            StreamInfo overlayStream = overlay.stream;
            boolean liveStream = overlayStream != null && overlayStream.live;
            if (liveStream) {
                overlay.refreshLiveInfo();
            }
            View progressPanel = overlay.progressPanel;
            boolean wasVisible = progressPanel.getVisibility() == View.VISIBLE;
            if (!liveStream && !overlay.scrubbing && overlay.pendingSeekMs < 0L && durationMs > 0L) {
                progressPanel.setVisibility(View.VISIBLE);
                // Progress is in thousandths, e.g. 30000 of 120000 ms gives 250.
                int progress = (int) Math.max(0L, Math.min(1000L, Math.round(positionMs * 1000.0 / durationMs)));
                overlay.progressBar.setProgress(progress);
                overlay.positionText.setText(PlayerOverlayView.formatTime(positionMs));
                overlay.durationText.setText(PlayerOverlayView.formatTime(durationMs));
            } else if (liveStream || !playbackState.seekable) {
                progressPanel.setVisibility(View.GONE);
            }
            if (wasVisible != (progressPanel.getVisibility() == View.VISIBLE)) {
                overlay.onProgressVisibilityChanged();
            }
            overlay.updatePosition(positionMs);
        }
        boolean isLive = "live".equals(activity.screenMode);
        boolean playing = playbackState.playing;
        if (isLive) {
            ChannelGuideView liveView = activity.liveView;
            if (liveView != null) {
                CatalogItem item = activity.currentItem;
                if (item != null) {
                    liveView.updateChannelInfo(item, activity.repository.isFavorite(item), !playing, stateName);
                }
            }
        }
        // The screen-on flag is changed only when the playing state flips.
        if (playing != activity.playbackStarted) {
            activity.playbackStarted = playing;
            if (playing) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        Handler handler = activity.mainHandler;
        MainActivityActionRunnable hideOverlay = activity.hideOverlayRunnable;
        if (playing) {
            StreamInfo stream = activity.currentPlayable;
            if (stream != null && !stream.live) {
                // channelSwitchPending ensures the 15 s overlay hide is posted once per playing
                // stretch. It is cancelled when playback stops.
                if (!activity.channelSwitchPending) {
                    activity.channelSwitchPending = true;
                    handler.postDelayed(hideOverlay, 15_000L);
                }
            } else if (stream != null && stream.live && activity.currentItem != null) {
                long now = System.currentTimeMillis();
                long nextChange = activity.epgNextChangeMillis;
                // The guide refresh runs only after the next programme change has passed, and at
                // most once every 15 s.
                if (nextChange > 0L && now >= nextChange && now - activity.nextRefreshMillis >= 15_000L) {
                    activity.nextRefreshMillis = now;
                    CatalogItem item = activity.currentItem;
                    ContentManager repository = activity.repository;
                    if (repository != null && item != null) {
                        ListResultCallback callback = new ListResultCallback(activity, item, 3);
                        ContentTask task = new ContentTask(repository, item, 2);
                        repository.worker.run(task, callback);
                    }
                }
            }
            if (activity.playerView != null) {
                StreamInfo current = activity.currentPlayable;
                if (current != null && !current.live && !activity.inPipMode && "player".equals(activity.screenMode)
                        && activity.currentSeriesList != null) {
                    EpisodeInfo episode = activity.currentEpisode;
                    // The next-episode prompt needs VOD in the player screen, outside PiP, with
                    // sleepMinutes not −1 and at least 3 minutes of media. Missing settings count
                    // as autoplay on.
                    if (episode != null && activity.sleepMinutes != -1 && durationMs >= 180_000L) {
                        if (episode.mediaKey.equals(activity.lastMediaKey)) {
                            if (activity.playerView.isNextEpisodeVisible()) activity.playerView.hideNextEpisodePanel();
                        } else {
                            ContentManager repository = activity.repository;
                            PlayerSettings playerSettings = repository != null ? repository.settingsStore.load() : null;
                            if (playerSettings == null || playerSettings.autoPlayNext) {
                                int currentIndex = MainActivity.indexOfEpisode(activity.currentSeriesList, activity.currentEpisode);
                                if (currentIndex >= 0 && currentIndex + 1 < activity.currentSeriesList.episodes.size()) {
                                    long remainingMs = durationMs - positionMs;
                                    if (remainingMs > 0L && remainingMs <= 15_000L) {
                                        // Seconds round up, e.g. 14001 ms shows 15. The panel
                                        // hides only above 16 s, one second past the show limit,
                                        // so it does not flicker.
                                        int remainingSeconds = (int) Math.max(1L, (remainingMs + 999L) / 1000L);
                                        EpisodeInfo nextEpisode = (EpisodeInfo) activity.currentSeriesList.episodes.get(currentIndex + 1);
                                        activity.playerView.showNextEpisode(nextEpisode.displayLabel(), true, remainingSeconds);
                                    } else if (activity.playerView.isNextEpisodeVisible() && remainingMs > 16_000L) {
                                        activity.playerView.hideNextEpisodePanel();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (activity.channelSwitchPending) {
            handler.removeCallbacks(hideOverlay);
            activity.channelSwitchPending = false;
        }
        activity.updatePipParams();
    }

    public final void registerNoisyReceiver() {
        if (noisyReceiverRegistered) return;
        // The registered flag is set only after registration succeeds, so a failed attempt is
        // retried on the next play.
        if (noisyReceiver == null) noisyReceiver = new v_2(3, this);
        try {
            getContext().getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            noisyReceiverRegistered = true;
        } catch (RuntimeException ignored) {}
    }

    public final void renderSubtitles() {
        if (subtitleLayer == null) return;
        subtitleLayer.removeAllViews();
        int rendered = 0;
        for (F.b_2 cue : (List<F.b_2>) subtitleCues) {
            // At most 16 cues are drawn. Bitmap cues count toward the limit and also push later
            // text cues upward.
            if (rendered >= 16) break;
            if (cue.a != null) {
                TextView view = new TextView(getContext());
                view.setText(cue.a);
                view.setGravity(Gravity.CENTER);
                view.setTextSize(captionStyle.textSize);
                view.setTextColor(captionStyle.color);
                view.setBackgroundColor(captionStyle.backgroundColor);
                view.setMaxLines(5);
                view.setPadding(8, 2, 8, 2);
                if (captionStyle.outlined) view.setShadowLayer(3, 1, 1, Color.BLACK);
                LayoutParams params = new LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                params.leftMargin = params.rightMargin = 16;
                // Text cues stack upward. For example, height 1080 with lineSpacing 0.05 gives 54
                // px, and the second cue at size 22 with scaledDensity 2 adds (int)61.6 = 61.
                params.bottomMargin = Math.round(getHeight() * captionStyle.lineSpacing)
                        + (int) (rendered * captionStyle.textSize * getResources().getDisplayMetrics().scaledDensity * 1.4f);
                subtitleLayer.addView(view, params);
                rendered++;
                continue;
            }
            Bitmap bitmap = cue.d;
            if (bitmap != null) {
                ImageView image = new ImageView(getContext());
                image.setImageBitmap(bitmap);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Bitmaps are capped to the view size and are not stacked.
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
        MediaRequestSpec.validateResizeMode(mode);
        aspectMode = mode;
        refreshVideoLayout();
    }

    public void setSpeed(float speed) {
        checkState();
        if (source == null || source.live) throw new IllegalArgumentException("Velocidade indisponível.");
        // Speed must be finite and within 0.5–2.0, and is refused for live or absent sources. Only
        // ExoPlayer applies it; prepareExoPlayer reapplies it to each new load.
        if (Float.isNaN(speed) || Float.isInfinite(speed) || speed < 0.5f || speed > 2f)
            throw new IllegalArgumentException("Velocidade inválida.");
        playbackSpeed = speed;
        if (exoPlayer != null) exoPlayer.g(speed);
        updateUi();
    }

    public void setSubtitleStyle(CaptionStyle style) {
        checkState();
        if (style == null) throw new IllegalArgumentException("Estilo obrigatório.");
        captionStyle = style;
        renderSubtitles();
    }

    public final void seekTo(long positionMs) {
        checkState();
        if (!isSeekable()) return;
        // userSeeked stops setPlaying from pulling an early restart position forward to
        // startPositionMs.
        userSeeked = true;
        // The target is clamped to [0, duration − 250 ms], e.g. 60000 ms of media allows at most
        // 59750. With unknown duration (0) every seek goes to 0.
        long target = Math.max(0L, Math.min(positionMs, Math.max(0L, getDurationMs() - 250L)));
        if (exoPlayer != null) exoPlayer.f(exoPlayer.m(), target);
        else if (mediaPlayer != null && mediaPlayerReady) {
            try { mediaPlayer.seekTo((int) Math.min(Integer.MAX_VALUE, target)); } catch (RuntimeException ignored) {}
        }
        ended = false;
        updateState();
        updateUi();
    }

    public final boolean isSeekable() {
        if (exoPlayer != null) return exoPlayer.d();
        return mediaPlayer != null && mediaPlayerReady && source != null && !source.live && getDurationMs() > 0L;
    }

    public final void selectTrack(String trackId, int kind) {
        checkState();
        if (kind != 1 && kind != 2) {
            throw new IllegalArgumentException("Tipo de faixa inválido.");
        }
        if (kind == 1 && "off".equals(trackId)) {
            throw new IllegalArgumentException("O áudio não pode ser desativado como legenda.");
        }
        if (kind == 1) audioTrackSelected = true; else subtitleTrackSelected = true;
        if (exoPlayer != null) {
            int type = kind == 1 ? 1 : 3;
            X.j_2 builder = new X.j_2(exoPlayer.w());
            builder.c(type);
            builder.b(type, kind == 2 && "off".equals(trackId));
            // "auto" only clears overrides for the type, and "off" disables text. Any other id
            // must match a supported track of the requested kind.
            if (!"auto".equals(trackId) && !"off".equals(trackId)) {
                MediaTrack selected = null;
                for (MediaTrack track : (List<MediaTrack>) listTracks()) {
                    if (track.type == kind && track.id.equals(trackId) && track.supported) selected = track;
                }
                if (selected == null) throw new IllegalArgumentException("Faixa indisponível.");
                // Ids come from listTracks as "m3:<group>:<index>". The group and index are
                // re-checked against the current groups, because the list may have changed since
                // the id was issued.
                String[] parts = trackId.split(":");
                if (parts.length < 3) throw new IllegalArgumentException("Faixa indisponível.");
                int group = Integer.parseInt(parts[1]);
                int index = Integer.parseInt(parts[2]);
                D_2 player = exoPlayer;
                player.O();
                List playerGroups = player.c0.i.d.a;
                if (group < 0 || group >= playerGroups.size()) throw new IllegalArgumentException("Faixa indisponível.");
                d0_2 trackGroup = (d0_2) playerGroups.get(group);
                if (index < 0 || index >= trackGroup.a || trackGroup.d[index] != 4)
                    throw new IllegalArgumentException("Faixa indisponível.");
                Z_2 override = new Z_2(trackGroup.b, index);
                // An override is keyed by its group, so choosing a second track from the same
                // group replaces the first.
                builder.u.put(override.a, override);
            }
            exoPlayer.H(new X.k_2(builder));
            if (kind == 2 && "off".equals(trackId)) { subtitleCues = Collections.emptyList(); subtitleLayer.removeAllViews(); }
        } else if (mediaPlayer != null && mediaPlayerReady && trackId != null && trackId.startsWith("mp:")) {
            // MediaPlayer ids are "mp:<n>", where n is the index into getTrackInfo, which also
            // counts video tracks.
            try { mediaPlayer.selectTrack(Integer.parseInt(trackId.substring(3))); } catch (RuntimeException ignored) {}
        }
        listTracks();
    }

    public final void setVideoTransform(float scaleX, float scaleY, int offsetDp) {
        checkState();
        videoScaleX = MediaRequestSpec.clampScale(scaleX);
        videoScaleY = MediaRequestSpec.clampScale(scaleY);
        // The vertical offset is limited to ±80 dp.
        videoOffsetYDp = Math.max(-80, Math.min(80, offsetDp));
        refreshVideoLayout();
    }

    public final void prepareExoPlayer(long positionMs) {
        synchronized (G.a_2.b) {
            G.a_2.c = Integer.MAX_VALUE;
        }
        // Only the exact lowercase key "user-agent" is read here. The loop below drops every case
        // variant of it from the extra headers.
        String userAgent = (String) source.headers.get("user-agent");
        LinkedHashMap headers = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) source.headers.entrySet()) {
            if (entry.getKey() != null && !"user-agent".equalsIgnoreCase((String) entry.getKey())) {
                headers.put((String) entry.getKey(), (String) entry.getValue());
            }
        }
        I.n_2 http = new I.n_2(0);
        I.g_2 upstream = http;
        http.k = userAgent == null ? "DAL RED Android" : userAgent;
        http.c(headers);
        http.g = 8000;
        http.h = 15000;
        http.i = true;
        // On API 28 and below, requests go through a socket factory from MatchAlarmHelper. If that
        // fails, the thrown IllegalStateException ends up as a NETWORK error in setPlaying.
        if (Build.VERSION.SDK_INT <= 28) {
            try {
                SSLSocketFactory socketFactory = MatchAlarmHelper.getSslSocketFactory(getContext());
                upstream = new q_2(headers, socketFactory, upstream, 16);
            } catch (Exception error) {
                throw new IllegalStateException("Conexão segura indisponível.");
            }
        }
        V_2 dataFactory = new V_2(getContext(), upstream);
        exoRetryCount = 0;
        D_2 existing = exoPlayer;
        // The player is built once and reused. A reused one drops all track overrides from a
        // previous source.
        if (existing == null) {
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Buffer size in bytes: 16 MiB on low-RAM devices, otherwise 48 MiB. Devices with at
            // most 2.5 GiB (2684354560 bytes) of total memory are capped at 24 MiB for VOD and 16
            // MiB for live; larger devices still cap live at 24 MiB.
            int targetBufferBytes = activityManager != null && activityManager.isLowRamDevice() ? 16 * 1024 * 1024 : 48 * 1024 * 1024;
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            if (activityManager != null) activityManager.getMemoryInfo(memory);
            long totalMem = memory.totalMem;
            if (totalMem > 0L && totalMem <= 2684354560L) {
                targetBufferBytes = Math.min(targetBufferBytes, !source.live ? 24 * 1024 * 1024 : 16 * 1024 * 1024);
            } else if (source.live) {
                targetBufferBytes = Math.min(targetBufferBytes, 24 * 1024 * 1024);
            }
            HashMap priorities = new HashMap<>();
            priorities.put(L.k_2.c.a, 144179200);
            boolean lowLatencySource = source.lowLatency;
            // Buffer windows in ms: low-latency keeps 4–12 s, other live 6–25 s, VOD 12–45 s.
            // Playback starts after 400 ms (low latency) or 350 ms, and restarts after a stall at
            // 900 ms or 1000 ms.
            int minBufferMs = lowLatencySource ? 4_000 : source.live ? 6_000 : 12_000;
            int maxBufferMs = lowLatencySource ? 12_000 : source.live ? 25_000 : 45_000;
            int playbackBufferMs = lowLatencySource ? 400 : 350;
            int rebufferMs = lowLatencySource ? 900 : 1_000;
            // Each call pairs a value with its lower bound. When tuning, keep both playback
            // thresholds ≤ minBufferMs ≤ maxBufferMs.
            K.g_2.a(playbackBufferMs, 0, "bufferForPlaybackMs", "0");
            K.g_2.a(rebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
            K.g_2.a(minBufferMs, playbackBufferMs, "minBufferMs", "bufferForPlaybackMs");
            K.g_2.a(minBufferMs, rebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
            K.g_2.a(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");
            K.g_2.a(10_000, 0, "backBufferDurationMs", "0");
            Y.e_2 allocator = new Y.e_2();
            K.g_2 loadControl = new K.g_2(
                allocator, minBufferMs, minBufferMs, maxBufferMs, maxBufferMs,
                playbackBufferMs, playbackBufferMs, rebufferMs, rebufferMs,
                targetBufferBytes, true, 10_000, true, priorities
            );
            Context builderContext = getContext();
            Context componentsContext = getContext();
            K.i_2 components = new K.i_2();
            components.h = componentsContext;
            components.i = new B1.c_2(componentsContext, false);
            components.g = true;
            K.l_2 builder = new K.l_2(builderContext, components);
            n1.e_2.s(!builder.w);
            builder.f = new A0.i_2(2, loadControl);
            n1.e_2.s(!builder.w);
            builder.w = true;
            D_2 created = new D_2(builder);
            exoPlayer = created;
            X.j_2 trackBuilder = new X.j_2(created.w());
            // Subtitles start disabled for every live source and whenever the selection is "off".
            trackBuilder.b(3, source.live || "off".equalsIgnoreCase(subtitleSelection));
            created.H(new X.k_2(trackBuilder));
            D_2 audioPlayer = exoPlayer;
            D.f_2 audioAttributes = new D.f_2(3);
            audioPlayer.O();
            if (!audioPlayer.a0) {
                boolean unchanged = Objects.equals(audioPlayer.U_3, audioAttributes);
                G.q_2 listeners = audioPlayer.m;
                if (!unchanged) {
                    audioPlayer.U_3 = audioAttributes;
                    audioPlayer.F(1, 3, audioAttributes);
                    listeners.c(20, new A0.i_2(5, audioAttributes));
                }
                L_2 internalPlayer = audioPlayer.l;
                D.f_2 currentAttributes = audioPlayer.U_3;
                G.J_2 internalHandler = internalPlayer.m;
                I_2 message = G.J_2.c();
                message.a = internalHandler.a.obtainMessage(31, 1, 0, currentAttributes);
                message.b();
                listeners.b();
            }
            D_2 wakePlayer = exoPlayer;
            wakePlayer.O();
            if (!wakePlayer.a0) {
                wakePlayer.x.a(true);
            }
            A_2 listener = new A_2(1, this);
            exoListener = listener;
            exoPlayer.m.a(listener);
        } else {
            X.j_2 trackBuilder = new X.j_2(existing.w());
            trackBuilder.u.clear();
            trackBuilder.b(3, source.live || "off".equalsIgnoreCase(subtitleSelection));
            existing.H(new X.k_2(trackBuilder));
        }
        sourceReady = true;
        lowLatency = source.lowLatency;
        mediaReady = true;
        isLive = source.live;
        // SurfaceView exists only on API 24+. Below that, the TextureView's surface field is used
        // when it is set, and the player gets no surface until then.
        if (videoView instanceof SurfaceView) {
            D_2 surfacePlayer = exoPlayer;
            SurfaceView surfaceView = (SurfaceView) videoView;
            surfacePlayer.O();
            SurfaceHolder holder = surfaceView == null ? null : surfaceView.getHolder();
            surfacePlayer.O();
            if (holder == null) {
                surfacePlayer.O();
                surfacePlayer.E();
                surfacePlayer.I(null);
                surfacePlayer.B(0, 0);
            } else {
                surfacePlayer.E();
                surfacePlayer.R = true;
                surfacePlayer.Q = holder;
                holder.addCallback(surfacePlayer.v);
                Surface holderSurface = holder.getSurface();
                if (holderSurface != null && holderSurface.isValid()) {
                    surfacePlayer.I(holderSurface);
                    Rect surfaceFrame = holder.getSurfaceFrame();
                    surfacePlayer.B(surfaceFrame.width(), surfaceFrame.height());
                } else {
                    surfacePlayer.I(null);
                    surfacePlayer.B(0, 0);
                }
            }
        } else if (surface != null) {
            D_2 surfacePlayer = exoPlayer;
            surfacePlayer.O();
            surfacePlayer.E();
            surfacePlayer.I(surface);
            surfacePlayer.B(-1, -1);
        }
        D.f0_2 clippingBuilder = new D.f0_2();
        T emptyList = T.k;
        List streams = Collections.emptyList();
        y_2 liveBuilder = new y_2();
        D.B_2 requestMetadata = D.B_2.a;
        String sourceUrl = source.url;
        Uri sourceUri = sourceUrl == null ? null : Uri.parse(sourceUrl);
        // Low-latency live aims 3000 ms behind the live edge, with playback speed held between 1.0
        // and 1.06.
        if (source.lowLatency) {
            y_2 targetBuilder = new y_2();
            targetBuilder.a = 3000L;
            targetBuilder.d = 1.0F;
            targetBuilder.e = 1.06F;
            z_2 liveTuning = new z_2(targetBuilder);
            liveBuilder = new y_2(0);
            liveBuilder.a = liveTuning.a;
            liveBuilder.b = liveTuning.b;
            liveBuilder.c = liveTuning.c;
            liveBuilder.d = liveTuning.d;
            liveBuilder.e = liveTuning.e;
        }
        D.A_2 requestedStream = sourceUri == null ? null
            : new D.A_2(sourceUri, streams, emptyList, -9_223_372_036_854_775_807L);
        D.x_2 clipping = new D.x_2(clippingBuilder);
        z_2 liveConfiguration = new z_2(liveBuilder);
        D.D_2 mediaItem = new D.D_2("", clipping, requestedStream, liveConfiguration, G_2.C_2, requestMetadata);
        String videoUrl = source.url;
        boolean invert = invertHlsDetection;
        boolean isHls = false;
        if (videoUrl != null) {
            int contentType = S_2.F(Uri.parse(videoUrl));
            // Content type 2 is taken as HLS directly. For type 4, URL hints decide, e.g.
            // ".../play?output=hls" or a "/hls/" path.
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
        // invertHlsDetection flips the guess. stop() resets it to false.
        if (invert) isHls = !isHls;
        U.a_2 mediaSource;
        if (isHls) {
            HlsMediaSource$Factory hlsFactory = new HlsMediaSource$Factory(dataFactory);
            hlsFactory.j = true;
            requestedStream.getClass();
            if (hlsFactory.b == null) {
                O.c_2 defaultExtractors = new O.c_2();
                defaultExtractors.a = new s1.g_2(3);
                defaultExtractors.c = 3;
                hlsFactory.b = defaultExtractors;
            }
            O.c_2 extractorFactory = hlsFactory.b;
            extractorFactory.b = hlsFactory.c;
            extractorFactory.c = hlsFactory.d;
            P.t_2 playlistFactory = hlsFactory.e;
            List streamKeys = requestedStream.c;
            P.t_2 parserFactory = !streamKeys.isEmpty() ? new V_2(playlistFactory, streamKeys, 11) : playlistFactory;
            hlsFactory.h.getClass();
            mediaItem.b.getClass();
            mediaItem.b.getClass();
            N.f_2 drmSessionManager = N.f_2.a;
            hlsFactory.f.getClass();
            s1.g_2 errorPolicy = hlsFactory.i;
            P.d_2 playlistTracker = new P.d_2(hlsFactory.a, errorPolicy, parserFactory);
            mediaSource = new O.m_2(mediaItem, hlsFactory.a, extractorFactory, hlsFactory.g, drmSessionManager, errorPolicy,
                    playlistTracker, hlsFactory.l, hlsFactory.j, hlsFactory.k);
        } else {
            d0.m_2 extractorsFactory = new d0.m_2();
            A0.i_2 extractorsSupplier = new A0.i_2(20, extractorsFactory);
            s1.g_2 loadErrorPolicy = new s1.g_2(19);
            requestedStream.getClass();
            mediaItem.b.getClass();
            mediaItem.b.getClass();
            N.f_2 drmSessionManager = N.f_2.a;
            mediaSource = new H_2(mediaItem, dataFactory, extractorsSupplier, drmSessionManager, loadErrorPolicy);
        }
        D_2 sourcePlayer = exoPlayer;
        sourcePlayer.O();
        List sources = Collections.singletonList(mediaSource);
        sourcePlayer.O();
        // A live source with no saved position starts at the default position with state reset.
        // Everything else starts item 0 at positionMs.
        if (source.live && positionMs <= 0L) {
            sourcePlayer.O();
            sourcePlayer.G(sources, -1, -9_223_372_036_854_775_807L, true);
        } else {
            sourcePlayer.G(sources, 0, positionMs, false);
        }
        D_2 repeatPlayer = exoPlayer;
        int repeatMode = source.loop ? 1 : 0;
        repeatPlayer.O();
        if (repeatPlayer.G_3 != repeatMode) {
            repeatPlayer.G_3 = repeatMode;
            G.J_2 internalHandler = repeatPlayer.l.m;
            I_2 message = G.J_2.c();
            message.a = internalHandler.a.obtainMessage(11, repeatMode, 0);
            message.b();
            K.r_2 event = new K.r_2(repeatMode, 0);
            G.q_2 listeners = repeatPlayer.m;
            listeners.c(8, event);
            repeatPlayer.K();
            listeners.b();
        }
        // Speed, volume and play-when-ready are applied before preparation starts, so a reused
        // player picks up current settings.
        exoPlayer.g(playbackSpeed);
        applyVolume();
        D_2 startPlayer = exoPlayer;
        startPlayer.O();
        startPlayer.L(1, playWhenReady);
        exoPlayer.C();
        updateState();
        updateUi();
    }

    public final void prepareMediaPlayer(long positionMs) {
        // API 23 and above always use ExoPlayer. MediaPlayer is only the fallback for older
        // devices.
        if (Build.VERSION.SDK_INT >= 23) {
            prepareExoPlayer(positionMs);
            return;
        }
        long playerGeneration = generation;
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        mediaPreparing = true;
        bufferPercent = 0;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (surface != null) {
            try { player.setSurface(surface); } catch (RuntimeException ignored) {}
        }
        // Every listener receives this load's generation and instance, so a callback can be
        // matched against the current generation and mediaPlayer.
        player.setOnPreparedListener(new PreparedListener(this, playerGeneration, player, positionMs));
        player.setOnVideoSizeChangedListener(new VideoSizeListener(this, playerGeneration, player));
        player.setOnInfoListener(new InfoListener(this, playerGeneration, player));
        player.setOnBufferingUpdateListener(new BufferingListener(this, playerGeneration, player));
        player.setOnCompletionListener(new CompletionListener(this, playerGeneration, player));
        player.setOnErrorListener(new ErrorListener(this, playerGeneration, player));
        try {
            requestAudioFocus();
            registerNoisyReceiver();
            player.setDataSource(getContext(), Uri.parse(source.url), source.headers);
            player.setLooping(source.loop);
            applyVolume();
            player.prepareAsync();
            updateState();
            updateUi();
        } catch (IOException | RuntimeException error) {
            failWithError("NETWORK");
        }
    }
}

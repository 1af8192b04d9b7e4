package app.ui2;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import app.common.ValueSource;
import app.player.audio.AudioEventDispatcher;
import app.player.audio.AudioOutputSink;
import app.player.audio.AudioRenderer;
import app.player.audio.AudioTrackCallback;
import app.player.audio.OutputState;
import app.player.audio.TrackConfig;
import app.player.audio.TrackHolder;
import app.player.audio.UnderrunNotifier;
import app.player.core.TimeUtil;
import app.player.core.ValueConsumer;
import app.player.output.SinkListener;

/**
 * Each instance serves one role fixed by kind. Kinds 0 to 27 only check that the value is a
 * PlaybackEventListener. Every other kind treats the value as an AudioTrackCallback and reports a
 * buffer underrun.
 */
public final class ProgressReporter implements ValueConsumer, ValueSource {
    public final int kind;

    public ProgressReporter(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object obj) {
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                // The listener has nothing to do for these events; only its type is checked.
                ((PlaybackEventListener) obj).getClass();
                return;
            default:
                AudioTrackCallback callback = (AudioTrackCallback) obj;
                AudioOutputSink sink = callback.sink;
                // Only the callback that is still the sink's active one reports, and only while a
                // listener is attached. Callbacks from a replaced track are ignored.
                if (callback.equals(sink.activeCallback) && sink.listener != null) {
                    OutputState config = sink.config;
                    int frameSize = config.frameSize;
                    long bufferDurationUs;
                    // A frame size of -1 means the buffer has no fixed frame size, so no duration
                    // can be derived from it.
                    if (frameSize != -1) {
                        // The buffer size in bytes divided by bytes per frame gives frames. For
                        // example, 17640 bytes at 4 bytes per frame is 4410 frames, which are then
                        // converted at the track's sample rate.
                        long frames = ((TrackConfig) config.trackConfig).bufferSize / frameSize;
                        TrackHolder track = sink.track;
                        bufferDurationUs = TimeUtil.framesToDurationUs(track.audioTrack.getSampleRate(), frames);
                    } else {
                        // Duration unknown.
                        bufferDurationUs = -9223372036854775807L;
                    }
                    // This uses elapsedRealtime, so wall-clock changes cannot skew the gap since
                    // the last feed.
                    long elapsedSinceLastFeedMs = SystemClock.elapsedRealtime() - sink.lastFeedElapsedRealtimeMs;
                    SinkListener listener = sink.listener;
                    TrackConfig trackConfig = (TrackConfig) sink.config.trackConfig;
                    long bufferDurationMs = TimeUtil.usToMs(bufferDurationUs);
                    AudioEventDispatcher dispatcher = ((AudioRenderer) listener.renderer).eventDispatcher;
                    Handler handler = dispatcher.handler;
                    // Without a handler the underrun event is dropped, not delivered
                    // synchronously.
                    if (handler != null) {
                        handler.post(new UnderrunNotifier(dispatcher, trackConfig.bufferSize, bufferDurationMs, elapsedSinceLastFeedMs));
                    }
                }
                return;
        }
    }

    /** Returns a random URL-safe id made from 12 random bytes. */
    @Override
    public Object get() {
        // Twelve bytes is a multiple of three, so the id is always exactly 16 characters with no
        // padding.
        byte[] bytes = new byte[12];
        PlaybackSessions.RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}

package engine;

import android.os.Looper;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Timeline;

import java.util.List;

/**
 * Stand-in for the internals of media3's ExoPlayerImpl (package-private in media3) that the copied
 * stuck-player pollers read: its looper, listener list, playback info, thread check, the Player
 * getters they call and the internal stop with an error. Nothing in the app creates one.
 */
public abstract class PlayerImpl {

    /** The fields of media3's internal PlaybackInfo that the pollers read. */
    public static final class PlaybackInfo {
        public int suppressionReason;
        public long totalBufferedDurationUs;
        public PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    }

    public Looper looper;
    public List<Object> listeners;
    public PlaybackInfo playbackInfo;

    public abstract void verifyThread();

    public abstract boolean getPlayWhenReady();

    public abstract int getPlaybackState();

    public abstract boolean isPlaying();

    public abstract Timeline getTimeline();

    public abstract int getCurrentPeriodIndex();

    public abstract int getCurrentAdGroupIndex();

    public abstract int getCurrentAdIndexInAdGroup();

    public abstract long getCurrentPosition();

    public abstract long getBufferedPosition();

    public abstract long getDuration();

    public abstract void stop(PlayerError error);
}

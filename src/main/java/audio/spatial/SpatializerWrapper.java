/*
 * Tracks the device's audio spatializer and reports which channel masks it can spatialize. The
 * constructor registers a state listener that runs the given Runnable on the constructing thread's
 * looper. getChannelMasks checks the live state on each call and returns an empty list when
 * spatialization is unsupported, unavailable or off.
 */
package audio.spatial;

import android.content.Context;
import android.media.AudioManager;
import android.media.Spatializer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Objects;

import androidx.core.os.ExecutorCompat;
import androidx.media3.common.audio.AudioManagerCompat;
import androidx.media3.common.util.Assertions;

import com.google.common.collect.ImmutableList;

public final class SpatializerWrapper {
    public final Spatializer spatializer;
    public final boolean immersiveSupported;
    public final Handler handler;
    public final SpatializerStateListener stateListener;

    public SpatializerWrapper(Context context, Runnable r, Boolean audioSpatializer) {
        AudioManager audioManager = context == null ? null : AudioManagerCompat.getAudioManager(context);
        // With no context or no audio manager, or when audioSpatializer is true, every field stays
        // null or false and getChannelMasks always returns an empty list.
        if (audioManager == null || (audioSpatializer != null && audioSpatializer.booleanValue())) {
            this.spatializer = null;
            this.immersiveSupported = false;
            this.handler = null;
            this.stateListener = null;
            return;
        }
        Spatializer spatializer = audioManager.getSpatializer();
        this.spatializer = spatializer;
        // Level 0 means no immersive audio, in which case no channel mask is ever reported.
        this.immersiveSupported = spatializer.getImmersiveAudioLevel() != 0;
        // Needs a Looper on the constructing thread; on a thread without one, requireNonNull
        // throws.
        Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
        this.handler = handler;
        SpatializerStateListener spatializerStateListener = new SpatializerStateListener(r);
        this.stateListener = spatializerStateListener;
        spatializer.addOnSpatializerStateChangedListener(ExecutorCompat.create(handler), spatializerStateListener);
    }

    public final List getChannelMasks() {
        if (this.spatializer != null && this.immersiveSupported && this.spatializer.isAvailable()) {
            Spatializer spatializer = this.spatializer;
            if (spatializer != null && spatializer.isEnabled()) {
                // From API 36 the platform lists the masks; below it a single fixed mask is
                // returned.
                if (Build.VERSION.SDK_INT >= 36) {
                    Spatializer spatializer2 = this.spatializer;
                    Assertions.checkNotNull(spatializer2);
                    return spatializer2.getSpatializedChannelMasks();
                }
                // 5.1 channel mask
                return ImmutableList.of(252);
            }
        }
        return ImmutableList.of();
    }
}

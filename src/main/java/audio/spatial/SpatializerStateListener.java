/*
 * Bridges spatializer state changes to one Runnable: a change in either availability or the
 * enabled setting runs the same callback, and the new values are dropped.
 */
package audio.spatial;

import android.media.Spatializer;

public final class SpatializerStateListener implements Spatializer.OnSpatializerStateChangedListener {
    public final Runnable callback;

    public SpatializerStateListener(Runnable r) {
        this.callback = r;
    }

    @Override // android.media.Spatializer.OnSpatializerStateChangedListener
    public final void onSpatializerAvailableChanged(Spatializer spatializer, boolean available) {
        // The callback has to re-read the spatializer itself, since the flag passed here isn't
        // kept.
        this.callback.run();
    }

    @Override // android.media.Spatializer.OnSpatializerStateChangedListener
    public final void onSpatializerEnabledChanged(Spatializer spatializer, boolean enabled) {
        this.callback.run();
    }
}

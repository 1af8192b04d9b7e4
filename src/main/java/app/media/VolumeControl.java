/*
 * Keeps the volume settings of a media session and builds the platform volume provider once,
 * choosing the provider class by API level and passing itself along with the settings.
 */
package app.media;

import app.volume.LegacyVolumeProvider;
import app.volume.VolumeProviderApi30;
import android.media.VolumeProvider;
import android.os.Build;

public final class VolumeControl {

    public final android.support.v4.media.session.MediaSessionCompat session;
    public final int controlType;
    public final int maxVolume;
    /**
     * The only non-final setting; its value is read when the provider is first built.
     */
    public int currentVolume;
    public final String controlId;
    /**
     * Null until the first getVolumeProvider call, then reused on every later call.
     */
    public VolumeProvider volumeProvider;

    public VolumeControl(android.support.v4.media.session.MediaSessionCompat session, int controlType, int maxVolume, int currentVolume, String controlId) {
        this.session = session;
        this.controlType = controlType;
        this.maxVolume = maxVolume;
        this.currentVolume = currentVolume;
        this.controlId = controlId;
    }

    // Lazily creates the platform volume provider; the control id is only passed on API 30+
    public final VolumeProvider getVolumeProvider() {
        if (this.volumeProvider == null) {
            if (Build.VERSION.SDK_INT >= 30) {
                this.volumeProvider = new VolumeProviderApi30(this, this.controlType, this.maxVolume, this.currentVolume, this.controlId);
            } else {
                this.volumeProvider = new LegacyVolumeProvider(this, this.controlType, this.maxVolume, this.currentVolume);
            }
        }
        return this.volumeProvider;
    }
}

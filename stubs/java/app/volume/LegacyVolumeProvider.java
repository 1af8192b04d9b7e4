package app.volume;

import android.media.VolumeProvider;

import app.media.VolumeControl;

/**
 * Stand-in for the platform VolumeProvider that androidx.media's VolumeProviderCompat builds below
 * API 30 (VolumeControl.getVolumeProvider): a volume set or adjusted on it is kept as the control's
 * current volume.
 */
public final class LegacyVolumeProvider extends VolumeProvider {
    public final VolumeControl control;

    public LegacyVolumeProvider(VolumeControl control, int controlType, int maxVolume, int currentVolume) {
        super(controlType, maxVolume, currentVolume);
        this.control = control;
    }

    /**
     * androidx forwards this to VolumeProviderCompat.onSetVolumeTo; here it is clamped to
     * 0..maxVolume and stored.
     */
    @Override
    public void onSetVolumeTo(int volume) {
        control.currentVolume = Math.max(0, Math.min(volume, control.maxVolume));
        setCurrentVolume(control.currentVolume);
    }

    @Override
    public void onAdjustVolume(int direction) {
        onSetVolumeTo(control.currentVolume + direction);
    }
}

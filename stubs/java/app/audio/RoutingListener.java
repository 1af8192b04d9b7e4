package app.audio;

import android.media.AudioRouting;

import androidx.media3.exoplayer.audio.AudioCapabilitiesReceiver;

import app.subtitle.MultiRoleHolder;

/**
 * Stand-in for the routing-change lambda of media3's DefaultAudioSink.OnRoutingChangedListenerApi24:
 * hands the AudioTrack's new routed device to the AudioCapabilitiesReceiver held by the holder.
 */
public final class RoutingListener implements AudioRouting.OnRoutingChangedListener {
    public final MultiRoleHolder holder;

    public RoutingListener(MultiRoleHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onRoutingChanged(AudioRouting router) {
        if (router.getRoutedDevice() != null) {
            ((AudioCapabilitiesReceiver) holder.second).setRoutedDevice(router.getRoutedDevice());
        }
    }
}

/*
 * Turns drags on the player surface into brightness, volume or seek gestures, after passing every
 * event to a gesture detector. ACTION_DOWN saves the starting point, window brightness, music
 * volume and playback position into fields on the overlay view. ACTION_MOVE picks a gesture mode
 * once the drag passes the touch slop, then applies it relative to those saved values. ACTION_UP
 * commits a seek, while ACTION_CANCEL discards it. Brightness and volume change live during the
 * drag; seeking only previews the target until release.
 */
package app.episodes;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.iptv.StreamInfo;
import app.media2.PlaybackState;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class PlayerTouchListener implements View.OnTouchListener {
    public final PlayerOverlayView player;
    public final GestureDetector gestureDetector;
    public final int edgeSize;
    public final int touchSlop;
    public final MainActivityEventListener controller;

    public PlayerTouchListener(PlayerOverlayView player, GestureDetector gestureDetector, int edgeSize, int touchSlop, MainActivityEventListener controller) {
        this.player = player;
        this.gestureDetector = gestureDetector;
        this.edgeSize = edgeSize;
        this.touchSlop = touchSlop;
        this.controller = controller;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        PlayerOverlayView view = player;
        // In picture-in-picture the touch is not consumed and no gesture runs.
        if (view.inPip) return false;
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            view.touchStartX = event.getX();
            view.touchStartY = event.getY();
            // Modo do gesto: 0 = nenhum, 1 = brilho, 2 = volume, 3 = busca
            view.touchStartValue = 0;
            view.lastShownMs = -1;
            int height = v.getHeight();
            // Ignora o gesto com painéis abertos ou quando começa nas bordas superior/inferior
            view.gestureActive = !(!view.inChannelList && !view.inSettingsPanel && view.errorPanel.getVisibility() != View.VISIBLE && !view.isNextEpisodePanelVisible() && height > 0 && view.touchStartY >= edgeSize && view.touchStartY <= height - edgeSize);
            Activity activity = PlayerOverlayView.findActivity(view);
            if (activity != null && activity.getWindow() != null) {
                float brightness = activity.getWindow().getAttributes().screenBrightness;
                // A negative window value means no override is set, so 0.5 is used as the starting
                // point.
                view.defaultBias = brightness >= 0f ? brightness : 0.5f;
            }
            AudioManager audioManager = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) view.lastTouchAction = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            PlaybackState playback = view.playback;
            view.touchStartTime = playback != null ? playback.positionMs : 0;
            return true;
        }
        // gestureActive, as computed on down, is true when the gesture is blocked. The rest of
        // that gesture is then consumed without effect.
        if (view.gestureActive) return true;
        if (action == MotionEvent.ACTION_MOVE) {
            float deltaX = event.getX() - view.touchStartX;
            // Y grows downward, so deltaY is positive when the finger moves up.
            float deltaY = view.touchStartY - event.getY();
            int width = v.getWidth();
            int height = v.getHeight();
            if (width <= 0 || height <= 0) return true;
            // The mode is chosen once per gesture. Until then it stays 0 and is re-checked on each
            // move.
            if (view.touchStartValue == 0 && (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop)) {
                StreamInfo stream = view.stream;
                boolean liveStream = stream != null && stream.isLive;
                // A mainly horizontal drag seeks only on non-live streams with a known duration.
                // On live streams it picks no mode.
                if (Math.abs(deltaX) > Math.abs(deltaY) && !liveStream && view.playback != null && view.playback.durationMs > 0) {
                    view.touchStartValue = 3;
                } else if (Math.abs(deltaY) >= Math.abs(deltaX)) {
                    // Vertical drags use the left 35% of the width for brightness and the right
                    // 35% for volume. The middle band picks nothing.
                    if (view.touchStartX < width * 0.35f) {
                        view.touchStartValue = 1;
                    } else if (view.touchStartX > width * 0.65f) {
                        view.touchStartValue = 2;
                    }
                }
            }
            if (view.touchStartValue == 1) {
                Activity activity = PlayerOverlayView.findActivity(view);
                if (activity != null && activity.getWindow() != null) {
                    // A drag over 65% of the height spans the full range, clamped to 0.05..1.0.
                    // For example, start 0.5, height 1000 and 130 px up gives 0.5 + 130/650 = 0.7.
                    float brightness = Math.max(0.05f, Math.min(1.0f, view.defaultBias + deltaY / (height * 0.65f)));
                    WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                    params.screenBrightness = brightness;
                    activity.getWindow().setAttributes(params);
                    PlayerOverlayView.showToast(view, "Brilho " + Math.round(brightness * 100) + "%");
                }
            } else if (view.touchStartValue == 2) {
                AudioManager audioManager = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    int max = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    // Volume uses the same scale. For example, max 15, start 5, height 1000 and
                    // 325 px up gives 5 + round(0.5 × 15) = 13, shown as 87%.
                    int volume = Math.max(0, Math.min(max, view.lastTouchAction + Math.round((deltaY / (height * 0.65f)) * max)));
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    PlayerOverlayView.showToast(view, "Volume " + Math.round(volume * 100f / max) + "%");
                }
            } else if (view.touchStartValue == 3 && view.playback != null && view.playback.durationMs > 0) {
                // A full-width drag moves 90 seconds. For example, width 1000 and 500 px right
                // adds 45000 ms, clamped to 0..duration; the target is kept in lastShownMs.
                long targetTime = Math.max(0, Math.min(view.playback.durationMs, view.touchStartTime + Math.round((deltaX / width) * 90_000d)));
                view.lastShownMs = targetTime;
                long deltaSeconds = (targetTime - view.touchStartTime) / 1000;
                PlayerOverlayView.showToast(view, (deltaSeconds >= 0 ? "+" : "") + deltaSeconds + "s  •  " + PlayerOverlayView.formatTime(targetTime));
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Only a seek released with a previewed target is applied. Both fields are reset so
            // the next gesture starts clean.
            if (view.touchStartValue == 3 && action == MotionEvent.ACTION_UP && view.lastShownMs >= 0) {
                controller.seekTo(view.lastShownMs);
            }
            view.touchStartValue = 0;
            view.lastShownMs = -1;
        }
        return true;
    }
}

/*
 * Applies a chosen track from the player menu. Mode 0 handles audio and passes track type 1; any
 * other mode handles subtitles and passes type 2. The track is selected on the player when one
 * exists, recorded through the controller, and the rows are repainted so that only the row whose
 * id matches is highlighted. A RuntimeException from any of these steps skips the rest and shows a
 * short toast.
 */
package app.episodes;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.media2.MediaTrack;
import app.media2.VideoPlayerView;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class TrackSelectListener implements View.OnClickListener {

    public final int mode;
    public final PlayerOverlayMenus host;
    public final VideoPlayerView player;
    public final MediaTrack track;
    public final MainActivityEventListener controller;
    public final ArrayList rows;
    /**
     * Track ids in the same order as rows; ids.get(i) decides whether rows.get(i) is highlighted.
     */
    public final ArrayList ids;

    public TrackSelectListener(
            PlayerOverlayMenus host,
            VideoPlayerView player,
            MediaTrack track,
            MainActivityEventListener controller,
            ArrayList rows,
            ArrayList ids,
            int mode) {
        this.mode = mode;
        this.host = host;
        this.player = player;
        this.track = track;
        this.controller = controller;
        this.rows = rows;
        this.ids = ids;
    }

    @Override
    public final void onClick(View it) {
        int mode = this.mode;
        if (mode == 0) {
            PlayerOverlayMenus menus = this.host;
            ArrayList rowList = this.rows;
            VideoPlayerView videoPlayer = this.player;
            MediaTrack selected = this.track;
            String name = selected.label;
            String trackId = selected.id;
            try {
                // With no player, the track is still passed to the controller, so the choice is
                // recorded without switching playback.
                if (videoPlayer != null) {
                    videoPlayer.selectTrack(trackId, 1);
                }
                // An empty label is replaced by the track's language as the name passed to the
                // controller.
                this.controller.applyTrackSetting(trackId, name.isEmpty() ? selected.language : name, 1);
                int index = 0;
                while (index < rowList.size()) {
                    ((LinearLayout) rowList.get(index)).setBackground(UiUtils.createButtonBackground((MainActivity) menus.host, trackId.equals(this.ids.get(index))));
                    index++;
                }
                return;
            } catch (RuntimeException e) {
                String message = e.getMessage() != null ? e.getMessage() : "Faixa de áudio indisponível.";
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText((MainActivity) menus.host, message, 0).show();
                return;
            }
        }
        // Every non-zero mode is treated as the subtitle menu, using track type 2 and its own
        // default error text.
        PlayerOverlayMenus menus = this.host;
        ArrayList rowList = this.rows;
        VideoPlayerView videoPlayer = this.player;
        MediaTrack selected = this.track;
        String name = selected.label;
        String trackId = selected.id;
        try {
            if (videoPlayer != null) {
                videoPlayer.selectTrack(trackId, 2);
            }
            this.controller.applyTrackSetting(trackId, name.isEmpty() ? selected.language : name, 2);
            int index = 0;
            while (index < rowList.size()) {
                ((LinearLayout) rowList.get(index)).setBackground(UiUtils.createButtonBackground((MainActivity) menus.host, trackId.equals(this.ids.get(index))));
                index++;
            }
        } catch (RuntimeException e) {
            String message = e.getMessage() != null ? e.getMessage() : "Faixa de legenda indisponível.";
            Toast.makeText((MainActivity) menus.host, message, 0).show();
        }
    }
}

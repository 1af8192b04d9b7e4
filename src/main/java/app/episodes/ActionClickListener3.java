/*
 * Handles clicks for dialogs and overlay menus, choosing one of six behaviours from the action
 * code set at construction. The three constructors fill the five generic Object fields, which
 * onClick casts back per case. Cases cover saving a series choice, resetting a filter, playing an
 * episode, turning subtitles off, clearing the image cache in the background, and logging in with
 * typed credentials.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.iptv.CatalogItem;
import app.iptv.ContentRepository;
import app.iptv.EpisodeInfo;
import app.iptv.MediaGroup;
import app.iptv.PlayerSettings;
import app.media2.VideoPlayerView;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class ActionClickListener3 implements View.OnClickListener {
    public final Object context;
    public final Object slot;
    public final Object value;
    public final Object extra;
    public final Object completion;
    // Selects which click behaviour this listener runs.
    public final int action;

    /**
     * The caller picks the action code; cases 0, 3, 4 and the default all cast context to
     * PlayerOverlayMenus.
     */
    public ActionClickListener3(PlayerOverlayMenus context, Object slot, Object value, Object extra, Object completion, int action) {
        this.context = context;
        this.slot = slot;
        this.value = value;
        this.extra = extra;
        this.completion = completion;
        this.action = action;
    }

    /**
     * Arguments are stored under shifted names: slot holds the MediaGroup, value the EpisodeInfo
     * and extra the CatalogItem, matching the casts in case 2.
     */
    public ActionClickListener3(MainActivityEventListener context, CatalogItem slot, MediaGroup value, EpisodeInfo extra, Dialog completion) {
        this.context = context;
        this.extra = slot;
        this.slot = value;
        this.value = extra;
        this.completion = completion;
        this.action = 2;
    }

    /**
     * completion and extra are one-element Runnable arrays, so case 1 runs whatever each holds at
     * click time.
     */
    public ActionClickListener3(boolean[] context, String[] slot, ArrayList value, Runnable[] completion, Runnable[] extra) {
        this.context = context;
        this.slot = slot;
        this.value = value;
        this.completion = completion;
        this.extra = extra;
        this.action = 1;
    }

    @Override
    public final void onClick(View view) {
        Object context = this.context;
        Object slot = this.slot;
        Object value = this.value;
        Object extra = this.extra;
        Object completion = this.completion;
        switch (this.action) {
            case 0:
                // The chosen string is written into slot[0] for the caller and reused as the value
                // to save.
                String choice = ((String[])slot)[0] = (String)value;
                PlayerOverlayMenus host = (PlayerOverlayMenus)context;
                PlayerSettings state = ((ContentRepository)host.source).store.getPlayerSettings();
                CatalogItem item = (CatalogItem)extra;
                // Saves only when the item is not restricted; the completion runs either way.
                if (!ContentRepository.isRestricted(item, state)) {
                    ((ContentRepository)host.source).store.saveSeriesSelection(item.providerId, item.id, choice, "");
                }
                ((Runnable[])completion)[0].run();
                return;
            case 1:
                ((boolean[])context)[0] = true;
                ((String[])slot)[0] = "filter:all";
                // An empty list runs completion[0]; any other list runs extra[0], after the flag
                // and filter are already set.
                if (((ArrayList)value).isEmpty()) {
                    ((Runnable[])completion)[0].run();
                } else {
                    ((Runnable[])extra)[0].run();
                }
                return;
            case 2:
                EpisodeInfo episode = (EpisodeInfo)value;
                MainActivityEventListener presenter = (MainActivityEventListener)context;
                CatalogItem selection = (CatalogItem)extra;
                // Playback starts before the dialog closes, and isShowing stops dismiss being
                // called on a dialog that is already gone.
                presenter.activity.playEpisode(selection, (MediaGroup)slot, episode);
                Dialog dialog = (Dialog)completion;
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                return;
            case 3:
                PlayerOverlayMenus host2 = (PlayerOverlayMenus)context;
                ArrayList rows = (ArrayList)extra;
                try {
                    VideoPlayerView player = (VideoPlayerView)slot;
                    if (player != null) {
                        player.selectTrack("off", 2);
                    }
                    ((MainActivityEventListener)value).applyTrackSetting("off", "off", 2);
                    // rows and the completion list are read by the same index, so the row whose
                    // label is "off" gets the selected style. A completion list shorter than rows
                    // throws IndexOutOfBoundsException, which the catch below turns into a toast.
                    for (int i2 = 0; i2 < rows.size(); i2++) {
                        ((LinearLayout)rows.get(i2)).setBackground(UiUtils.createButtonBackground((MainActivity)host2.host, "off".equals(((ArrayList)completion).get(i2))));
                    }
                } catch (RuntimeException error) {
                    String message = error.getMessage();
                    // A null exception message falls back to this fixed text, so the toast always
                    // has something to show.
                    if (message == null) message = "Não foi possível alterar a legenda.";
                    Toast.makeText((MainActivity)host2.host, message, Toast.LENGTH_SHORT).show();
                }
                return;
            case 4:
                ((TextView)slot).setText("Cache local de imagens: limpando...");
                ((LinearLayout)value).setEnabled(false);
                ((ContentRepository)((PlayerOverlayMenus)context).source).client.executeInBackground(new BrightnessUpdater(this, (File)extra, (Dialog)completion, (LinearLayout)value, (TextView)slot));
                return;
            default:
                String server = ((EditText)slot).getText().toString().trim();
                String password = ((EditText)value).getText().toString().trim();
                // If either field is blank after trimming, a toast is shown and the dialog stays
                // open for correction.
                if (server.isEmpty() || password.isEmpty()) {
                    Toast.makeText((MainActivity)((PlayerOverlayMenus)context).host, "Preencha usuário e senha da lista.", Toast.LENGTH_SHORT).show();
                    return;
                }
                ((Dialog)extra).dismiss();
                MainActivityEventListener eventListener = (MainActivityEventListener)completion;
                MainActivity activity = eventListener.activity;
                // Playback is stopped before logging in with the new account.
                activity.stopPlayback();
                activity.loginWithAccount(server, password);
                return;
        }
    }
}

/*
 * Handles clicks for several unrelated dialogs, picking the action by mode and reading its inputs
 * from six untyped slots that each branch casts to the types it expects. Mode 0 plays an episode
 * and saves the selection, and mode 1 toggles the favourite team's notify30 flag. Mode 2 starts a
 * subtitle download and mode 3 highlights the chosen option. Any other mode handles one key of a
 * four-digit PIN pad. Callers must fill each slot with the matching type, or the casts throw
 * ClassCastException at click time.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.iptv.CatalogItem;
import app.iptv.ContentItem;
import app.iptv.ContentRepository;
import app.iptv.AsyncFetcher;
import app.iptv.EpisodeInfo;
import app.iptv.MediaGroup;
import app.iptv.OverlayStyle;
import app.iptv.SeriesGroup;
import app.iptv.TeamStore;
import app.teams.FavTeam;
import app.player.PlayerHost;
import app.proxy.CallbackRunner;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;
import shop.narutoonline.red.android.MatchAlarmHelper;

public final class MultiActionClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object firstArg;
    public final Object secondArg;
    public final Object fifthArg;
    public final Object thirdArg;
    public final Object fourthArg;

    /**
     * Fixes mode 2 and fills the slots that case 2 reads. The dialog goes to fifthArg and the
     * style to thirdArg, which differs from the parameter order.
     */
    public MultiActionClickListener(ListItemAdapter owner, TextView emptyView, ContentItem item, Dialog loadingDialog,
                                    OverlayStyle style, PlayerHost activity) {
        mode = 2;
        this.owner = owner;
        firstArg = emptyView;
        secondArg = item;
        fifthArg = loadingDialog;
        thirdArg = style;
        fourthArg = activity;
    }

    /**
     * General constructor; each parameter lands in the field of the same name.
     */
    public MultiActionClickListener(Object owner, Object firstArg, Object secondArg, Object thirdArg, Object fourthArg, Object fifthArg, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
        this.fifthArg = fifthArg;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                MainActivityEventListener listener = (MainActivityEventListener) firstArg;
                CatalogItem item = (CatalogItem) secondArg;
                MediaGroup list = (MediaGroup) thirdArg;
                EpisodeInfo episode = (EpisodeInfo) fourthArg;
                // Plays the episode first. The season and episode are remembered only for items
                // that are not restricted.
                listener.activity.playEpisode(item, list, episode);
                EpisodeAdapter settings = (EpisodeAdapter) owner;
                // The selection is saved under the item's providerId and id, using the episode's
                // season and slug.
                if (!ContentRepository.isRestricted(item, ((ContentRepository) settings.host.source).store.getPlayerSettings())) {
                    ((ContentRepository) settings.host.source).store.saveSeriesSelection(
                            item.providerId,
                            item.id,
                            episode.season,
                            episode.slug);
                }
                // The progress dialog is dismissed last, and only if it is still showing.
                Dialog progressDialog = (Dialog) fifthArg;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return;
            }
            case 1: {
                TeamStore store = (TeamStore) firstArg;
                FavTeam favoriteTeam = store.getFavorite();
                if (favoriteTeam != null) {
                    // The new state comes from a read outside the lock; the team is then re-read
                    // and written inside synchronized(store). If the favourite vanished in
                    // between, updatedTeam is null and is still passed to the listener.
                    boolean previousState = favoriteTeam.notify30;
                    boolean nextState = !previousState;
                    FavTeam updatedTeam;
                    synchronized (store) {
                        updatedTeam = store.getFavorite();
                        if (updatedTeam != null) {
                            updatedTeam.notify30 = nextState;
                            store.setFavorite(updatedTeam);
                        }
                    }
                    // Notification permission is requested only when switching notify30 on, that
                    // is, when it was false before.
                    if (!previousState) {
                        MatchAlarmHelper.requestNotificationPermission((MainActivity) ((TeamPanelUpdater) owner).host.host);
                    }
                    // Next it records the action label in the shared string holder. It then passes
                    // the updated team and the first pending subtitle group to the listener, and
                    // finally runs the callback held in the first array element.
                    SeriesGroup[] pendingSubtitles = (SeriesGroup[]) fourthArg;
                    ((String[]) secondArg)[0] = "action:notify";
                    ((MainActivityEventListener) thirdArg).onSubtitleSelected(updatedTeam, pendingSubtitles[0]);
                    ((Runnable[]) fifthArg)[0].run();
                }
                return;
            }
            case 2: {
                ((TextView) firstArg).setText("Baixando legenda...");
                // The status text switches to a downloading message before the fetch is queued.
                // Fetch kind 1 for the item runs through the repository client, and
                // PlayerOverlayMenus kind 1 receives the dialog, status text, style and host along
                // with it.
                ContentRepository repository = (ContentRepository) ((ListItemAdapter) owner).host.source;
                PlayerOverlayMenus callback = new PlayerOverlayMenus(this, (Dialog) fifthArg, (TextView) firstArg, (OverlayStyle) thirdArg, (PlayerHost) fourthArg, 1);
                repository.client.submitTask(new AsyncFetcher(repository, (ContentItem) secondArg, 1), callback);
                return;
            }
            case 3:
                // Copies the chosen value into the shared holder, then repaints every option
                // layout, highlighting only those whose first string in the options table equals
                // it. For example, options {{"a"},{"b"}} with selection "b" highlight only the
                // second.
                String selectedClean = ((String[]) secondArg)[0];
                String[] selectedHolder = (String[]) firstArg;
                selectedHolder[0] = selectedClean;
                for (int i = 0; i < ((ArrayList<?>) thirdArg).size(); ++i) {
                    ((LinearLayout) ((ArrayList<?>) thirdArg).get(i)).setBackground(UiUtils.createButtonBackground((MainActivity) ((PlayerOverlayMenus) owner).host, ((String[][]) fourthArg)[i][0].equals(selectedHolder[0])));
                }
                // The follow-up callback is optional; a null entry is skipped.
                Runnable callback = ((Runnable[]) fifthArg)[0];
                if (callback != null) {
                    callback.run();
                }
                return;
            default: {
                // While the shared lock flag is true, every key press is ignored.
                boolean[] lockedHolder = (boolean[]) owner;
                if (!lockedHolder[0]) {
                    TextView textView = (TextView) firstArg;
                    // Any previous error text is cleared on each accepted key.
                    textView.setText("");
                    String keyLabel = (String) secondArg;
                    // The erase key removes the last digit if there is one, then refreshes the
                    // display.
                    if ("\u232B".equals(keyLabel)) {
                        StringBuilder pin = (StringBuilder) thirdArg;
                        if (pin.length() > 0) {
                            pin.deleteCharAt(pin.length() - 1);
                        }
                        ((CallbackRunner) fourthArg).run();
                    } else if ("OK".equals(keyLabel)) {
                        StringBuilder pin = (StringBuilder) thirdArg;
                        // OK submits only with exactly four digits; otherwise it shows a prompt to
                        // enter all four.
                        if (pin.length() == 4) {
                            ((DeferredAction) fifthArg).run();
                        } else {
                            textView.setText("Digite os 4 dígitos do PIN.");
                        }
                    } else {
                        StringBuilder pin = (StringBuilder) thirdArg;
                        // Digits append up to four characters, refresh, and submit as soon as the
                        // length is four. For example, "123" plus "4" gives "1234" and submits.
                        if (pin.length() < 4) {
                            pin.append(keyLabel);
                        }
                        ((CallbackRunner) fourthArg).run();
                        if (pin.length() == 4) {
                            ((DeferredAction) fifthArg).run();
                        }
                    }
                }
                return;
            }
        }
    }
}

/*
 * Turns one of six kinds of button click into work, chosen by the action code given at
 * construction. The three untyped slots are cast to whatever that action expects. Match buttons
 * dismiss their dialog and open the live guide filtered by the match's channels. Overlay buttons
 * clear a search field, refresh a list, toggle a favorite, save the next-button setting or toggle
 * the parental lock. Any other code dismisses a dialog, stops playback and logs in again from a
 * saved access record. Callers must pass slot objects that fit the action, since every case casts
 * without checks and a mismatch throws ClassCastException on click.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import app.filter.PlayerOverlayMenus;
import app.iptv.CatalogItem;
import app.iptv.ContentRepository;
import app.iptv.MatchInfo;
import app.iptv.PlayerSettings;
import app.iptv.SavedAccess;
import app.proxy.CallbackRunner;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * Holds no mutable state of its own, so one instance can stay attached to a view for many clicks,
 * and each click reads the slot objects' current values.
 */
public final class ActionClickListener implements View.OnClickListener {

    /**
     * Codes 0 to 5 select a case; any other value runs the saved-access login branch.
     */
    public final int action;

    /**
     * First slot: a Dialog, PlayerOverlayMenus, boolean array or MainActivityEventListener,
     * depending on the action.
     */
    public final Object first;

    /**
     * Second slot: a listener, EditText, String array, CatalogItem or PlayerSettings, depending on
     * the action.
     */
    public final Object second;

    /**
     * Third slot: a MatchInfo, LinearLayout, ListRefresher, CheckBox, Runnable or SavedAccess,
     * depending on the action.
     */
    public final Object third;

    public ActionClickListener(Object obj, Object obj2, Object obj3, int action) {
        this.action = action;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                Dialog dialog = (Dialog) this.first;
                dialog.dismiss();
                MainActivityEventListener listener = (MainActivityEventListener) this.second;
                MatchInfo matchInfo = (MatchInfo) this.third;
                // Starts from a copy of the structured channel list; the free-text tvChannels
                // field is split only when that list is empty.
                ArrayList list = new ArrayList<>(matchInfo.channels);
                if (list.isEmpty()) {
                    String channelsText = matchInfo.tvChannels;
                    if (channelsText != null && !channelsText.isEmpty()) {
                        // Splits on commas, slashes, pipes, semicolons, ampersands and the whole
                        // words "e" and "and", dropping the spaces around them; for example
                        // "SporTV, Premiere e ESPN" gives SporTV, Premiere and ESPN.
                        list.addAll(Arrays.asList(matchInfo.tvChannels.split("\\s*(?:,|/|\\||;|&|\\be\\b|\\band\\b)\\s*")));
                    }
                }
                // Trimmed, non-empty channel names without duplicates, in their original order
                ArrayList<String> names = new ArrayList<>();
                for (String channel : (ArrayList<String>) list) {
                    String trimmed = channel == null ? "" : channel.trim();
                    if (!trimmed.isEmpty() && !names.contains(trimmed)) {
                        names.add(trimmed);
                    }
                }
                String text;
                if (!names.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    // Example: names [SporTV, Premiere] build "SporTV | Premiere".
                    for (int index = 0; index < names.size(); index++) {
                        if (index > 0) {
                            builder.append(" | ");
                        }
                        builder.append(names.get(index));
                    }
                    text = builder.toString();
                } else {
                    // Used when neither the list nor the text yields a name, so the guide still
                    // opens with a fixed set of channel names.
                    text = "Premiere | SporTV | ESPN | Caz\u00e9TV";
                }
                // The live guide searches every name at once, since its filter splits on "|".
                listener.activity.openLive(text);
                return;
            }
            case 1: {
                PlayerOverlayMenus playerOverlayMenus = (PlayerOverlayMenus) this.first;
                EditText editText = (EditText) this.second;
                // The text is cleared before the keyboard is hidden; on a television focus then
                // moves to the third slot's layout, while other devices do nothing more.
                editText.setText("");
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) ((MainActivity) playerOverlayMenus.host).getSystemService("input_method");
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    // Hiding the keyboard is best effort
                }
                MainActivity mainActivity = (MainActivity) playerOverlayMenus.host;
                if (UiUtils.isTelevision(mainActivity)) {
                    ((LinearLayout) this.third).requestFocus();
                    return;
                }
                return;
            }
            // The arrays work as shared one-element cells with the code that created them: the
            // flag is reset, the value becomes "action:change", and the list refresh runs again.
            case 2:
                ((boolean[]) this.first)[0] = false;
                ((String[]) this.second)[0] = "action:change";
                ((ListRefresher) this.third).run();
                return;
            case 3: {
                MainActivityEventListener listener = (MainActivityEventListener) this.first;
                CatalogItem catalogItem = (CatalogItem) this.second;
                MainActivity activity = listener.activity;
                activity.contentManager.toggleFavorite(catalogItem);
                // The state is read back after toggling instead of being inverted locally, so the
                // icon and label show what the content manager now holds.
                boolean isFavorite = activity.contentManager.isFavorite(catalogItem);
                UiUtils.setIconAndText((LinearLayout) this.third, isFavorite ? 6 : 5, isFavorite ? "Favoritado" : "Favoritar");
                return;
            }
            case 4:
                ((PlayerSettings) this.second).showNextButton = ((CheckBox) this.third).isChecked();
                ((ContentRepository) ((PlayerOverlayMenus) this.first).source).store.savePlayerSettings((PlayerSettings) this.second);
                return;
            case 5: {
                PlayerOverlayMenus playerOverlayMenus = (PlayerOverlayMenus) this.first;
                boolean unlocked = ((ContentRepository) playerOverlayMenus.source).store.isParentalUnlocked();
                MainActivityEventListener listener = (MainActivityEventListener) this.second;
                Runnable runnable = (Runnable) this.third;
                // When unlocked, this locks again without a PIN, refreshes the player view and runs
                // the runnable at once. When locked, the PIN dialog is shown first.
                if (unlocked) {
                    ((ContentRepository) playerOverlayMenus.source).store.clearParentalUnlock();
                    listener.updatePlayerView(false);
                    runnable.run();
                    return;
                }
                // The listener and runnable go to a CallbackRunner with code 6 as the PIN dialog's
                // callback, so nothing else happens on this click.
                playerOverlayMenus.showPinDialog("Desbloquear controle parental", new CallbackRunner(listener, runnable, 6));
                return;
            }
            default: {
                Dialog dialog = (Dialog) this.first;
                dialog.dismiss();
                MainActivityEventListener listener = (MainActivityEventListener) this.second;
                MainActivity activity = listener.activity;
                activity.stopPlayback();
                SavedAccess childRecord = (SavedAccess) this.third;
                String str = childRecord.mode;
                if (str == null) {
                    // A null mode counts as "panel", which matches none of the checks below and so
                    // ends in loginWithAccount.
                    str = "panel";
                }
                // m3u needs a non-empty url and xc a non-empty username. If that value is missing,
                // the record falls through to the next checks.
                // The arguments follow submitLogin: code, server, playlist URL, username,
                // password, list name.
                if ("m3u".equalsIgnoreCase(str)) {
                    String url = childRecord.m3uUrl;
                    if (url != null && !url.isEmpty()) {
                        MainActivity.submitLogin(activity, "m3u", "", "", childRecord.m3uUrl, "", "", childRecord.displayName);
                        return;
                    }
                }
                if ("xc".equalsIgnoreCase(str)) {
                    String username = childRecord.username;
                    if (username != null && !username.isEmpty()) {
                        MainActivity.submitLogin(activity, "xc", "", childRecord.host, "", childRecord.username, childRecord.password, childRecord.displayName);
                        return;
                    }
                }
                // Reached also by m3u without a url or xc without a username: for example mode
                // "M3U" with an empty m3uUrl skips the xc and code checks and calls
                // loginWithAccount with the record's username and password.
                if (!"code".equalsIgnoreCase(str) || childRecord.code == null || childRecord.code.isEmpty()) {
                    activity.loginWithAccount(childRecord.username, childRecord.password);
                    return;
                } else {
                    MainActivity.submitLogin(activity, "code", childRecord.code, "", "", childRecord.username, childRecord.password, "");
                    return;
                }
            }
        }
    }
}

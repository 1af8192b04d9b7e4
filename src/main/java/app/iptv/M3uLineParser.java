/*
 * Turns a streamed M3U playlist into grouped channel records, and also serves as the completion
 * callback for two dialogs, with the final mode field choosing the role. In mode 0, onMessage is
 * called once per playlist line: #EXTINF and #EXTGRP lines fill shared one-slot arrays, and the
 * next http or https line uses them to create a channel, registering its group in per-type maps
 * and lists the first time that group appears. Modes 1 and 2 use only onSuccess and onError, which
 * return early once their dialog is no longer showing. The eight Object fields hold different
 * values in each mode, as the three constructors set them.
 */
package app.iptv;

import app.episodes.ListRefresher;
import app.episodes.PinChangeListener;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * One class, three call-sites, selected by {@code mode}:
 *
 * 0. {@link MessageListener}: invoked once per M3U line while a playlist is
 *    streamed. Fills the groups and channels maps from the line-by-line feed.
 *
 * 1. {@link LoadCallback}: result of a load started from a dialog.
 *
 * 2. {@link LoadCallback}: result of a PIN change.
 *
 * The Object fields are interpreted per mode.
 */
public final class M3uLineParser implements MessageListener, LoadCallback {
    /**
     * 0 for the playlist feed, 1 for the load dialog and 2 for the PIN dialog; onSuccess and
     * onError send every mode other than 1 down the PIN path.
     */
    public final int mode;
    /**
     * Mode 0: one-slot array holding the current group title; mode 1: filter holder whose slot is
     * compared with "fav"; mode 2: the PinChangeListener whose holder supplies the toast's host.
     */
    public final Object groupTitles;
    /**
     * Mode 0: one-slot array for the current logo URL; mode 1: the slot that receives an error
     * message; mode 2: the PIN dialog.
     */
    public final Object tvgNames;
    /**
     * Mode 0: one-slot array for the current channel name; mode 1: the load dialog; mode 2: the
     * layout that is re-enabled after a result.
     */
    public final Object channelNames;
    /**
     * Mode 0: one-slot counter shared across all lines, raised per URL and used for channel ids
     * and numbers; mode 1: the scanning flag; mode 2: the old-PIN field.
     */
    public final Object counters;
    /**
     * Mode 0: map from type to its key-to-group map, which must already hold entries for "live"
     * and "movie".
     */
    public final Object groupsByKey;
    public final Object groupsByType;
    public final Object channelsByType;
    /**
     * Mode 0: key copied into each channel's providerId; mode 1: the list refresher; mode 2: the
     * runnable run after a PIN change.
     */
    public final Object owner;

    /**
     * The arrays and maps are written across calls, so one instance must see the whole playlist in
     * order; groupsByType and channelsByType need a List under both "live" and "movie".
     */
    public M3uLineParser(String[] tvgNameHolder, String[] tvgLogoHolder, String[] tvgIdHolder,
            int[] liveCounter,
            Map groupsByKey, Map groupsByType,
            String sessionKey, Map channelsByType) {
        this.mode = 0;
        this.groupTitles = tvgNameHolder;
        this.tvgNames = tvgLogoHolder;
        this.channelNames = tvgIdHolder;
        this.counters = liveCounter;
        this.groupsByKey = groupsByKey;
        this.groupsByType = groupsByType;
        this.owner = sessionKey;
        this.channelsByType = channelsByType;
    }

    public M3uLineParser(Dialog dialog, boolean[] scanning, SeriesGroup[] currentRow,
            MainActivityEventListener listener, TeamStore adapter, String[] filterHolder,
            ListRefresher refresher, String[] errorHolder) {
        this.mode = 1;
        this.channelNames = dialog;
        this.counters = scanning;
        this.groupsByKey = currentRow;
        this.groupsByType = listener;
        this.channelsByType = adapter;
        this.groupTitles = filterHolder;
        this.owner = refresher;
        this.tvgNames = errorHolder;
    }

    public M3uLineParser(PinChangeListener pinListener, Dialog pinDialog, LinearLayout pinBox,
            EditText oldPin, EditText pin, TextView pinError,
            MainActivityEventListener listener, Runnable onPinChanged) {
        this.mode = 2;
        this.groupTitles = pinListener;
        this.tvgNames = pinDialog;
        this.channelNames = pinBox;
        this.counters = oldPin;
        this.groupsByKey = pin;
        this.groupsByType = pinError;
        this.channelsByType = listener;
        this.owner = onPinChanged;
    }

    @Override
    public void onMessage(String line) {
        String trimmed = line.trim();
        // The header line carries no channel data; other unrecognised lines fall through every
        // branch below with no effect.
        if (trimmed.isEmpty() || trimmed.startsWith("#EXTM3U")) return;
        String[] currentGroup = (String[]) tvgNames;
        String[] currentTvgId = (String[]) groupTitles;
        String[] currentRawName = (String[]) channelNames;
        if (trimmed.startsWith("#EXTINF:")) {
            Matcher tvgNameM = ContentRepository.GROUP_TITLE_PATTERN.matcher(trimmed);
            // A missing or blank group-title yields "Geral", so the group slot is never empty
            // after an #EXTINF line.
            currentTvgId[0] = tvgNameM.find() ? tvgNameM.group(1).trim() : "Geral";
            if (currentTvgId[0].isEmpty()) currentTvgId[0] = "Geral";

            Matcher logoM = ContentRepository.TVG_LOGO_PATTERN.matcher(trimmed);
            currentGroup[0] = logoM.find() ? logoM.group(1).trim() : "";

            String raw = "";
            // The display name is the text after the last comma, e.g. "#EXTINF:-1
            // tvg-logo="x",News HD" gives "News HD"; only when that is empty does the
            // TVG_NAME_PATTERN match fill it in.
            int comma = trimmed.lastIndexOf(',');
            if (comma >= 0) raw = trimmed.substring(comma + 1).trim();
            currentRawName[0] = raw;

            if (currentRawName[0].isEmpty()) {
                Matcher nameM = ContentRepository.TVG_NAME_PATTERN.matcher(trimmed);
                if (nameM.find()) currentRawName[0] = nameM.group(1).trim();
            }
        } else if (trimmed.startsWith("#EXTGRP:")) {
            // 8 is the length of "#EXTGRP:"; a non-empty value replaces the group set by the
            // preceding #EXTINF, while an #EXTGRP placed before its #EXTINF is overwritten by it.
            String override = trimmed.substring(8).trim();
            if (!override.isEmpty()) currentTvgId[0] = override;
        } else if (trimmed.toLowerCase(java.util.Locale.US).startsWith("http://")
                || trimmed.toLowerCase(java.util.Locale.US).startsWith("https://")) {
            String streamUrl = ApiClient.encodeUrl(trimmed);
            int[] liveCounter = (int[]) counters;
            // The counter is raised before use, so the first channel gets id "m3u_1" and number 1;
            // the count runs across both types.
            liveCounter[0]++;
            String lower = streamUrl.toLowerCase(java.util.Locale.US);
            String type;
            // Paths containing /movie/ or /series/, or matching the video-extension pattern, make
            // a movie entry; everything else is live.
            if (lower.contains("/movie/") || lower.contains("/series/") || ContentRepository.VIDEO_EXTENSION_PATTERN.matcher(lower).find()) {
                type = "movie";
            } else {
                type = "live";
            }
            String groupTitle = ContentRepository.cleanTitle(currentTvgId[0]);
            if (groupTitle.isEmpty()) groupTitle = "Geral";
            // The type is part of the key, so one title produces separate live and movie groups.
            String groupKey = "m3u_" + type + "_" + Integer.toHexString(groupTitle.hashCode());
            Map groups = (Map) ((HashMap) groupsByKey).get(type);
            MediaTrack group = (MediaTrack) groups.get(groupKey);
            // On a group's first channel the group is both keyed in the map and appended to the
            // list, so the list keeps first-seen order without duplicates.
            if (group == null) {
                group = new MediaTrack(groupKey, groupTitle, false, ContentUtils.matchesAdultText(groupTitle, groupTitle), 0);
                groups.put(groupKey, group);
                ((List) ((HashMap) groupsByType).get(type)).add(group);
            }
            // position counts the channels added to this group.
            group.position++;
            CatalogItem channel = new CatalogItem();
            channel.providerId = (String) owner;
            channel.kind = type;
            channel.id = "m3u_" + liveCounter[0];
            channel.number = liveCounter[0];
            channel.name = currentRawName[0].isEmpty() ? ("Canal " + liveCounter[0]) : currentRawName[0];
            channel.categoryId = groupKey;
            channel.categoryName = groupTitle;
            channel.imageUrl = currentGroup[0];
            channel.directSource = streamUrl;
            channel.groupTitle = groupTitle;
            channel.locked = ContentUtils.matchesAdultText(channel.name, groupTitle);
            channel.flagged = channel.locked;
            ((List) ((HashMap) channelsByType).get(type)).add(channel);
            // Name and logo are cleared, so a later URL with no #EXTINF of its own gets "Canal N"
            // and no logo; the group title is kept and carries over.
            currentRawName[0] = "";
            currentGroup[0] = "";
        }
    }

    @Override
    public void onSuccess(Object result) {
        switch (mode) {
            case 1: {
                SeriesGroup record = (SeriesGroup) result;
                Dialog dlg = (Dialog) channelNames;
                // A dismissed dialog drops the result without touching any shared state.
                if (!dlg.isShowing()) return;
                boolean[] scanning = (boolean[]) counters;
                SeriesGroup[] currentRow = (SeriesGroup[]) groupsByKey;
                MainActivityEventListener listener = (MainActivityEventListener) groupsByType;
                TeamStore adapter = (TeamStore) channelsByType;
                scanning[0] = false;
                currentRow[0] = record;
                listener.onSubtitleSelected(adapter.getFavorite(), record);
                // The list is rebuilt only while the "fav" filter is active.
                if ("fav".equals(((String[]) groupTitles)[0])) {
                    ListRefresher refresher = (ListRefresher) owner;
                    refresher.run();
                }
                return;
            }
            // PIN success: the box is re-enabled, both PIN fields are cleared and the message is
            // shown inline in the success color and as a toast, before the player view update and
            // the callback.
            default: {
                Dialog pinDialog = (Dialog) tvgNames;
                if (!pinDialog.isShowing()) return;
                LinearLayout pinBox = (LinearLayout) channelNames;
                EditText oldPin = (EditText) counters;
                EditText pin = (EditText) groupsByKey;
                TextView pinError = (TextView) groupsByType;
                MainActivityEventListener listener = (MainActivityEventListener) channelsByType;
                Runnable onPinChanged = (Runnable) owner;
                pinBox.setEnabled(true);
                oldPin.setText("");
                pin.setText("");
                pinError.setTextColor(0xFF4ADE80);
                pinError.setText("PIN alterado com sucesso!");
                Toast.makeText((MainActivity) ((PinChangeListener) groupTitles).holder.host, "PIN alterado com sucesso!", Toast.LENGTH_SHORT).show();
                listener.updatePlayerView(false);
                onPinChanged.run();
                return;
            }
        }
    }

    @Override
    public void onError(LoadException error) {
        switch (mode) {
            case 1: {
                Dialog dlg = (Dialog) channelNames;
                if (!dlg.isShowing()) return;
                ((boolean[]) counters)[0] = false;
                // The error's message goes into the shared error slot; the dialog itself stays
                // open.
                String message = error.getMessage();
                ((String[]) tvgNames)[0] = message;
                boolean fav = "fav".equals(((String[]) groupTitles)[0]);
                if (fav) {
                    ListRefresher refresher = (ListRefresher) owner;
                    refresher.run();
                }
                return;
            }
            // PIN failure: the box is re-enabled and the error message is shown in the error
            // color, while the typed PINs stay in place.
            default: {
                Dialog pinDialog2 = (Dialog) tvgNames;
                if (!pinDialog2.isShowing()) return;
                LinearLayout pinBox2 = (LinearLayout) channelNames;
                TextView pinError = (TextView) groupsByType;
                pinBox2.setEnabled(true);
                pinError.setTextColor(0xFFFF7C94);
                pinError.setText(error.getMessage());
                return;
            }
        }
    }
}

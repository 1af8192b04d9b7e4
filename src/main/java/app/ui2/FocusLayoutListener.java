package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.widget.TextView;

import androidx.appcompat.R;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.DrawableUtils;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.appcompat.widget.ThemeUtils;
import androidx.core.graphics.ColorUtils;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.recyclerview.widget.RecyclerView;

import app.episodes.ListItemAdapter;
import app.filter.PlayerOverlayMenus;
import app.iptv.ContentRepository;
import app.iptv.LoadCallback;
import app.iptv.LoadException;
import app.iptv.PlaylistLoadTask2;
import app.iptv.TeamStore;
import app.iptv.WatchProgress;
import app.proxy.CallbackRunner;
import app.signin.SignInConfig;
import app.ui.UiUtils;
import app.widget.ThemeColors;

import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.UnmodifiableListIterator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;

import shop.narutoonline.red.android.MainActivity;

/**
 * The six untyped slots change meaning with kind and constructor. Kinds 5 and 6, and every other
 * kind as a PIN check, drive onSuccess and onError. Kind 8 holds drawable id tables for
 * getTintList, kind 9 comes from the set constructor and kind 0 from the PeriodInfo constructor.
 */
public final class FocusLayoutListener implements LoadCallback {
    public final int kind;

    public Object buffer;
    public Object cache;
    public Object filters;
    public Object metadata;
    public Object selected;
    public Object source;

    public FocusLayoutListener(Object source, Object filters, Object buffer, Object cache, Object selected, Object metadata, int kind) {
        this.kind = kind;
        this.source = source;
        this.filters = filters;
        this.buffer = buffer;
        this.cache = cache;
        this.selected = selected;
        this.metadata = metadata;
    }

    public FocusLayoutListener(int kind) {
        this.kind = kind;
        switch (kind) {
            case 3:
                this.selected = "app";
                this.metadata = "browser";
                return;
            case 8:
                // getTintList reads only filters, selected and metadata from these tables.
                // Membership decides which tint a drawable id gets.
                this.source = new int[]{R.drawable.abc_textfield_search_default_mtrl_alpha, R.drawable.abc_textfield_default_mtrl_alpha, R.drawable.abc_ab_share_pack_mtrl_alpha};
                this.filters = new int[]{R.drawable.abc_ic_commit_search_api_mtrl_alpha, R.drawable.abc_seekbar_tick_mark_material, R.drawable.abc_ic_menu_share_mtrl_alpha,
                        R.drawable.abc_ic_menu_copy_mtrl_am_alpha, R.drawable.abc_ic_menu_cut_mtrl_alpha, R.drawable.abc_ic_menu_selectall_mtrl_alpha,
                        R.drawable.abc_ic_menu_paste_mtrl_am_alpha};
                this.buffer = new int[]{R.drawable.abc_textfield_activated_mtrl_alpha, R.drawable.abc_textfield_search_activated_mtrl_alpha, R.drawable.abc_cab_background_top_mtrl_alpha,
                        R.drawable.abc_text_cursor_material, R.drawable.abc_text_select_handle_left_mtrl, R.drawable.abc_text_select_handle_middle_mtrl,
                        R.drawable.abc_text_select_handle_right_mtrl, R.drawable.abc_text_select_handle_left_mtrl, R.drawable.abc_text_select_handle_middle_mtrl,
                        R.drawable.abc_text_select_handle_right_mtrl};
                this.cache = new int[]{R.drawable.abc_popup_background_mtrl_mult, R.drawable.abc_cab_background_internal_bg, R.drawable.abc_menu_hardkey_panel_mtrl_mult};
                this.selected = new int[]{R.drawable.abc_tab_indicator_material, R.drawable.abc_textfield_search_material};
                this.metadata = new int[]{R.drawable.abc_btn_check_material, R.drawable.abc_btn_radio_material, R.drawable.abc_btn_check_material_anim, R.drawable.abc_btn_radio_material_anim};
                return;
            default:
                return;
        }
    }

    /**
     * This is a linear scan, and an empty array yields false.
     */
    public static boolean containsId(int[] ids, int id) {
        for (int candidate : ids) {
            if (candidate == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * ColorStateList takes the first matching spec, so disabled wins over pressed and focused.
     * EMPTY_STATE must stay last as the fallback. Pressed and focused both composite the highlight
     * over the base color.
     */
    public static ColorStateList createColorStateList(Context context, int baseColor) {
        int highlight = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlHighlight);
        int disabled = ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorButtonNormal);
        return new ColorStateList(new int[][]{ThemeColors.DISABLED_STATE, ThemeColors.PRESSED_STATE, ThemeColors.FOCUSED_STATE, ThemeColors.EMPTY_STATE}, new int[]{disabled, ColorUtils.compositeColors(highlight, baseColor), ColorUtils.compositeColors(highlight, baseColor), baseColor});
    }

    /**
     * The first queue entry matching the player's position wins. playingPeriod is considered only
     * when the queue is empty, and null is returned when nothing matches.
     */
    public static MediaSource.MediaPeriodId findMatchingItem(Player playerApi, ImmutableList queue, MediaSource.MediaPeriodId playingPeriod, Timeline.Period period) {
        Player player = playerApi;
        Timeline timeline = player.getCurrentTimeline();
        int periodIndex = player.getCurrentPeriodIndex();
        Object periodUid = timeline.isEmpty() ? null : timeline.getUidOfPeriod(periodIndex);
        // This is computed only during content. It is the next ad group after the content
        // position, in microseconds relative to the period start. An empty timeline gives a null
        // uid and -1.
        int adGroupIndex = (player.isPlayingAd() || timeline.isEmpty()) ? -1 : timeline.getPeriod(periodIndex, period, false).getAdGroupIndexAfterPositionUs(Util.msToUs(player.getContentPosition()) - period.positionInWindowUs);
        for (int index = 0; index < queue.size(); index++) {
            MediaSource.MediaPeriodId candidate = (MediaSource.MediaPeriodId) queue.get(index);
            if (matchesPosition(candidate, periodUid, player.isPlayingAd(), player.getCurrentAdGroupIndex(), player.getCurrentAdIndexInAdGroup(), adGroupIndex)) {
                return candidate;
            }
        }
        if (!queue.isEmpty() || playingPeriod == null || !matchesPosition(playingPeriod, periodUid, player.isPlayingAd(), player.getCurrentAdGroupIndex(), player.getCurrentAdIndexInAdGroup(), adGroupIndex)) {
            return null;
        }
        return playingPeriod;
    }

    /**
     * The period uid must match, so a null uid never matches. During an ad, the group and index
     * must match. During content, the key must have no ad group (-1) and the same next ad group
     * index.
     */
    public static boolean matchesPosition(MediaSource.MediaPeriodId key, Object periodUid, boolean isAd, int adGroupIndex, int adIndexInAdGroup, int nextAdGroupIndex) {
        boolean equals = key.periodUid.equals(periodUid);
        if (!equals) {
            return false;
        }
        int keyAdGroupIndex = key.adGroupIndex;
        if (!isAd || keyAdGroupIndex != adGroupIndex || key.adIndexInAdGroup != adIndexInAdGroup) {
            return (isAd || keyAdGroupIndex != -1 || key.nextAdGroupIndex != nextAdGroupIndex) ? false : true;
        }
        return true;
    }

    /**
     * Mutating first keeps the filter from reaching other drawables that share the same constant
     * state. Filter lookup is serialized on the AppCompatDrawableManager class.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        if (DrawableUtils.canSafelyMutateDrawable(drawable)) {
            drawable = drawable.mutate();
        }
        PorterDuffColorFilter filter;
        synchronized (AppCompatDrawableManager.class) {
            filter = ResourceManagerInternal.getPorterDuffColorFilter(color, mode);
        }
        drawable.setColorFilter(filter);
    }

    /**
     * metadata must already hold a HashMap; otherwise this throws IllegalStateException.
     */
    public void putMetadata(String key, String value) {
        HashMap hashMap = (HashMap) this.metadata;
        if (hashMap != null) {
            hashMap.put(key, value);
            return;
        }
        throw new IllegalStateException("Property \"autoMetadata\" has not been set");
    }

    /**
     * A null key adds nothing. A key whose period is in the given timeline maps to that timeline.
     * Otherwise it keeps the timeline from the previous index, or is dropped if it has none.
     */
    public void addEntry(ImmutableMap.Builder builder, MediaSource.MediaPeriodId key, Timeline timeline) {
        if (key == null) {
            return;
        }
        if (timeline.getIndexOfPeriod(key.periodUid) != -1) {
            builder.put(key, timeline);
            return;
        }
        Timeline knownTimeline = (Timeline) ((ImmutableMap) this.buffer).get(key);
        if (knownTimeline != null) {
            builder.put(key, knownTimeline);
        }
    }

    /**
     * All missing required names are collected so one exception lists them all. filters is
     * optional and may be null. For example, null source and cache give "Missing required
     * properties: transportName eventMillis".
     */
    public EventInternal build() {
        String missing = "";
        if (((String) this.source) == null) {
            missing = " transportName";
        }
        if (((EncodedPayload) this.buffer) == null) {
            missing = missing + " encodedPayload";
        }
        if (((Long) this.cache) == null) {
            missing = missing + " eventMillis";
        }
        if (((Long) this.selected) == null) {
            missing = missing + " uptimeMillis";
        }
        if (((HashMap) this.metadata) == null) {
            missing = missing + " autoMetadata";
        }
        if (missing.isEmpty()) {
            EventInternal.Builder event = EventInternal.builder().setTransportName((String) this.source).setCode((Integer) this.filters)
                    .setEncodedPayload((EncodedPayload) this.buffer).setEventMillis((Long) this.cache).setUptimeMillis((Long) this.selected);
            for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.metadata).entrySet()) event.addMetadata((String) entry.getKey(), (String) entry.getValue());
            return event.build();
        }
        throw new IllegalStateException("Missing required properties:".concat(missing));
    }

    /**
     * The explicit ids are checked before the table lookups. An id found nowhere returns null,
     * meaning no tint.
     */
    public ColorStateList getTintList(Context context, int id) {
        ColorStateList result;
        int[] checkedState;
        int activatedColor;
        int defaultColor;
        if (id == R.drawable.abc_edit_text_material) {
            result = AppCompatResources.getColorStateList(context, R.color.abc_tint_edittext);
        } else if (id == R.drawable.abc_switch_track_mtrl_alpha) {
            result = AppCompatResources.getColorStateList(context, R.color.abc_tint_switch_track);
        } else if (id == R.drawable.abc_switch_thumb_material) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            int thumbAttr = R.attr.colorSwitchThumbNormal;
            ColorStateList thumbColors = ThemeUtils.getThemeAttrColorStateList(context, thumbAttr);
            // A stateful theme list supplies its own disabled and default colors. Otherwise both
            // come from the theme attribute. The order is disabled, then checked, then empty as
            // the fallback.
            if (thumbColors == null || !thumbColors.isStateful()) {
                checkedState = ThemeColors.CHECKED_STATE;
                states[0] = ThemeColors.DISABLED_STATE;
                colors[0] = ThemeUtils.getDisabledThemeAttrColor(context, thumbAttr);
                activatedColor = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
                defaultColor = ThemeUtils.getThemeAttrColor(context, thumbAttr);
            } else {
                int[] disabledState = ThemeColors.DISABLED_STATE;
                states[0] = disabledState;
                colors[0] = thumbColors.getColorForState(disabledState, 0);
                checkedState = ThemeColors.CHECKED_STATE;
                activatedColor = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
                defaultColor = thumbColors.getDefaultColor();
            }
            colors[1] = activatedColor;
            states[1] = checkedState;
            colors[2] = defaultColor;
            states[2] = ThemeColors.EMPTY_STATE;
            result = new ColorStateList(states, colors);
        } else if (id == R.drawable.abc_btn_default_mtrl_shape) {
            result = createColorStateList(context, ThemeUtils.getThemeAttrColor(context, R.attr.colorButtonNormal));
        } else if (id == R.drawable.abc_btn_borderless_material) {
            result = createColorStateList(context, 0);
        } else if (id == R.drawable.abc_btn_colored_material) {
            result = createColorStateList(context, ThemeUtils.getThemeAttrColor(context, R.attr.colorAccent));
        } else if (id == R.drawable.abc_spinner_mtrl_am_alpha || id == R.drawable.abc_spinner_textfield_background_material) {
            result = AppCompatResources.getColorStateList(context, R.color.abc_tint_spinner);
        } else if (containsId((int[]) this.filters, id)) {
            result = ThemeUtils.getThemeAttrColorStateList(context, R.attr.colorControlNormal);
        } else if (containsId((int[]) this.selected, id)) {
            result = AppCompatResources.getColorStateList(context, R.color.abc_tint_default);
        } else if (containsId((int[]) this.metadata, id)) {
            result = AppCompatResources.getColorStateList(context, R.color.abc_tint_btn_checkable);
        } else {
            if (id != R.drawable.abc_seekbar_thumb_material) {
                return null;
            }
            result = AppCompatResources.getColorStateList(context, R.color.abc_tint_seek_thumb);
        }
        return result;
    }

    public void parseCatalog(InputStream inputStream) {
        try {
            ((ContentRepository) this.source).getClass();
            // The pushback capacity of 3 matches the most bytes ever unread.
            PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream, 3);
            byte[] head = new byte[3];
            int read = pushbackInputStream.read(head, 0, 3);
            // Drop a UTF-8 byte order mark; anything else is pushed back.
            if (read == 3) {
                if (((head[0] & 255) != 239 || (head[1] & 255) != 187 || (head[2] & 255) != 191)) {
                    pushbackInputStream.unread(head, 0, 3);
                }
            } else {
                if (read > 0) {
                    pushbackInputStream.unread(head, 0, read);
                }
            }
            JsonReader jsonReader = new JsonReader(new BufferedReader(new InputStreamReader(pushbackInputStream, "UTF-8"), 32768));
            try {
                jsonReader.setLenient(true);
                JsonToken peek = jsonReader.peek();
                JsonToken arrayToken = JsonToken.BEGIN_ARRAY;
                HashMap firstMap = (HashMap) this.cache;
                HashMap secondMap = (HashMap) this.selected;
                ArrayList items = (ArrayList) this.metadata;
                String firstKey = (String) this.filters;
                String secondKey = (String) this.buffer;
                // The top level may be an array or an object. Only object-valued elements or
                // members are added, and the rest are skipped. A top-level null parses as empty,
                // and any other token fails.
                if (peek == arrayToken) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                            ContentRepository.addStream(ContentRepository.readJsonObject(jsonReader, 0), firstKey, secondKey, firstMap, secondMap, items);
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endArray();
                } else if (peek == JsonToken.BEGIN_OBJECT) {
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        jsonReader.nextName();
                        if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                            ContentRepository.addStream(ContentRepository.readJsonObject(jsonReader, 0), firstKey, secondKey, firstMap, secondMap, items);
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                } else if (peek == JsonToken.NULL) {
                    jsonReader.nextNull();
                } else {
                    throw new JSONException("Unexpected catalog token: " + peek);
                }
            } catch (Throwable error) {
                // The reader is closed on failure too. A close failure is attached as suppressed,
                // and the original error is rethrown.
                try {
                    jsonReader.close();
                } catch (Throwable closeError) {
                    if (closeError != error) {
                        error.addSuppressed(closeError);
                    }
                }
                throw error;
            }
            jsonReader.close();
        } catch (Throwable error) {
            // Checked exceptions reach the caller unchanged without being declared.
            throw sneakyThrow(error);
        }
    }

    /**
     * The new index is assigned to buffer only after building, because addEntry reads the previous
     * index from buffer. That keeps timelines for periods missing from the new timeline. With an
     * empty queue, the selected, metadata and cache keys are each indexed once, skipping
     * duplicates. Otherwise every queue entry is indexed, plus cache if it is not in the queue.
     */
    public void rebuildIndex(Timeline timeline) {
        ImmutableMap.Builder builder = ImmutableMap.builder();
        if (((ImmutableList) this.filters).isEmpty()) {
            addEntry(builder, (MediaSource.MediaPeriodId) this.selected, timeline);
            if (!Objects.equals((MediaSource.MediaPeriodId) this.metadata, (MediaSource.MediaPeriodId) this.selected)) {
                addEntry(builder, (MediaSource.MediaPeriodId) this.metadata, timeline);
            }
            if (!Objects.equals((MediaSource.MediaPeriodId) this.cache, (MediaSource.MediaPeriodId) this.selected) && !Objects.equals((MediaSource.MediaPeriodId) this.cache, (MediaSource.MediaPeriodId) this.metadata)) {
                addEntry(builder, (MediaSource.MediaPeriodId) this.cache, timeline);
            }
        } else {
            for (int index = 0; index < ((ImmutableList) this.filters).size(); index++) {
                addEntry(builder, (MediaSource.MediaPeriodId) ((ImmutableList) this.filters).get(index), timeline);
            }
            if (!((ImmutableList) this.filters).contains((MediaSource.MediaPeriodId) this.cache)) {
                addEntry(builder, (MediaSource.MediaPeriodId) this.cache, timeline);
            }
        }
        this.buffer = builder.buildOrThrow();
    }

    @Override
    public void onSuccess(Object obj) {
        switch (this.kind) {
            case 5:
                List list = (List) obj;
                Dialog dialog = (Dialog) this.source;
                // Results that arrive after the dialog closed are ignored, and in kind 5 the flag
                // then stays set.
                if (dialog.isShowing()) {
                    ((boolean[]) this.filters)[0] = false;
                    // A null or empty result keeps the existing list.
                    if (list != null && !list.isEmpty()) {
                        ArrayList items = (ArrayList) this.buffer;
                        items.clear();
                        items.addAll(list);
                    }
                    // The follow-up runs only in "fav" mode and only if it is set.
                    if ("fav".equals(((String[]) this.cache)[0])) {
                        Runnable runnable = ((Runnable[]) this.selected)[0];
                        if (runnable != null) {
                            runnable.run();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 6:
                List entriesResult = (List) obj;
                Dialog guideDialog = (Dialog) this.filters;
                if (guideDialog.isShowing()) {
                    ArrayList entries = (ArrayList) this.buffer;
                    entries.clear();
                    if (entriesResult != null) {
                        entries.addAll(entriesResult);
                    }
                    ((ListItemAdapter) this.cache).notifyDataSetChanged();
                    ((TextView) this.selected).setText(entries.isEmpty() ? "Guia indisponível para este canal no momento." : new StringBuilder(String.valueOf(entries.size())).append(" programas listados").toString());
                    if (!entries.isEmpty()) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Focus the programme airing now, or the first one.
                        int focusIndex = 0;
                        for (int index = 0; index < entries.size(); index++) {
                            WatchProgress entry = (WatchProgress) entries.get(index);
                            if (entry.positionMs <= currentTimeMillis && entry.durationMs > currentTimeMillis) {
                                focusIndex = index;
                                break;
                            }
                        }
                        RecyclerView recyclerView = (RecyclerView) this.metadata;
                        recyclerView.scrollToPosition(focusIndex);
                        // In TV mode, focus is also requested after the list has laid out.
                        if (UiUtils.isTelevision((MainActivity) ((PlayerOverlayMenus) this.source).host)) {
                            recyclerView.post(new PlaylistLoadTask2(focusIndex, 1, guideDialog, recyclerView));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                Boolean accepted = (Boolean) obj;
                ((boolean[]) this.source)[0] = false;
                Dialog pinDialog = (Dialog) this.filters;
                if (pinDialog.isShowing()) {
                    // A null result counts as rejection. On rejection the entered digits are
                    // cleared and the dots redrawn before the message is shown.
                    if (Boolean.TRUE.equals(accepted)) {
                        pinDialog.dismiss();
                        ((Runnable) this.buffer).run();
                        return;
                    }
                    ((StringBuilder) this.cache).setLength(0);
                    ((CallbackRunner) this.selected).run();
                    ((TextView) this.metadata).setText("PIN incorreto. Tente novamente.");
                    return;
                }
                return;
        }
    }

    @Override
    public void onError(LoadException error) {
        switch (this.kind) {
            case 5:
                if (((Dialog) this.source).isShowing()) {
                    ((boolean[]) this.filters)[0] = false;
                    ArrayList items = (ArrayList) this.buffer;
                    // Defaults are added only when nothing was loaded before, so earlier results
                    // survive an error.
                    if (items.isEmpty()) {
                        items.addAll(TeamStore.getTeams());
                    }
                    ((String[]) this.metadata)[0] = "";
                    if ("fav".equals(((String[]) this.cache)[0])) {
                        Runnable runnable = ((Runnable[]) this.selected)[0];
                        if (runnable != null) {
                            runnable.run();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 6:
                if (((Dialog) this.filters).isShowing()) {
                    ((TextView) this.selected).setText(error.getMessage());
                    return;
                }
                return;
            default:
                ((boolean[]) this.source)[0] = false;
                if (((Dialog) this.filters).isShowing()) {
                    ((StringBuilder) this.cache).setLength(0);
                    ((CallbackRunner) this.selected).run();
                    ((TextView) this.metadata).setText(error.getMessage());
                    return;
                }
                return;
        }
    }

    /**
     * A null set becomes an empty set. filters ends up as an unmodifiable copy of source.
     */
    public FocusLayoutListener(Set set, String packageName, String className) {
        this.kind = 9;
        SignInConfig defaults = SignInConfig.DEFAULT;
        this.source = set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
        Map emptyMap = Collections.emptyMap();
        this.buffer = packageName;
        this.cache = className;
        this.selected = defaults;
        HashSet hashSet = new HashSet((Set) this.source);
        Iterator it = emptyMap.values().iterator();
        if (!it.hasNext()) {
            this.filters = Collections.unmodifiableSet(hashSet);
            return;
        }
        it.next().getClass();
        throw new ClassCastException();
    }

    /**
     * Starts with the given period, an empty queue and an empty index.
     */
    public FocusLayoutListener(Timeline.Period period) {
        this.kind = 0;
        this.source = period;
        UnmodifiableListIterator emptyIterator = ImmutableList.of().listIterator();
        this.filters = ImmutableList.of();
        this.buffer = ImmutableMap.of();
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so nothing is checked at run time. The return type lets
        // callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}

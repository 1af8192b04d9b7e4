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

import androidx.recyclerview.widget.RecyclerView;

import app.collect.ArrayBackedList;
import app.collect.FixedList;
import app.collect.FixedMap;
import app.collect.ReadOnlyIterator;
import app.collection.MapBuilder;
import app.content.ResourceColors;
import app.data.CatalogParser;
import app.data.Defaults;
import app.data.GuideEntry;
import app.data.ListFocusTask;
import app.data.RequestError;
import app.data.ResultCallback;
import app.graphics.ColorBlend;
import app.guide.GuideListAdapter;
import app.host.ActivityRef;
import app.media.MediaTimeline;
import app.media.PeriodInfo;
import app.media.PlayerApi;
import app.media.source.MediaPeriodKey;
import app.pin.PinDotsRefresher;
import app.player.core.TimeUtil;
import app.player.engine.PlayerImpl;
import app.res.Attrs;
import app.res.Colors;
import app.res.Drawables;
import app.signin.SignInConfig;
import app.transport.EncodedPayload;
import app.transport.TransportEvent;
import app.tv.DeviceInfo;
import app.widget.ColorFilterCache;
import app.widget.DrawableChecks;
import app.widget.DrawableTintManager;
import app.widget.ThemeColors;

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
public final class FocusLayoutListener implements ResultCallback {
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
                this.source = new int[]{Drawables.abc_textfield_search_default_mtrl_alpha, Drawables.abc_textfield_default_mtrl_alpha, Drawables.abc_ab_share_pack_mtrl_alpha};
                this.filters = new int[]{Drawables.abc_ic_commit_search_api_mtrl_alpha, Drawables.abc_seekbar_tick_mark_material, Drawables.abc_ic_menu_share_mtrl_alpha,
                        Drawables.abc_ic_menu_copy_mtrl_am_alpha, Drawables.abc_ic_menu_cut_mtrl_alpha, Drawables.abc_ic_menu_selectall_mtrl_alpha,
                        Drawables.abc_ic_menu_paste_mtrl_am_alpha};
                this.buffer = new int[]{Drawables.abc_textfield_activated_mtrl_alpha, Drawables.abc_textfield_search_activated_mtrl_alpha, Drawables.abc_cab_background_top_mtrl_alpha,
                        Drawables.abc_text_cursor_material, Drawables.abc_text_select_handle_left_mtrl_dark, Drawables.abc_text_select_handle_middle_mtrl_dark,
                        Drawables.abc_text_select_handle_right_mtrl_dark, Drawables.abc_text_select_handle_left_mtrl_light, Drawables.abc_text_select_handle_middle_mtrl_light,
                        Drawables.abc_text_select_handle_right_mtrl_light};
                this.cache = new int[]{Drawables.abc_popup_background_mtrl_mult, Drawables.abc_cab_background_internal_bg, Drawables.abc_menu_hardkey_panel_mtrl_mult};
                this.selected = new int[]{Drawables.abc_tab_indicator_material, Drawables.abc_textfield_search_material};
                this.metadata = new int[]{Drawables.abc_btn_check_material, Drawables.abc_btn_radio_material, Drawables.abc_btn_check_material_anim, Drawables.abc_btn_radio_material_anim};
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
        int highlight = ThemeColors.themeColor(context, Attrs.colorControlHighlight);
        int disabled = ThemeColors.disabledThemeColor(context, Attrs.colorButtonNormal);
        return new ColorStateList(new int[][]{ThemeColors.DISABLED_STATE, ThemeColors.PRESSED_STATE, ThemeColors.FOCUSED_STATE, ThemeColors.EMPTY_STATE}, new int[]{disabled, ColorBlend.composite(highlight, baseColor), ColorBlend.composite(highlight, baseColor), baseColor});
    }

    /**
     * The first queue entry matching the player's position wins. playingPeriod is considered only
     * when the queue is empty, and null is returned when nothing matches.
     */
    public static MediaPeriodKey findMatchingItem(PlayerApi playerApi, FixedList queue, MediaPeriodKey playingPeriod, PeriodInfo period) {
        PlayerImpl player = (PlayerImpl) playerApi;
        MediaTimeline timeline = player.currentTimeline();
        int periodIndex = player.currentPeriodIndex();
        Object periodUid = timeline.isEmpty() ? null : timeline.uidOfPeriod(periodIndex);
        // This is computed only during content. It is the next ad group after the content
        // position, in microseconds relative to the period start. An empty timeline gives a null
        // uid and -1.
        int adGroupIndex = (player.isPlayingAd() || timeline.isEmpty()) ? -1 : timeline.period(periodIndex, period, false).adGroupIndexAfter(TimeUtil.msToUs(player.contentPosition()) - period.positionInWindowUs);
        for (int index = 0; index < queue.size(); index++) {
            MediaPeriodKey candidate = (MediaPeriodKey) queue.get(index);
            if (matchesPosition(candidate, periodUid, player.isPlayingAd(), player.currentAdGroupIndex(), player.currentAdIndexInAdGroup(), adGroupIndex)) {
                return candidate;
            }
        }
        if (!queue.isEmpty() || playingPeriod == null || !matchesPosition(playingPeriod, periodUid, player.isPlayingAd(), player.currentAdGroupIndex(), player.currentAdIndexInAdGroup(), adGroupIndex)) {
            return null;
        }
        return playingPeriod;
    }

    /**
     * The period uid must match, so a null uid never matches. During an ad, the group and index
     * must match. During content, the key must have no ad group (-1) and the same next ad group
     * index.
     */
    public static boolean matchesPosition(MediaPeriodKey key, Object periodUid, boolean isAd, int adGroupIndex, int adIndexInAdGroup, int nextAdGroupIndex) {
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
     * state. Filter lookup is serialized on the DrawableTintManager class.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        PorterDuff.Mode mode = DrawableTintManager.DEFAULT_MODE;
        if (DrawableChecks.canMutate(drawable)) {
            drawable = drawable.mutate();
        }
        PorterDuffColorFilter filter;
        synchronized (DrawableTintManager.class) {
            filter = ColorFilterCache.filterFor(color, mode);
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
    public void addEntry(MapBuilder builder, MediaPeriodKey key, MediaTimeline timeline) {
        if (key == null) {
            return;
        }
        if (timeline.indexOfPeriod(key.periodUid) != -1) {
            builder.put(key, timeline);
            return;
        }
        MediaTimeline knownTimeline = (MediaTimeline) ((FixedMap) this.buffer).get(key);
        if (knownTimeline != null) {
            builder.put(key, knownTimeline);
        }
    }

    /**
     * All missing required names are collected so one exception lists them all. filters is
     * optional and may be null. For example, null source and cache give "Missing required
     * properties: transportName eventMillis".
     */
    public TransportEvent build() {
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
            return new TransportEvent((String) this.source, (Integer) this.filters, (EncodedPayload) this.buffer, (Long) this.cache, (Long) this.selected, (HashMap) this.metadata);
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
        if (id == Drawables.abc_edit_text_material) {
            result = ResourceColors.colorList(context, Colors.abc_tint_edittext);
        } else if (id == Drawables.abc_switch_track_mtrl_alpha) {
            result = ResourceColors.colorList(context, Colors.abc_tint_switch_track);
        } else if (id == Drawables.abc_switch_thumb_material) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            int thumbAttr = Attrs.colorSwitchThumbNormal;
            ColorStateList thumbColors = ThemeColors.themeColorList(context, thumbAttr);
            // A stateful theme list supplies its own disabled and default colors. Otherwise both
            // come from the theme attribute. The order is disabled, then checked, then empty as
            // the fallback.
            if (thumbColors == null || !thumbColors.isStateful()) {
                checkedState = ThemeColors.CHECKED_STATE;
                states[0] = ThemeColors.DISABLED_STATE;
                colors[0] = ThemeColors.disabledThemeColor(context, thumbAttr);
                activatedColor = ThemeColors.themeColor(context, Attrs.colorControlActivated);
                defaultColor = ThemeColors.themeColor(context, thumbAttr);
            } else {
                int[] disabledState = ThemeColors.DISABLED_STATE;
                states[0] = disabledState;
                colors[0] = thumbColors.getColorForState(disabledState, 0);
                checkedState = ThemeColors.CHECKED_STATE;
                activatedColor = ThemeColors.themeColor(context, Attrs.colorControlActivated);
                defaultColor = thumbColors.getDefaultColor();
            }
            colors[1] = activatedColor;
            states[1] = checkedState;
            colors[2] = defaultColor;
            states[2] = ThemeColors.EMPTY_STATE;
            result = new ColorStateList(states, colors);
        } else if (id == Drawables.abc_btn_default_mtrl_shape) {
            result = createColorStateList(context, ThemeColors.themeColor(context, Attrs.colorButtonNormal));
        } else if (id == Drawables.abc_btn_borderless_material) {
            result = createColorStateList(context, 0);
        } else if (id == Drawables.abc_btn_colored_material) {
            result = createColorStateList(context, ThemeColors.themeColor(context, Attrs.colorAccent));
        } else if (id == Drawables.abc_spinner_mtrl_am_alpha || id == Drawables.abc_spinner_textfield_background_material) {
            result = ResourceColors.colorList(context, Colors.abc_tint_spinner);
        } else if (containsId((int[]) this.filters, id)) {
            result = ThemeColors.themeColorList(context, Attrs.colorControlNormal);
        } else if (containsId((int[]) this.selected, id)) {
            result = ResourceColors.colorList(context, Colors.abc_tint_default);
        } else if (containsId((int[]) this.metadata, id)) {
            result = ResourceColors.colorList(context, Colors.abc_tint_btn_checkable);
        } else {
            if (id != Drawables.abc_seekbar_thumb_material) {
                return null;
            }
            result = ResourceColors.colorList(context, Colors.abc_tint_seek_thumb);
        }
        return result;
    }

    public void parseCatalog(InputStream inputStream) {
        try {
            ((CatalogParser) this.source).getClass();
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
                            CatalogParser.addItem(CatalogParser.readValue(jsonReader, 0), firstKey, secondKey, firstMap, secondMap, items);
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
                            CatalogParser.addItem(CatalogParser.readValue(jsonReader, 0), firstKey, secondKey, firstMap, secondMap, items);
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
    public void rebuildIndex(MediaTimeline timeline) {
        MapBuilder builder = FixedMap.builder();
        if (((FixedList) this.filters).isEmpty()) {
            addEntry(builder, (MediaPeriodKey) this.selected, timeline);
            if (!Objects.equals((MediaPeriodKey) this.metadata, (MediaPeriodKey) this.selected)) {
                addEntry(builder, (MediaPeriodKey) this.metadata, timeline);
            }
            if (!Objects.equals((MediaPeriodKey) this.cache, (MediaPeriodKey) this.selected) && !Objects.equals((MediaPeriodKey) this.cache, (MediaPeriodKey) this.metadata)) {
                addEntry(builder, (MediaPeriodKey) this.cache, timeline);
            }
        } else {
            for (int index = 0; index < ((FixedList) this.filters).size(); index++) {
                addEntry(builder, (MediaPeriodKey) ((FixedList) this.filters).get(index), timeline);
            }
            if (!((FixedList) this.filters).contains((MediaPeriodKey) this.cache)) {
                addEntry(builder, (MediaPeriodKey) this.cache, timeline);
            }
        }
        this.buffer = builder.build(true);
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
                    ((GuideListAdapter) this.cache).refresh();
                    ((TextView) this.selected).setText(entries.isEmpty() ? "Guia indisponível para este canal no momento." : new StringBuilder(String.valueOf(entries.size())).append(" programas listados").toString());
                    if (!entries.isEmpty()) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Focus the programme airing now, or the first one.
                        int focusIndex = 0;
                        for (int index = 0; index < entries.size(); index++) {
                            GuideEntry entry = (GuideEntry) entries.get(index);
                            if (entry.startMillis <= currentTimeMillis && entry.endMillis > currentTimeMillis) {
                                focusIndex = index;
                                break;
                            }
                        }
                        RecyclerView recyclerView = (RecyclerView) this.metadata;
                        recyclerView.W(focusIndex);
                        // In TV mode, focus is also requested after the list has laid out.
                        if (DeviceInfo.isTvMode((MainActivity) ((ActivityRef) this.source).host)) {
                            recyclerView.post(new ListFocusTask(focusIndex, 1, guideDialog, recyclerView));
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
                    ((PinDotsRefresher) this.selected).run();
                    ((TextView) this.metadata).setText("PIN incorreto. Tente novamente.");
                    return;
                }
                return;
        }
    }

    @Override
    public void onError(RequestError error) {
        switch (this.kind) {
            case 5:
                if (((Dialog) this.source).isShowing()) {
                    ((boolean[]) this.filters)[0] = false;
                    ArrayList items = (ArrayList) this.buffer;
                    // Defaults are added only when nothing was loaded before, so earlier results
                    // survive an error.
                    if (items.isEmpty()) {
                        items.addAll(Defaults.getTeams());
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
                    ((PinDotsRefresher) this.selected).run();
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
    public FocusLayoutListener(PeriodInfo period) {
        this.kind = 0;
        this.source = period;
        ReadOnlyIterator emptyIterator = FixedList.EMPTY_ITERATOR;
        this.filters = ArrayBackedList.EMPTY;
        this.buffer = FixedMap.EMPTY;
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so nothing is checked at run time. The return type lets
        // callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}

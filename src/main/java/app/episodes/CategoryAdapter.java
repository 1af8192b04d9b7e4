/*
 * Binds the category list to rows and turns button clicks into changes of the saved player
 * settings. Rows are built once with a fixed child order and rebound on every
 * notifyDataSetChanged, and each bind reads the hidden and protected state from the settings sets.
 * A click goes through RowAction.onClick, which may first go through the host's PIN dialog.
 * RowAction.run then toggles the key, saves the settings, rebinds all rows and runs onChanged.
 * type, playlistName and unlocked are one-element holders read at index 0 on each use, so whoever
 * shares those arrays can change them without a new adapter.
 */
package app.episodes;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.iptv.ContentRepository;
import app.iptv.ContentUtils;
import app.iptv.MediaTrack;
import app.iptv.PlayerSettings;
import app.proxy.CallbackRunner;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * Rows of the "Categorias" settings tab: one per category of the selected type, with a button that
 * hides or shows it and one that protects it with the PIN or removes the protection. items holds
 * the catalog's MediaTrack categories (title is the category id, subtitle its name). A category is
 * keyed as the catalog keys it, playlist name : type : id. Hidden keys live in favoriteIds and
 * protected keys in recentIds of the settings. Removing a protection asks for the PIN unless the
 * parental lock is already open.
 */
public final class CategoryAdapter extends RecyclerView.Adapter {
    public final PlayerOverlayMenus host;
    public final ArrayList items;
    /**
     * Read at index 0 by keyOf on every call, so a row's key follows the current type and
     * playlist.
     */
    public final String[] type;
    public final String[] playlistName;
    /**
     * unlocked[0] is true once the parental lock is open; onClick reads it to skip the PIN, and
     * run sets it after a protection is removed.
     */
    public final boolean[] unlocked;
    public final PlayerSettings settings;
    /**
     * Run after every toggle, after the settings are saved and the rows rebound.
     */
    public final CallbackRunner onChanged;
    public final MainActivityEventListener controller;

    public CategoryAdapter(PlayerOverlayMenus host, ArrayList items, String[] type, String[] playlistName, boolean[] unlocked,
            PlayerSettings settings, CallbackRunner onChanged, MainActivityEventListener controller) {
        this.host = host;
        this.items = items;
        this.type = type;
        this.playlistName = playlistName;
        this.unlocked = unlocked;
        this.settings = settings;
        this.onChanged = onChanged;
        this.controller = controller;
    }

    /**
     * The key is built fresh each time from the current holders, so the same category id gives a
     * different key once the type or playlist changes, and lookups in both sets follow suit.
     */
    public final String keyOf(MediaTrack category) {
        return ContentUtils.buildKey(playlistName[0], type[0], category.title);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MainActivity activity = (MainActivity) host.host;
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // 16 is Gravity.CENTER_VERTICAL, so the name and both buttons line up on one axis.
        row.setGravity(16);
        row.setPadding(0, UiUtils.dpToPx(activity, 4.0F), 0, UiUtils.dpToPx(activity, 4.0F));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the row spans the list's width and is as
        // tall as its content.
        row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        TextView name = UiUtils.createTextView(activity, "", 13.0F, -460036, false);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the name whatever room the buttons leave, and the single
        // line is cut with an ellipsis.
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1.0F));
        // Children: 0 the name, 1 the hide button, 2 the protection button.
        row.addView(UiUtils.createLabeledButton(activity, 0, "Ocultar", false));
        LinearLayout protectButton = UiUtils.createLabeledButton(activity, 12, "Proteger", false);
        LinearLayout.LayoutParams protectParams = new LinearLayout.LayoutParams(-2, -2);
        protectParams.leftMargin = UiUtils.dpToPx(activity, 6.0F);
        row.addView(protectButton, protectParams);
        return new ItemViewHolder(row);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MainActivity activity = (MainActivity) host.host;
        LinearLayout row = (LinearLayout) holder.itemView;
        MediaTrack category = (MediaTrack) items.get(position);
        String key = keyOf(category);
        // Both flags are read on every bind, so after notifyDataSetChanged each row reflects the
        // sets just saved.
        boolean hidden = settings.favoriteIds.contains(key);
        boolean protectedByPin = settings.recentIds.contains(key);
        String name = ContentRepository.cleanTitle(category.subtitle);
        TextView nameView = (TextView) row.getChildAt(0);
        // Falls back to the raw id when cleanTitle leaves an empty name.
        nameView.setText(name.isEmpty() ? category.title : name);
        // Hidden categories are dimmed, as they no longer show in the lists.
        nameView.setTextColor(hidden ? -7035976 : -460036);
        LinearLayout hideButton = (LinearLayout) row.getChildAt(1);
        UiUtils.setIconAndText(hideButton, 0, hidden ? "Mostrar" : "Ocultar");
        hideButton.setBackground(UiUtils.createButtonBackground(activity, hidden));
        // New listeners on each bind, because a recycled row may now show another category.
        hideButton.setOnClickListener(new RowAction(this, category, false));
        LinearLayout protectButton = (LinearLayout) row.getChildAt(2);
        UiUtils.setIconAndText(protectButton, 12, protectedByPin ? "Desproteger" : "Proteger");
        protectButton.setBackground(UiUtils.createButtonBackground(activity, protectedByPin));
        protectButton.setOnClickListener(new RowAction(this, category, true));
    }

    /**
     * One button of one row. protect selects the PIN protection, otherwise the hidden flag. As a
     * Runnable it is also what the PIN dialog runs once the PIN is accepted.
     */
    public static final class RowAction implements View.OnClickListener, Runnable {
        public final CategoryAdapter adapter;
        public final MediaTrack category;
        public final boolean protect;

        public RowAction(CategoryAdapter adapter, MediaTrack category, boolean protect) {
            this.adapter = adapter;
            this.category = category;
            this.protect = protect;
        }

        @Override
        public final void onClick(View view) {
            CategoryAdapter adapter = this.adapter;
            // Only removing a protection asks for the PIN, and only while the lock is closed;
            // adding a protection or any hide toggle runs at once. The dialog receives this object
            // to run once the PIN is accepted.
            if (protect && adapter.settings.recentIds.contains(adapter.keyOf(category)) && !adapter.unlocked[0]) {
                adapter.host.showPinDialog("Digite o PIN para remover a proteção", this);
                return;
            }
            run();
        }

        @Override
        public final void run() {
            CategoryAdapter adapter = this.adapter;
            String key = adapter.keyOf(category);
            java.util.Set keys = protect ? adapter.settings.recentIds : adapter.settings.favoriteIds;
            // Set.remove returns false when the key was absent, so one call both tests and clears.
            // A present key is removed, an absent one is added. Example: a hidden category's key
            // is in favoriteIds; remove succeeds and the category is shown again.
            if (!keys.remove(key)) {
                keys.add(key);
            } else if (protect) {
                // Reaching here with a protection removed means the PIN was accepted or the lock
                // was already open, so later changes in this tab do not ask again.
                adapter.unlocked[0] = true;
            }
            ((ContentRepository) adapter.host.source).store.savePlayerSettings(adapter.settings);
            // Every row is rebound rather than one, so the changed row's label, colour and button
            // styles all refresh.
            adapter.notifyDataSetChanged();
            // Refreshes the player view and reloads the tab's list.
            adapter.onChanged.run();
        }
    }
}

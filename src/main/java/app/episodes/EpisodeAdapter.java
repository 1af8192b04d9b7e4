/*
 * RecyclerView adapter for an episode list, built without XML layouts. onCreateViewHolder builds a
 * horizontal row holding a number badge, a weighted title and subtitle column, and a trailing
 * icon. onBindViewHolder fills the row from the EpisodeInfo at the given position and attaches a
 * click listener that carries that episode, the selection, the group and the dialog. All views are
 * created with the MainActivity held by the host menus.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import app.iptv.CatalogItem;
import app.iptv.ContentRepository;
import app.iptv.EpisodeInfo;
import app.iptv.MediaGroup;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class EpisodeAdapter extends RecyclerView.Adapter {
    public final PlayerOverlayMenus host;
    public final IconDrawable thumbnail;
    public final ArrayList episodes;
    public final MainActivityEventListener presenter;
    public final CatalogItem selection;
    public final MediaGroup callbacks;
    public final Dialog dialog;
    public EpisodeAdapter(PlayerOverlayMenus host, IconDrawable thumbnail, ArrayList episodes, MainActivityEventListener presenter, CatalogItem selection, MediaGroup callbacks, Dialog dialog) {
        this.host = host;
        this.thumbnail = thumbnail;
        this.episodes = episodes;
        this.presenter = presenter;
        this.selection = selection;
        this.callbacks = callbacks;
        this.dialog = dialog;
    }
    @Override
    public final int getItemCount() {
        return episodes.size();
    }
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowHolder row = (RowHolder)holder;
        EpisodeInfo episode = (EpisodeInfo)episodes.get(position);
        row.firstView.setText("E" + episode.episode);
        row.secondView.setText(episode.episodeTitle);
        StringBuilder builder = new StringBuilder();
        // The subtitle joins genre and watch status with " • ". For example, genre "Ação" with a
        // rating of 120 that is not nearly complete gives "Ação • Parou em " followed by
        // formatDuration(120).
        if (!episode.genre.isEmpty()) builder.append(episode.genre);
        if (ContentRepository.isNearlyComplete(episode.rating, episode.duration)) {
            if (builder.length() > 0) builder.append(" • ");
            builder.append("Assistido");
        } else if (episode.rating > 15) {
            if (builder.length() > 0) builder.append(" • ");
            builder.append("Parou em ").append(PlayerOverlayMenus.formatDuration((long) episode.rating));
        }
        if (builder.length() > 0) {
            row.thirdView.setText(builder.toString());
            row.thirdView.setVisibility(View.VISIBLE);
        } else {
            // With an empty genre and no status, the subtitle is removed from layout instead of
            // being left blank.
            row.thirdView.setVisibility(View.GONE);
        }
        // A new listener is created on every bind, so a recycled row always acts on the episode it
        // currently shows.
        row.row.setOnClickListener(new MultiActionClickListener(this, presenter, selection, callbacks, episode, dialog, 0));
    }
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PlayerOverlayMenus host = this.host;
        LinearLayout row = new LinearLayout(((MainActivity)host.host));
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Gravity value 16 is CENTER_VERTICAL, so the badge, text and icon line up vertically.
        row.setGravity(16);
        row.setClickable(true);
        row.setFocusable(true);
        // Rows can take focus from keys or a D-pad, but a touch clicks at once instead of first
        // moving focus.
        row.setFocusableInTouchMode(false);
        row.setBackground(UiUtils.createStateBackground((MainActivity)host.host, -618384304, -434625476, -1721465676, 999f, false));
        int padding = UiUtils.dpToPx((MainActivity)host.host, 10f);
        row.setPadding(padding, padding, padding, padding);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, making rows full width and as tall as their
        // content.
        ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(-1, -2);
        params.bottomMargin = UiUtils.dpToPx((MainActivity)host.host, 6f);
        row.setLayoutParams(params);
        TextView badge = UiUtils.createTextView((MainActivity)host.host, "", 12.5f, -33644, true);
        // A 42 dp minimum width keeps the titles aligned in a column whether the badge reads "E1"
        // or "E100".
        badge.setMinWidth(UiUtils.dpToPx((MainActivity)host.host, 42));
        row.addView(badge);
        LinearLayout body = new LinearLayout((MainActivity)host.host);
        body.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all the space left between the badge
        // and the icon.
        body.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        TextView title = UiUtils.createTextView((MainActivity)host.host, "", 13.5f, -460036, true);
        title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        body.addView(title);
        TextView subtitle = UiUtils.createTextView((MainActivity)host.host, "", 11.5f, -7035976, false);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        body.addView(subtitle);
        row.addView(body);
        ImageView icon = new ImageView((MainActivity)host.host);
        icon.setImageDrawable(thumbnail);
        row.addView(icon);
        // The holder receives badge, title and subtitle in the order that bind reads as firstView,
        // secondView and thirdView.
        return new RowHolder(row, badge, title, subtitle);
    }
}

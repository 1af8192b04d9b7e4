package app.episodes;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.filter.PlayerOverlayMenus;
import app.iptv.CatalogItem;
import app.iptv.ContentItem;
import app.iptv.OverlayStyle;
import app.iptv.WatchProgress;
import app.player.PlayerHost;
import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * Adapter with two row kinds, fixed by the constructor: mode 0 lists ContentItem results, and mode
 * 1 lists WatchProgress rows with a Replay button. The fields extra, target and callback hold
 * different types in each mode and are cast back in f.
 */
public final class ListItemAdapter extends RecyclerView.Adapter {
    public final int mode;
    public final PlayerOverlayMenus host;
    public final ArrayList items;
    public final Object extra;
    public final Dialog dialog;
    public final Object target;
    public final Object callback;

    public ListItemAdapter(PlayerOverlayMenus host, ArrayList items, TextView extra, Dialog dialog, OverlayStyle target, PlayerHost callback) {
        super();
        this.mode = 0;
        this.host = host;
        this.items = items;
        this.extra = extra;
        this.dialog = dialog;
        this.target = target;
        this.callback = callback;
    }

    public ListItemAdapter(PlayerOverlayMenus host, ArrayList items, SimpleDateFormat dateFormat, Dialog dialog, MainActivityEventListener activityListener, CatalogItem catalogItem) {
        super();
        this.mode = 1;
        this.host = host;
        this.items = items;
        this.extra = dateFormat;
        this.dialog = dialog;
        this.target = activityListener;
        this.callback = catalogItem;
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        // Both modes show every entry of items.
        switch (this.mode) {
            case 0:
                return this.items.size();
            default:
                return this.items.size();
        }
    }

    @Override
    public long getItemId(int index) {
        switch (this.mode) {
            case 1:
                // Row index in the high bits, start time in the low bits
                return ((long) index << 32) ^ (((WatchProgress) this.items.get(index)).positionMs & 4294967295L);
            default:
                return super.getItemId(index);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        switch (this.mode) {
            case 0: {
                LinearLayout view = (LinearLayout) holder.itemView;
                // Views from the previous bind are removed before this item's views are added.
                view.removeAllViews();
                ContentItem item = (ContentItem) this.items.get(index);
                // An empty title falls back to the item's kind in upper case, and an empty poster
                // falls back to backdrop. The second line appears only when backdrop is non-empty.
                String title = !item.title.isEmpty() ? item.title : item.kind.toUpperCase(Locale.US);
                String subtitle = !item.poster.isEmpty() ? item.poster : item.backdrop;
                StringBuilder sb = new StringBuilder(String.valueOf(title));
                TextView textView = UiUtils.createTextView((MainActivity) this.host.host, sb.append(" — ").append(subtitle).toString(), 13.5f, -460036, true);
                view.addView(textView);
                if (!item.backdrop.isEmpty()) {
                    TextView textView2 = UiUtils.createTextView((MainActivity) this.host.host, new StringBuilder(String.valueOf(item.backdrop)).append(" • ").append(item.rating).append(" downloads").toString(), 11.5f, -7035976, false);
                    view.addView(textView2);
                }
                PlayerHost player = (PlayerHost) this.callback;
                TextView textView3 = (TextView) this.extra;
                Dialog dialog = this.dialog;
                OverlayStyle style = (OverlayStyle) this.target;
                view.setOnClickListener(new MultiActionClickListener(this, textView3, item, dialog, style, player));
                return;
            }
            default: {
                DetailRowHolder holder2 = (DetailRowHolder) holder;
                View containerView = (LinearLayout) holder2.itemView;
                WatchProgress progress = (WatchProgress) this.items.get(index);
                containerView.setFocusable(true);
                // Only completed entries can be clicked. The row still takes focus, so D-pad
                // navigation passes over every row.
                containerView.setClickable(progress.completed);
                long now = System.currentTimeMillis();
                // The row counts as live while now lies in [positionMs, durationMs). durationMs is
                // compared as an end time here.
                boolean live = progress.positionMs <= now && progress.durationMs > now;
                String startTime = "";
                // A positionMs of 0 or less leaves the time text empty, so a live row can show
                // only the live marker.
                if (progress.positionMs > 0L) {
                    SimpleDateFormat format = (SimpleDateFormat) this.extra;
                    long value = progress.positionMs;
                    startTime = format.format(new Date(value));
                }
                String timeLabel = startTime.concat(live ? "  •  NO AR AGORA" : "");
                TextView timeText = holder2.titleView;
                timeText.setText(timeLabel);
                timeText.setTextColor(live ? -33644 : -7035976);
                holder2.subtitleView.setText(progress.id);
                if (!progress.title.isEmpty()) {
                    TextView textView = holder2.valueView;
                    textView.setText(progress.title);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    TextView textView = holder2.valueView;
                    textView.setText("");
                    textView.setVisibility(View.GONE);
                }
                // Both branches set the Replay visibility and both listeners, so a row bound
                // earlier as completed does not keep its replay action. The row and the button
                // share one listener.
                if (progress.completed) {
                    MainActivityEventListener listener = (MainActivityEventListener) this.target;
                    CatalogItem target = (CatalogItem) this.callback;
                    Dialog attachedDialog = this.dialog;
                    DialogClickListener clickListener = new DialogClickListener(attachedDialog, listener, target, progress, 1);
                    View viewRef = holder2.containerView;
                    viewRef.setVisibility(View.VISIBLE);
                    viewRef.setOnClickListener(clickListener);
                    containerView.setOnClickListener(clickListener);
                } else {
                    View viewRef = holder2.containerView;
                    viewRef.setVisibility(View.GONE);
                    viewRef.setOnClickListener(null);
                    containerView.setOnClickListener(null);
                }
                return;
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int index) {
        switch (this.mode) {
            case 0: {
                // A mode 0 row is a vertical clickable card with 10 dp padding and a 6 dp gap
                // below it.
                LinearLayout context = new LinearLayout((MainActivity) this.host.host);
                context.setOrientation(LinearLayout.VERTICAL);
                context.setClickable(true);
                context.setFocusable(true);
                context.setBackground(UiUtils.createStateBackground((MainActivity) this.host.host, -618384304, -434625476, -1721465676, 999f, false));
                MainActivity activityHost = (MainActivity) this.host.host;
                int containerParams = UiUtils.dpToPx(activityHost, 10f);
                context.setPadding(containerParams, containerParams, containerParams, containerParams);
                ViewGroup.MarginLayoutParams margins = new RecyclerView.LayoutParams(-1, -2);
                margins.bottomMargin = UiUtils.dpToPx(activityHost, 6f);
                context.setLayoutParams(margins);
                return new ItemViewHolder(context);
            }
            default: {
                LinearLayout row = new LinearLayout((MainActivity) this.host.host);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(16);
                row.setFocusable(true);
                // The row takes D-pad focus but not touch focus, so a tap clicks it directly.
                row.setFocusableInTouchMode(false);
                row.setBackground(UiUtils.createStateBackground((MainActivity) this.host.host, -618384304, -434625476, -1721465676, 999f, false));
                MainActivity activityContext = (MainActivity) this.host.host;
                int rowPadding = UiUtils.dpToPx(activityContext, 11f);
                row.setPadding(rowPadding, rowPadding, rowPadding, rowPadding);
                ViewGroup.MarginLayoutParams rowMargins = new RecyclerView.LayoutParams(-1, -2);
                rowMargins.bottomMargin = UiUtils.dpToPx(activityContext, 6f);
                row.setLayoutParams(rowMargins);
                LinearLayout textBlock = new LinearLayout(activityContext);
                textBlock.setOrientation(LinearLayout.VERTICAL);
                // Width 0 with weight 1 lets the text block fill whatever the Replay button
                // leaves.
                textBlock.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                TextView timeLabel = UiUtils.createTextView(activityContext, "", 11.5f, -7035976, true);
                TextView titleLabel = UiUtils.createTextView(activityContext, "", 14f, -460036, true);
                TextView statusLabel = UiUtils.createTextView(activityContext, "", 12f, -3418655, false);
                // The status line is limited to two lines and ends in an ellipsis.
                statusLabel.setMaxLines(2);
                statusLabel.setEllipsize(TextUtils.TruncateAt.END);
                textBlock.addView(timeLabel);
                textBlock.addView(titleLabel);
                textBlock.addView(statusLabel);
                row.addView(textBlock);
                LinearLayout replayButton = UiUtils.createLabeledButton(activityContext, 13, "Replay", true);
                // The Replay button never takes focus, so focus stays on the row. Its click
                // listener is the same one the row gets.
                replayButton.setFocusable(false);
                replayButton.setFocusableInTouchMode(false);
                row.addView(replayButton);
                return new DetailRowHolder(row, timeLabel, titleLabel, statusLabel, replayButton);
            }
        }
    }
}

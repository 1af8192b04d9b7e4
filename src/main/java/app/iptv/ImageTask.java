/*
 * A Runnable multiplexed by taskType over four untyped slots, covering image loading,
 * player-setting changes, cache-size display, menu actions, a signature-failure dialog and opening
 * catalog items. Images load in two steps: type 1 loads a bitmap and posts a type-2 DispatchTask
 * to the loader's main handler, while type 0 puts a loaded bitmap into an ImageView if the view
 * still wants it. Types 4 and 6 compute a value and hand it to runOnMain as a DispatchTask of type
 * 7 or 8, which touches the dialog views. Most branches return early when their loader is
 * cancelled, their dialog is closed or their activity is gone.
 */
package app.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import app.episodes.ActionClickListener3;
import app.episodes.BrightnessUpdater;
import app.episodes.DialogClickListener;
import app.filter.PlayerOverlayMenus;
import app.hover.CallbackPair;
import app.images.ImageCallback;
import app.menu.LineListener;
import app.menu.MenuPopup;
import app.media.DelegatingRunnable;
import shop.narutoonline.red.android.DalPanelSignatureGuard;
import shop.narutoonline.red.android.DialogKeyListener;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;
import shop.narutoonline.red.android.R;
import shop.narutoonline.red.android.RetryClickListener;

public final class ImageTask implements Runnable {
    /**
     * Fixed at construction; it decides which cast run applies to each slot.
     */
    public final int taskType;
    public final Object owner;
    public final Object target;
    public final Object key;
    public final Object extra;

    /**
     * General constructor; the slot order is owner, target, key, extra, which differs from
     * DispatchTask's order.
     */
    public ImageTask(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.taskType = i;
        this.owner = obj;
        this.target = obj2;
        this.key = obj3;
        this.extra = obj4;
    }

    /**
     * Type-1 constructor: the first string is stored in key and the second in target, and
     * loadBitmap receives them in that same order.
     */
    public ImageTask(ImageLoader imageLoader, String string, String string2, ImageCallback imageCallback) {
        this.taskType = 1;
        this.owner = imageLoader;
        this.key = string;
        this.target = string2;
        this.extra = imageCallback;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            // Type 0: owner is an ImageLoadTask. The view's tag is compared with key so a view
            // reused for a different image is not overwritten by a stale bitmap, and null or
            // recycled bitmaps are skipped.
            case 0: {
                if (((ImageLoadTask) this.owner).loader.cancelled) {
                    return;
                }
                Object tag = ((ImageView) this.target).getTag(R.id.pdv_image_url);
                if (!((String) this.key).equals(tag)) return;
                Bitmap bitmap = (Bitmap) this.extra;
                if (bitmap == null) return;
                if (bitmap.isRecycled()) return;
                ((ImageView) this.target).setImageBitmap((Bitmap) this.extra);
                return;
            }
            // Type 1: cancellation is checked before and after the load, so a cancelled loader
            // does no work and posts no result. The 960 and 540 arguments go to loadBitmap, and
            // the DispatchTask gets this task as owner so it can check cancellation once more on
            // delivery.
            case 1: {
                if (((ImageLoader) this.owner).cancelled) return;
                Bitmap bitmap = ImageLoader.loadBitmap((ImageLoader) this.owner, (String) this.key, (String) this.target, 960, 540);
                if (((ImageLoader) this.owner).cancelled) return;
                ((ImageLoader) this.owner).mainHandler.post(new DispatchTask(this, (ImageCallback) this.extra, bitmap, 2));
                return;
            }
            case 2: {
                // Type 2: saves the settings with football mode on before ticking the box and
                // refreshing the player view.
                PlayerSettings entry = (PlayerSettings) this.target;
                entry.autoplay = true;
                ((ContentRepository) ((PlayerOverlayMenus) ((DialogClickListener) this.owner).ref).source).store.savePlayerSettings(entry);
                ((CheckBox) this.key).setChecked(true);
                ((MainActivityEventListener) this.extra).updatePlayerView(false);
                return;
            }
            case 3: {
                // Type 3: saves the settings with parental protection off, refreshes the player
                // view, then runs extra.
                PlayerSettings entry = (PlayerSettings) this.target;
                entry.keepScreenOn = false;
                ((ContentRepository) ((PlayerOverlayMenus) ((DialogClickListener) this.owner).ref).source).store.savePlayerSettings(entry);
                ((MainActivityEventListener) this.key).updatePlayerView(false);
                ((Runnable) this.extra).run();
                return;
            }
            // Type 4: formats the size in 1024-based units. For example 512 gives "512 B", 1536
            // gives "1 KB" because of integer division, and 5000000 gives "4.8 MB"; Locale.US
            // keeps a dot as the decimal mark. The text reaches the label through a type-7
            // DispatchTask.
            case 4: {
                long l = PlayerOverlayMenus.sizeOf((File) this.target);
                String string = l < 1024L ? l + " B" : (l < 0x100000L ? l / 1024L + " KB" : String.format(Locale.US, "%.1f MB", (double) l / 1048576.0));
                ((ContentRepository) ((PlayerOverlayMenus) this.owner).source).client.runOnMain(new DispatchTask((Dialog) this.key, (TextView) this.extra, string, 7));
                return;
            }
            case 5: {
                // Type 5: only while the dialog is showing, re-enables the row, clears the
                // loader's memory cache and resets the label.
                if (!((Dialog) this.target).isShowing()) return;
                ((LinearLayout) this.key).setEnabled(true);
                ((ImageLoader) ((PlayerOverlayMenus) ((ActionClickListener3) ((BrightnessUpdater) this.owner).owner).context).target).memoryCache.evictAll();
                ((TextView) this.extra).setText("Cache local de imagens: 0 KB (limpo)");
                return;
            }
            // Type 6: fetches bytes for the string in key, with the two numeric limits passed to
            // fetchBytes, and decodes them. A null download or undecodable data leaves the bitmap
            // null, and then nothing is posted. Exceptions are swallowed, so on a failed fetch the
            // ImageView stays as it was.
            case 6: {
                PlayerOverlayMenus menus = (PlayerOverlayMenus) this.owner;
                Bitmap bitmap = null;
                try {
                    byte[] bytes = ((ContentRepository) menus.source).client.fetchBytes((String) this.key, 10000, 524288);
                    if (bytes != null) {
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    if (bitmap != null) {
                        ((ContentRepository) menus.source).client.runOnMain(new DispatchTask((Dialog) this.extra, (ImageView) this.target, bitmap, 8));
                    }
                } catch (Exception exception) {
                }
                return;
            }
            case 7: {
                LineListener lineListener = (LineListener) this.owner;
                if (lineListener != null) {
                    CallbackPair callbackPair = (CallbackPair) this.extra;
                    // Keep the popup from closing right away while the previous menu is closed.
                    ((MenuPopup) callbackPair.popup).closingImmediately = true;
                    lineListener.menu.close(false);
                    ((MenuPopup) callbackPair.popup).closingImmediately = false;
                }
                // Only an enabled item that has a submenu is performed, with flags 4, after the
                // previous menu has been closed.
                MenuItemImpl menuItem = (MenuItemImpl) this.target;
                if (!menuItem.isEnabled()) return;
                if (!menuItem.hasSubMenu()) return;
                ((MenuBuilder) this.key).performItemAction(menuItem, null, 4);
                return;
            }
            // Type 8: owner holds the activity weakly, so nothing happens once it is collected,
            // finishing or destroyed. onInvalid runs first with its exceptions ignored, even when
            // a dialog for this activity is already showing; in that case no second dialog is
            // built.
            case 8: {
                Activity activity = (Activity) ((WeakReference) this.owner).get();
                if (activity == null) return;
                if (activity.isFinishing()) return;
                if (activity.isDestroyed()) return;
                Runnable onInvalid = (Runnable) this.target;
                if (onInvalid != null) {
                    try {
                        onInvalid.run();
                    } catch (Exception exception) {
                    }
                }
                AlertDialog existing = (AlertDialog) DalPanelSignatureGuard.DIALOGS.get(activity);
                if (existing != null) {
                    if (existing.isShowing()) return;
                }
                // Converts 20 dp of padding to pixels; at density 2.0 this is 40 px.
                int n = Math.round(20.0f * activity.getResources().getDisplayMetrics().density);
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setBackgroundColor(Color.parseColor("#11070A"));
                linearLayout.setPadding(n, n, n, n);
                TextView textView = new TextView(activity);
                textView.setText("Assinatura do Painel Inv\u00e1lida");
                textView.setTextColor(Color.parseColor("#FF5C6C"));
                textView.setTextSize(19.0f);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                linearLayout.addView(textView);
                TextView textView2 = new TextView(activity);
                textView2.setText("\nMotivo: " + (String) this.key + "\n\nEste aplicativo EXEMPLO TV aceita apenas pain\u00e9is oficiais assinados com Ed25519 (chave 957afa08e025).\n\nSuporte oficial: https://suporte.example \u00b7 atendimento@suporte.example\nO aplicativo ser\u00e1 encerrado automaticamente em 15 segundos se a assinatura continuar inv\u00e1lida.");
                textView2.setTextColor(Color.parseColor("#F3F4F6"));
                textView2.setTextSize(14.0f);
                linearLayout.addView(textView2);
                // Retry gets the activity, the ApiClient in extra and onInvalid; the second
                // Builder argument selects the dialog theme.
                AlertDialog dialog = new AlertDialog.Builder(activity, 4).setView(linearLayout).setCancelable(false).setPositiveButton("Tentar novamente", new RetryClickListener(activity, (ApiClient) this.extra, onInvalid)).setNegativeButton("Fechar", new shop.narutoonline.red.android.dns.DialogClickListener(4, activity)).create();
                // The dialog is made non-cancelable again after creation and given a key listener.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new DialogKeyListener());
                // The dialog is stored per activity so the check above finds it. A type-19
                // DelegatingRunnable is registered in EXIT_TASKS and posted on MAIN to run after
                // 15000 ms, matching the 15 seconds stated in the message.
                DalPanelSignatureGuard.DIALOGS.put(activity, dialog);
                DelegatingRunnable delegatingRunnable = new DelegatingRunnable(19, activity);
                DalPanelSignatureGuard.EXIT_TASKS.put(activity, delegatingRunnable);
                DalPanelSignatureGuard.MAIN.postDelayed(delegatingRunnable, 15000L);
                dialog.show();
                return;
            }
            default: {
                // Default (type 9 and above): opens the item. openItem clears the item's PIN mark
                // itself; key and extra (the playback entry and target of an older openItem) are
                // not read by it.
                CatalogItem item = (CatalogItem) this.target;
                MainActivity activity = (MainActivity) this.owner;
                activity.openItem(item);
                return;
            }
        }
    }

    /**
     * Type-7 constructor: callbackPair holds the popup whose closingImmediately flag is toggled in
     * run.
     */
    public ImageTask(CallbackPair callbackPair, LineListener lineListener, MenuItemImpl menuItem, MenuBuilder menuHost) {
        this.taskType = 7;
        this.extra = callbackPair;
        this.owner = lineListener;
        this.target = menuItem;
        this.key = menuHost;
    }

    /**
     * Type-6 constructor: the string goes to key, the dialog to extra and the view to target.
     */
    public ImageTask(PlayerOverlayMenus playerOverlayMenus, String string, Dialog dialog, ImageView imageView) {
        this.taskType = 6;
        this.owner = playerOverlayMenus;
        this.key = string;
        this.extra = dialog;
        this.target = imageView;
    }
}

/*
 * Implements two unrelated callback sets over three Object fields whose meaning is fixed by the
 * constructor. Built from an ExtractorOutput and a StreamFactory, it forwards seekMap, endTracks
 * and track to that output, wraps type-3 tracks in ApiException outputs cached by id in a
 * SparseArray, and endTracks marks them ready when notify is set. Built from a MainActivity,
 * onSuccess compares the installed and latest versions numerically and shows an update dialog or a
 * toast, and onError toasts a failure. The Looper constructor sets up two handlers and a
 * LoaderWrapper, and setNotify posts NotifyTask messages to the first handler.
 */
package app.update;

import app.iptv.LoadCallback;
import app.iptv.LoadException;
import app.player.core.HandlerFactory;
import app.player.core.MessageHandler;

import tasks.LoaderWrapper;
import tasks.NotifyTask;

import loader.LoaderConfig;

import subtitle.SubtitleFilter;

import format.DecimalFormat;

import text.SubtitleView;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.util.SparseArray;

import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import shop.narutoonline.red.android.AppUpdateInfo;
import shop.narutoonline.red.android.AppUtils;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.StoreLinkClickListener;

public final class UpdateChecker implements ExtractorOutput, LoadCallback {

    // What these fields hold depends on the constructor that was used.
    public final Object holder;

    /**
     * The extractor methods cast this to ExtractorOutput, and onSuccess and onError cast it to
     * MainActivity; the Looper constructor stores the application Context here.
     */
    public final Object host;

    /**
     * Holds the StreamFactory given to each new ApiException, the installed version string shown
     * in messages, or the LoaderWrapper.
     */
    public final Object extra;

    /**
     * The ExtractorOutput and Looper constructors leave this false. track turns it on, and the
     * toasts in onSuccess and onError appear only when it is true.
     */
    public boolean notify;

    public UpdateChecker(SubtitleFilter subtitleDataFilter, DecimalFormat mediaSource, SubtitleView[] configurationVariants, int originalSelectionFlags) {
        this.holder = subtitleDataFilter;
        this.host = mediaSource;
        this.extra = configurationVariants;
        this.notify = true;
    }

    @Override
    public void seekMap(SeekMap trackFormat) {
        ((ExtractorOutput) this.host).seekMap(trackFormat);
    }

    @Override
    public void endTracks() {
        ((ExtractorOutput) this.host).endTracks();
        if (this.notify) {
            int i = 0;
            while (true) {
                SparseArray sparseArray = (SparseArray) this.holder;
                if (i < sparseArray.size()) {
                    ((ApiException) sparseArray.valueAt(i)).ready = true;
                    i++;
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public TrackOutput track(int id, int type) {
        // Any type other than 3 or 5 turns notify on; for example, type 1 sets it, while types 3
        // and 5 leave it as it was.
        if ((type == 3 || type == 5) ? false : true) {
            this.notify = true;
        }
        ExtractorOutput output = (ExtractorOutput) this.host;
        // Only type 3 is wrapped; every other type comes straight from the wrapped output.
        if (type != 3) {
            return output.track(id, type);
        }
        SparseArray sparseArray = (SparseArray) this.holder;
        // A repeat call for the same id returns the cached wrapper, so the wrapped output is asked
        // for a type-3 track once per id.
        ApiException eventMessageTrackOutput = (ApiException) sparseArray.get(id);
        if (eventMessageTrackOutput != null) {
            return eventMessageTrackOutput;
        }
        ApiException eventMessageTrackOutput2 = new ApiException(output.track(id, type), (StreamFactory) this.extra);
        sparseArray.put(id, eventMessageTrackOutput2);
        return eventMessageTrackOutput2;
    }

    @Override
    public void onSuccess(Object result) {
        // A null result is allowed and leads to the up-to-date toast at the end.
        AppUpdateInfo infoObj = (AppUpdateInfo) result;
        // This is set before the activity check, so it becomes true even when nothing is shown.
        AppUtils.updateInProgress = true;
        MainActivity activity = (MainActivity) this.host;
        if (AppUtils.isActivityGone(activity)) {
            return;
        }
        boolean isPriorVersion = false;
        if (infoObj != null && infoObj.available) {
            String latestVersion = infoObj.latestVersion;
            // An empty latest version skips the comparison and falls through to the up-to-date
            // toast.
            if (!latestVersion.isEmpty()) {
                String installed = (String) this.extra;
                if (installed == null) {
                    installed = "";
                }
                String latest = latestVersion == null ? "" : latestVersion;
                // Splitting on runs of non-digits leaves only the numeric parts; for example,
                // installed "1.2.3" and latest "1.10" give [1,2,3] and [1,10].
                String[] installedParts = installed.trim().split("[^0-9]+");
                String[] latestParts = latest.trim().split("[^0-9]+");
                int max = Math.max(installedParts.length, latestParts.length);
                // Compare the numeric parts of both versions in order; the first difference decides.
                for (int index = 0; index < max; index++) {
                    // A part missing from the shorter version counts as 0, and so does a part too
                    // large for parseInt, so "1.2" against "1.2.0" is equal and no update is
                    // reported.
                    int installedNum = 0;
                    String installedPart = index < installedParts.length ? installedParts[index] : "";
                    if (installedPart != null && !installedPart.isEmpty()) {
                        try {
                            installedNum = Integer.parseInt(installedPart);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    String latestPart = index < latestParts.length ? latestParts[index] : "";
                    int latestNum = 0;
                    if (latestPart != null && !latestPart.isEmpty()) {
                        try {
                            latestNum = Integer.parseInt(latestPart);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    if (installedNum != latestNum) {
                        // In the example, index 1 compares 2 with 10, so the installed version is
                        // older and the loop stops.
                        isPriorVersion = installedNum < latestNum;
                        break;
                    }
                }
                AppUpdateInfo info = infoObj;
                if (isPriorVersion) {
                    // Without a store link for this device no dialog appears. The toast names Fire
                    // OS or Android from the holder Context and shows only when notify is true.
                    if (!AppUtils.isStoreLink((Context) this.holder, info.store, info.fireOs)) {
                        if (this.notify) {
                            StringBuilder sb = new StringBuilder("Nenhuma atualiza\u00e7\u00e3o configurada para ");
                            sb.append(AppUtils.isFireOsDevice((Context) this.holder) ? "Fire OS (Amazon Appstore)" : "Android (Google Play)");
                            sb.append(".");
                            AppUtils.showToast(activity, sb.toString());
                            return;
                        }
                        return;
                    }
                    String installedVersion = (String) this.extra;
                    if (AppUtils.isActivityGone(activity)) {
                        return;
                    }
                    // Close a previously shown update dialog before showing a new one.
                    Reference previousRef = AppUtils.activityRef;
                    if (previousRef != null) {
                        AlertDialog previous = (AlertDialog) previousRef.get();
                        // The static reference is cleared before dismissing, and a failing dismiss
                        // is ignored, so the new dialog is still shown.
                        AppUtils.activityRef = null;
                        if (previous != null && previous.isShowing()) {
                            try {
                                previous.dismiss();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    // The store name and button labels follow info.fireOs, whereas the toast above
                    // used the device check on the holder Context.
                    String storeName = info.fireOs ? "Amazon Appstore" : "Google Play Store";
                    StringBuilder message = new StringBuilder("Nova vers\u00e3o dispon\u00edvel: ");
                    message.append(info.latestVersion);
                    message.append("\nVers\u00e3o instalada: ");
                    message.append(installedVersion);
                    message.append("\nSistema detectado: ");
                    boolean fireOs = info.fireOs;
                    message.append(fireOs ? "Fire OS" : "Android");
                    String notes = info.notes;
                    // Notes are added after a blank line only when they are not empty.
                    if (!notes.isEmpty()) {
                        message.append("\n\n");
                        message.append(notes);
                    }
                    // The negative button has no listener, so pressing it only closes the dialog.
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle("Atualiza\u00e7\u00e3o dispon\u00edvel")
                            .setMessage(message.toString())
                            .setPositiveButton("Abrir ".concat(storeName), new StoreLinkClickListener(activity, info))
                            .setNegativeButton(fireOs ? "Agora n\u00e3o" : "Mais tarde", null).create();
                    // The dialog is kept weakly so the next call can find and dismiss it without
                    // the static field holding it in memory.
                    AppUtils.activityRef = new WeakReference<>(dialog);
                    dialog.show();
                    return;
                }
            }
            // This point is reached when an update is available but not newer, or when the latest
            // version is empty.
            if (this.notify) {
                AppUtils.showToast(activity, "Seu app j\u00e1 est\u00e1 na vers\u00e3o mais recente (" + ((String) this.extra) + ").");
                return;
            }
            return;
        }
        // This point is reached when info is null or has available set to false.
        if (this.notify) {
            AppUtils.showToast(activity, "Seu app j\u00e1 est\u00e1 na vers\u00e3o mais recente (" + ((String) this.extra) + ").");
        }
    }

    @Override
    public void onError(LoadException error) {
        // Failures stay silent unless notify is true, and nothing is shown once the activity is
        // gone.
        if (this.notify) {
            MainActivity mainActivity = (MainActivity) this.host;
            if (AppUtils.isActivityGone(mainActivity)) {
                return;
            }
            AppUtils.showToast(mainActivity, "N\u00e3o foi poss\u00edvel verificar atualiza\u00e7\u00f5es agora.");
        }
    }

    /**
     * holder starts as an empty SparseArray, which track fills with ApiException wrappers keyed by
     * id.
     */
    public UpdateChecker(ExtractorOutput output, StreamFactory factory) {
        this.host = output;
        this.extra = factory;
        this.holder = new SparseArray<>();
    }

    /**
     * host keeps the application Context, not the one passed in. holder gets a handler on looper,
     * and the LoaderWrapper gets this object plus a second handler on loadLooper.
     */
    public UpdateChecker(Context context, Looper looper, Looper loadLooper, LoaderConfig config, HandlerFactory handlerFactory) {
        this.host = context.getApplicationContext();
        this.holder = handlerFactory.createHandler(looper, null);
        this.extra = new LoaderWrapper(this, handlerFactory.createHandler(loadLooper, null), config);
    }

    public void setNotify(boolean notify) {
        // An unchanged value posts nothing. Otherwise NotifyTask with 0 (on) or 1 (off) is posted
        // to the holder's handler, and the field is set after posting.
        if (notify == this.notify) {
            return;
        }
        Object obj = this.holder;
        if (notify) {
            ((MessageHandler) obj).handler.post(new NotifyTask(this, 0));
            this.notify = true;
        } else {
            ((MessageHandler) obj).handler.post(new NotifyTask(this, 1));
            this.notify = false;
        }
    }

    /**
     * Used for update checks: extra is the installed version shown in messages, and holder is the
     * Context used for the store-link and Fire OS checks.
     */
    public UpdateChecker(MainActivity activity, boolean notify, String installedVersion, Context context) {
        this.host = activity;
        this.notify = notify;
        this.extra = installedVersion;
        this.holder = context;
    }
}

/*
 * A single Runnable that does many unrelated small jobs, picked by taskType, reading three untyped
 * slots whose meaning depends on that type. Type 1 runs a Callable, then hands its result or error
 * back through ApiClient.runOnMain as a type-0 DispatchTask or an ErrorDispatchTask. Each of those
 * rechecks the client's shutdown flag before calling the LoadCallback. Types 9 and 10 route a
 * string message to the callback registered for a namespace, reading the shared callback map under
 * its monitor. Most other types update dialogs, views, catalog search state or playback after
 * checking that their dialog or owner is still usable.
 */
package app.iptv;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.util.Consumer;

import com.google.android.gms.cast.CastDevice;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Callable;

import app.proxy.CallbackRunner;
import app.castclient.CastClientListener;
import app.castclient.CastConnection;
import app.castclient.NamespaceCallback;
import app.castmessages.NamespaceHandler;
import app.castrouting.MessageRouter;
import app.castrouting.RouterOwner;
import app.episodes.SearchLayout;
import app.images.ImageCallback;
import app.ui.UiUtils;
import shop.narutoonline.red.android.DalPanelSignatureGuard;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class DispatchTask implements Runnable {
    /**
     * Selects the branch of run and is fixed by the constructor; any value other than 0 to 13
     * reaches the default branch, which starts a live channel.
     */
    public final int taskType;
    /**
     * owner, key and payload are cast in run to whatever the chosen type expects, so a task built
     * with slots that don't fit its type fails with ClassCastException when it runs.
     */
    public Object owner;
    public Object key;
    public Object payload;

    /**
     * Creates a type-11 task with all slots null; owner (a Callable), key (a Consumer) and payload
     * (a Handler) must be set before run, because posting to a null Handler throws.
     */
    public DispatchTask() {
        this.taskType = 11;
    }

    /**
     * Type-1 constructor; the Callable goes into payload and the callback into key, the reverse of
     * the parameter order.
     */
    public DispatchTask(ApiClient apiClient, Callable callable, LoadCallback loadCallback) {
        this.taskType = 1;
        this.owner = apiClient;
        this.payload = callable;
        this.key = loadCallback;
    }

    /**
     * Type-10 body: looks up the callback for the namespace in key and passes it the message in
     * payload.
     */
    private void dispatchToNamespace() {
        NamespaceCallback callback;
        MessageRouter router = (MessageRouter) this.owner;
        // The map is read under its own monitor, as case 9 also does, and the handler is called
        // after the lock is released, so the map is not held while it runs.
        synchronized (router.messageCallbacks) {
            callback = (NamespaceCallback) router.messageCallbacks.get((String) this.key);
        }
        if (callback != null) {
            String message = (String) this.payload;
            ((NamespaceHandler) callback).handleMessage(message);
            return;
        }
        // With no callback registered for the namespace, the message is dropped and only logged.
        MessageRouter.LOG.d("Discarded message for unknown namespace '%s'", new Object[]{(String) this.key});
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            // Main-thread half of type 1: owner is the type-1 task, whose owner is the ApiClient,
            // and shutdown is checked again because it may have been set after this task was
            // posted. A null callback is skipped.
            case 0:
                if (!((ApiClient) ((DispatchTask) this.owner).owner).shutdown) {
                    LoadCallback callback = (LoadCallback) this.key;
                    if (callback != null) {
                        callback.onSuccess(this.payload);
                    }
                }
                return;
            case 1:
                // Shutdown is checked before the call, after it and in each catch, so nothing is
                // posted once it is set and a late result is simply discarded.
                if (!((ApiClient) this.owner).shutdown) {
                    try {
                        Object callableResult = ((Callable) this.payload).call();
                        if (!((ApiClient) this.owner).shutdown) {
                            ((ApiClient) this.owner).runOnMain(new DispatchTask(this, (LoadCallback) this.key, callableResult, 0));
                            return;
                        }
                        return;
                    } catch (LoadException apiException) {
                        if (!((ApiClient) this.owner).shutdown) {
                            ((ApiClient) this.owner).runOnMain(new ErrorDispatchTask(this, (LoadCallback) this.key, apiException, 0));
                            return;
                        }
                        return;
                    } catch (Exception exception) {
                        if (!((ApiClient) this.owner).shutdown) {
                            ((ApiClient) this.owner).runOnMain(new ErrorDispatchTask(this, (LoadCallback) this.key, new LoadException("NETWORK", "Erro inesperado ao processar os dados. Tente novamente.", 0), 1));
                            return;
                        }
                        return;
                    }
                }
                return;
            // Delivers the bitmap of an ImageTask type 1 (the owner) unless its loader was
            // cancelled in the meantime; the bitmap can be null because that task posts whatever
            // loadBitmap returned.
            case 2:
                if (!((ImageLoader) ((ImageTask) this.owner).owner).cancelled) {
                    ((ImageCallback) this.key).onBitmap((Bitmap) this.payload);
                    return;
                }
                return;
            // Types 3 and 4 do the same thing: apply the metadata string in payload to the item in
            // key.
            case 3:
                ContentRepository.applyMetadata(((ContentTask) this.owner).repository, (CatalogItem) this.key, (String) this.payload);
                return;
            case 4:
                ContentRepository.applyMetadata(((ContentTask) this.owner).repository, (CatalogItem) this.key, (String) this.payload);
                return;
            // Focuses the view only while the dialog is open, the first string of the key array is
            // "fav", and the view is still attached to a window.
            case 5:
                if (((Dialog) this.owner).isShowing() && "fav".equals(((String[]) this.key)[0])) {
                    View view = (View) this.payload;
                    if (view.isAttachedToWindow()) {
                        view.requestFocus();
                        return;
                    }
                    return;
                }
                return;
            // Scrolls back to the top under the same dialog-open and "fav" checks as type 5.
            case 6:
                if (((Dialog) this.owner).isShowing() && "fav".equals(((String[]) this.key)[0])) {
                    ((ScrollView) this.payload).scrollTo(0, 0);
                    return;
                }
                return;
            // Posted by ImageTask type 4 with the formatted cache size; the label changes only if
            // the dialog is still open.
            case 7:
                if (((Dialog) this.owner).isShowing()) {
                    String string = "Cache local de imagens: " + (String) this.payload;
                    ((TextView) this.key).setText(string);
                    return;
                }
                return;
            // Posted by ImageTask type 6 with a downloaded bitmap, which is shown and made visible
            // only while the dialog is open.
            case 8:
                if (((Dialog) this.owner).isShowing()) {
                    Bitmap bitmap = (Bitmap) this.payload;
                    ImageView imageView = (ImageView) this.key;
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            // Same lookup and dispatch as dispatchToNamespace, but the map belongs to the
            // listener's client.
            case 9: {
                CastClientListener clientListener = (CastClientListener) this.owner;
                HashMap hashMap = clientListener.client.messageCallbacks;
                String namespace = (String) this.key;
                NamespaceCallback callback;
                synchronized (hashMap) {
                    callback = (NamespaceCallback) hashMap.get(namespace);
                }
                if (callback != null) {
                    String message = (String) this.payload;
                    CastDevice castDevice = clientListener.client.castDevice;
                    ((NamespaceHandler) callback).handleMessage(message);
                    return;
                }
                CastConnection.LOG.d("Discarded message for unknown namespace '%s'", new Object[]{namespace});
                return;
            }
            case 10:
                dispatchToNamespace();
                return;
            // Runs the Callable in owner. Any exception is swallowed and leaves result null, so
            // the Consumer in key receives null on failure. The result is delivered by posting a
            // type-17 CallbackRunner to the Handler in payload.
            case 11: {
                Object result = null;
                try {
                    result = ((Callable) this.owner).call();
                } catch (Exception exception) {
                }
                CallbackRunner task = new CallbackRunner((Consumer) this.key, result, 17);
                ((Handler) this.payload).post(task);
                return;
            }
            // The finally clears the shared checkInFlight flag even when verification throws, so a
            // later check is not blocked.
            case 12:
                try {
                    DalPanelSignatureGuard.verifyWithServerOrCache((WeakReference) this.owner, (ApiClient) this.key, (Runnable) this.payload);
                    return;
                } finally {
                    DalPanelSignatureGuard.checkInFlight = false;
                }
            // Switches the main activity to the category in key and runs a search. A null search
            // text becomes empty, the catalog view's search state is reset, and the query and sort
            // order are then read back from the view. Without a catalog view the query stays empty
            // and the sort order is "default".
            case 13: {
                MainActivityEventListener event = (MainActivityEventListener) this.owner;
                MainActivity activity = event.activity;
                activity.currentCategory = (String) this.key;
                String query = "";
                String search = (String) this.payload;
                if (search == null) {
                    search = "";
                }
                String genre;
                SearchLayout catalogView = activity.catalogView;
                if (catalogView != null) {
                    catalogView.activeQuery = search;
                    catalogView.scrollPending = true;
                    View row;
                    // In the narrow layout the group list is hidden and focus links rebuilt, and
                    // on a TV focus is marked pending; in every other case on a TV, pending focus
                    // is cleared and a focus restore is requested instead.
                    if (!catalogView.wideLayout && (row = catalogView.groupList) != null) {
                        row.setVisibility(View.GONE);
                        catalogView.updateFocusLinks();
                        if (UiUtils.isTelevision(catalogView.getContext())) {
                            catalogView.focusPending = true;
                        }
                    } else if (UiUtils.isTelevision(catalogView.getContext())) {
                        catalogView.focusPending = false;
                        catalogView.restoreFocus = true;
                    }
                    // Any pending search is cancelled before the new one is started below.
                    catalogView.cancelPendingSearch();
                    if (catalogView.wideLayout && UiUtils.isTelevision(catalogView.getContext())) {
                        catalogView.focusFirstItem();
                    }
                    MainActivity mainActivity = event.activity;
                    query = mainActivity.catalogView.getQuery();
                    genre = mainActivity.catalogView.sortOrder;
                } else {
                    genre = "default";
                }
                event.activity.searchCatalog((String) this.key, search, query, genre, false);
                return;
            }
            // Every type not handled above starts the live channel in key, with the progress in
            // payload.
            default:
                ((MainActivityEventListener) this.owner).startLiveChannel((CatalogItem) this.key, (WatchProgress) this.payload);
                return;
        }
    }

    /**
     * General constructor: the slots are filled in parameter order owner, key, payload.
     */
    public DispatchTask(Object obj, Object obj2, Object obj3, int i) {
        this.taskType = i;
        this.owner = obj;
        this.key = obj2;
        this.payload = obj3;
    }

    /**
     * Type-10 constructor; the RouterOwner argument is only null-checked and is not stored.
     */
    public DispatchTask(RouterOwner x, MessageRouter messageRouter, String string, String string2) {
        this.taskType = 10;
        this.owner = messageRouter;
        this.key = string;
        this.payload = string2;
        Objects.requireNonNull(x);
    }
}

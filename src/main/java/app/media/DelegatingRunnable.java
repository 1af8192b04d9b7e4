/*
 * Packs many small deferred tasks into one Runnable type. The constructors store an integer kind
 * and an untyped payload, and run() switches on the kind, casts the payload to the type that
 * branch expects and carries out that task. A payload of the wrong type surfaces as a
 * ClassCastException only when run() executes, not when the task is built. Some tasks chain or
 * repeat: kind 23 posts a fresh kind 24 instance to the DNS executor, and kind 9 reposts itself on
 * the home layout's handler.
 */
package app.media;

import app.episodes.ChannelGuideView;
import app.episodes.FilterTextWatcher;
import app.episodes.HomeLayout;
import app.episodes.LayoutChangeListener2;
import app.episodes.LoginPanel;
import app.episodes.PlayerOverlayView;
import app.episodes.SearchLayout;
import app.graphics.AnimatedDrawableContainer;
import app.iptv.ImageLoader;
import app.iptv.LoadCallback;
import app.iptv.PlayerSettings;
import app.iptv.StreamInfo;
import app.media2.PlaybackState;
import app.media2.VideoPlayerView;
import app.player.core.DeferredAction;
import app.player.core.PlayerViewRef;
import app.proxy.CallbackRunner;
import app.services.ApiConnection;
import app.services.SignInHelper;
import app.state.StatusUpdater;
import app.sync.SyncState;
import app.ui.DropDownList;
import app.ui.PlayerHost;
import app.vpn.VpnState;
import app.widget.FastScrollIndicator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.media3.exoplayer.upstream.Loader;
import androidx.recyclerview.widget.StaggeredGridAccess;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.BaseGmsClient;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import shop.narutoonline.red.android.DalPanelSignatureGuard;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;
import shop.narutoonline.red.android.PauseStateListener;
import shop.narutoonline.red.android.cast.CastSession2;
import shop.narutoonline.red.android.dns.ControllerRef;
import shop.narutoonline.red.android.dns.DnsOverHttps;
import shop.narutoonline.red.android.dns.TurboDnsVpnService;

// Runs one of several deferred actions, chosen by kind, on the given payload.
public final class DelegatingRunnable implements Runnable {
    /**
     * Picks the branch in run(). Values 0 to 28 have their own case, and any other value,
     * including the 29 set by the sign-in constructor, falls to the default branch.
     */
    public final int kind;
    /**
     * Its runtime type must match what the branch for kind casts it to; the cast happens again on
     * every run.
     */
    public final Object payload;

    /**
     * General constructor with no checks, so the caller must pair kind and payload correctly.
     */
    public DelegatingRunnable(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    @Override
    public final void run() {
        // Start position for the reconnect in kind 20; it stays 0 when the current stream is live.
        long position = 0L;
        int i = this.kind;
        switch (i) {
            case 0:
                ((DeferredAction) this.payload).perform();
                break;
            case 1:
                FastScrollIndicator indicator = (FastScrollIndicator) this.payload;
                int state = indicator.animationState;
                ValueAnimator valueAnimator = indicator.showHideAnimator;
                // State 1 cancels the running animator before reusing it, state 2 reuses it
                // directly, and every other state leaves without animating.
                if (state == 1) {
                    valueAnimator.cancel();
                } else if (state != 2) {
                    break;
                }
                // Setting state 3 before starting means a repeat run while hiding takes the no-op
                // path.
                indicator.animationState = 3;
                // Animates from the current animated value down to 0 over 500 ms, so a partly
                // shown indicator fades from where it is instead of jumping.
                valueAnimator.setFloatValues(((Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f);
                valueAnimator.setDuration(500);
                valueAnimator.start();
                break;
            case 2:
                StaggeredGridAccess.checkForGaps((StaggeredGridLayoutManager) this.payload);
                break;
            case 3:
                // Exceptions from the wrapped runnable are logged and not propagated to the thread
                // running this task.
                try {
                    ((Runnable) this.payload).run();
                } catch (Exception e) {
                    Log.e("TransportRuntime." + "Executor", "Background execution failure.", e);
                } break;
            case 4:
                ((Loader.ReleaseCallback) this.payload).onLoaderReleased();
                break;
            case 5:
                ((LoadCallback) this.payload).onSuccess(null);
                break;
            case 6:
                VideoPlayerView videoPlayerView = (VideoPlayerView) ((PlayerViewRef) this.payload).view;
                // Pauses only a player that is not released, is set to play when ready, and has a
                // source; in every other case nothing changes.
                if (!videoPlayerView.released && videoPlayerView.playWhenReady && videoPlayerView.source != null) {
                    videoPlayerView.setPaused(true);
                }
                break;
            case 7:
                LayoutChangeListener2 layoutChangeListener2 = (LayoutChangeListener2) this.payload;
                SearchLayout searchLayout = (SearchLayout) layoutChangeListener2.target;
                int defaultIndex = SearchLayout.DEFAULT_INDEX;
                View viewFindFocusableChild = searchLayout.findFocusableChild();
                // Focus moves to the first focusable child only when the layout does not already
                // hold focus, so focus already inside it is kept.
                if (viewFindFocusableChild != null && !((SearchLayout) layoutChangeListener2.target).hasFocus()) {
                    viewFindFocusableChild.requestFocus();
                }
                break;
            case 8:
                // Submits the search of the layout that owns the text watcher.
                SearchLayout searchLayout2 = (SearchLayout) ((FilterTextWatcher) this.payload).parent;
                int searchIndex = SearchLayout.DEFAULT_INDEX;
                searchLayout2.submitSearch();
                break;
            case 9:
                HomeLayout homeLayout = (HomeLayout) this.payload;
                // Rotates only while the screen is visible and there is more than one highlight.
                // With 3 highlights, index 2 wraps to (2 + 1) % 3 = 0.
                if (homeLayout.screenVisible && homeLayout.highlights.size() > 1) {
                    homeLayout.highlightIndex = (homeLayout.highlightIndex + 1) % homeLayout.highlights.size();
                    homeLayout.updateHighlight();
                    // Reposting this same runnable keeps the cycle going every 8000 ms until one
                    // of the conditions above fails.
                    homeLayout.handler.postDelayed(this, 8000L);
                }
                break;
            case 10:
                // Same search submit as kind 8, but for the channel guide that owns the watcher.
                ChannelGuideView channelGuideView = (ChannelGuideView) ((FilterTextWatcher) this.payload).parent;
                int noKey = ChannelGuideView.NO_KEY;
                channelGuideView.submitSearch();
                break;
            case 11:
                LoginPanel loginPanel = (LoginPanel) this.payload;
                // Focuses the first field only while the panel is visible.
                if (loginPanel.getVisibility() == View.VISIBLE) {
                    loginPanel.focusFirstField();
                }
                break;
            case 12:
                AnimatedDrawableContainer drawableContainer = (AnimatedDrawableContainer) this.payload;
                // Advances the drawable's animation, then invalidates it so the new frame is
                // drawn.
                drawableContainer.animate(true);
                drawableContainer.invalidateSelf();
                break;
            case 13:
                DropDownList dropDownList = (DropDownList) this.payload;
                // Clears the stored pending hover task before the drawable state is refreshed.
                dropDownList.pendingHoverUpdate = null;
                dropDownList.drawableStateChanged();
                break;
            case 14:
                ((Toolbar) this.payload).showOverflowMenu();
                break;
            case 15:
                ((StatusUpdater) this.payload).update(false);
                break;
            case 16:
                SyncState syncState = (SyncState) this.payload;
                Object lock = SyncState.LOCK;
                // The pending check and finish(15) run under the shared class lock, so no other
                // holder of that lock can finish the same state in between.
                synchronized (lock) {
                    if (syncState.isPending()) {
                        syncState.finish(15);
                    }
                }
                break;
            case 17:
                Object target = ((PlayerHost) this.payload).target;
                break;
            case 18:
                // Because the activity is held weakly, get() yields null once it has been
                // collected, and that null is what dismissFor then receives.
                DalPanelSignatureGuard.dismissFor((Activity) ((WeakReference) this.payload).get());
                break;
            case 19:
                Map map = DalPanelSignatureGuard.DIALOGS;
                Activity activity = (Activity) this.payload;
                // Acts only when a dialog stored for this activity is still showing and the
                // activity is not already finishing. It then dismisses the dialog and closes the
                // activity together with the activities below it in its task that share its
                // affinity.
                Dialog dialog = (AlertDialog) map.get(activity);
                if (dialog != null && dialog.isShowing()) {
                    if (!activity.isFinishing()) {
                        DalPanelSignatureGuard.dismissFor(activity);
                        activity.finishAffinity();
                    }
                }
                break;
            case 20:
                PauseStateListener pauseStateListener = (PauseStateListener) this.payload;
                // Empties the loader's failUrls collection when a loader exists, before any
                // reconnect check.
                ImageLoader imageLoader = pauseStateListener.activity.imageCache;
                if (imageLoader != null) {
                    imageLoader.failUrls.clear();
                }
                MainActivity mainActivity = pauseStateListener.activity;
                // Reconnects only when the activity is resumed, not finishing, not destroyed and
                // not sandboxed, has a current stream and a player, and is not casting. The last
                // playback state must also be an error whose code is NETWORK or TIMEOUT.
                if (mainActivity.resumed && !mainActivity.isFinishing() && !mainActivity.isDestroyed() && mainActivity.currentStream != null && mainActivity.videoPlayer != null && !mainActivity.sandboxed) {
                    CastSession2 castSession2 = mainActivity.castSession;
                    if (castSession2 == null || !castSession2.isActive()) {
                        PlaybackState playbackState = mainActivity.lastPlaybackState;
                        if (playbackState != null && "error".equals(playbackState.state)) {
                            String errorCode = mainActivity.videoPlayer.errorCode;
                            if ("NETWORK".equals(errorCode) || "TIMEOUT".equals(errorCode)) {
                                StreamInfo streamInfo = mainActivity.currentStream;
                                // Resume VOD at the saved position, or at the stream's start time
                                if (!streamInfo.isLive) {
                                    long savedPosition = mainActivity.lastPlaybackState.positionMs;
                                    // A saved position of 42000 is used as is. A saved 0 with
                                    // startTime 12.5 s gives Math.round(12500.0) = 12500 ms.
                                    position = savedPosition > 0L ? savedPosition : Math.round(streamInfo.startTime * 1000.0);
                                }
                                PlayerOverlayView playerOverlayView = mainActivity.playerView;
                                if (playerOverlayView != null) {
                                    playerOverlayView.hideError();
                                }
                                Toast.makeText(mainActivity, "Conex\u00e3o restabelecida. Reconectando...", 0).show();
                                // Reopens the current stream at the chosen position; the last
                                // argument is true only when the screen mode is player.
                                mainActivity.openStream(mainActivity.currentStream, position, "player".equals(mainActivity.screenMode));
                            }
                        }
                    }
                }
                break;
            case 21:
                MainActivity mainActivity2 = ((MainActivityEventListener) this.payload).activity;
                // Reads the stored player settings, turns on autoplay, saves them back and
                // refreshes the overlay buttons before the toast appears.
                PlayerSettings playerSettings = mainActivity2.contentManager.store.getPlayerSettings();
                playerSettings.autoplay = true;
                mainActivity2.contentManager.store.savePlayerSettings(playerSettings);
                mainActivity2.playerView.refreshButtons();
                Toast.makeText(mainActivity2, "Modo Futebol ativado (menor atraso ao vivo).", 1).show();
                MainActivity mainActivity3 = ((MainActivityEventListener) this.payload).activity;
                StreamInfo streamInfo2 = mainActivity3.currentStream;
                // Only a live stream is reopened, from position 0, so the new setting applies;
                // other streams keep playing untouched.
                if (streamInfo2 != null && streamInfo2.isLive) {
                    mainActivity3.openStream(streamInfo2, 0L, true);
                }
                break;
            case 22:
                LoginPanel loginPanel2 = ((MainActivity) ((CallbackRunner) this.payload).first).loginView;
                if (loginPanel2 != null) {
                    // Clears the device QR on the login view when that view exists.
                    loginPanel2.setDeviceQr(null);
                }
                break;
            case 23:
                // Moves the disconnect onto the DNS executor as a kind 24 task, so it does not run
                // on the thread that ran this task.
                DnsOverHttps.DNS_EXECUTOR.execute(new DelegatingRunnable(24, (HttpURLConnection) this.payload));
                break;
            case 24:
                ((HttpURLConnection) this.payload).disconnect();
                break;
            case 25:
                // Sends the current VPN state to this one listener only if it is still registered
                // when the task runs, so a listener removed after posting gets nothing.
                if (TurboDnsVpnService.listeners.contains((ControllerRef) this.payload)) {
                    VpnState vpnState = TurboDnsVpnService.currentState;
                    TurboDnsVpnService.notifyListener((ControllerRef) this.payload, vpnState);
                }
                break;
            case 26:
                // Broadcasts only if this state is still current when the task runs, dropping
                // updates that a newer state has overtaken.
                if (TurboDnsVpnService.currentState == ((VpnState) this.payload)) {
                    Iterator it = TurboDnsVpnService.listeners.iterator();
                    while (it.hasNext()) {
                        TurboDnsVpnService.notifyListener((ControllerRef) it.next(), (VpnState) this.payload);
                    }
                }
                break;
            case 27:
                ((ApiConnection) this.payload).handleConnection();
                break;
            case 28:
                ApiConnection apiConnection = (ApiConnection) ((PlayerHost) this.payload).target;
                // The disconnect reason is built from the client's runtime class name.
                String name = apiConnection.client.getClass().getName();
                ((BaseGmsClient) apiConnection.client).disconnect(name.concat(" disconnecting because it was signed out."));
                break;
            default:
                ((SignInHelper) this.payload).listener.onResult(new ConnectionResult(4, null, null));
                break;
        }
    }

    /**
     * Builds a kind 27 task; a null connection throws NullPointerException here rather than later
     * in run().
     */
    public DelegatingRunnable(ApiConnection apiConnection) {
        this.kind = 27;
        Objects.requireNonNull(apiConnection);
        this.payload = apiConnection;
    }

    /**
     * Uses kind 29, which has no case of its own, so run() takes the default branch.
     */
    public DelegatingRunnable(SignInHelper signInHelper) {
        this.kind = 29;
        Objects.requireNonNull(signInHelper);
        this.payload = signInHelper;
    }

    /**
     * Always builds kind 17; the int argument is ignored.
     */
    public DelegatingRunnable(PlayerHost playerHost, int i) {
        this.kind = 17;
        this.payload = playerHost;
    }
}

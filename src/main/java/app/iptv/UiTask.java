/*
 * Bundles many small main-thread jobs into one Runnable: kind picks the job, target holds the
 * object to act on, and argument is an int such as a position, generation, focus code or session
 * number. Kinds 0, 9 and 10 first compare argument with a current generation or session number, so
 * a task posted for an earlier load or session does nothing. The focus kinds ask a list for the
 * view holder at a position, then fall back to focusing the list itself or to one delayed retry
 * task that points back at the task which posted it.
 */
package app.iptv;

import app.calls.ResultHandler;
import app.dispatch.Dispatcher;
import app.dispatch.ListenerEntry;
import app.episodes.ChannelGuideView;
import app.episodes.LayoutChangeListener;
import app.episodes.SearchLayout;
import app.episodes.PlayerOverlayView;
import app.media2.AudioFocusListener;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;
import android.content.Intent;

import shop.narutoonline.red.android.dns.TurboDnsVpnService;

/**
 * Multiplexed {@link Runnable} for several small posted tasks. The
 * {@code kind} selects the task; {@code target} and {@code argument} are
 * interpreted per kind.
 */
public final class UiTask implements Runnable {
    public final Object target;
    public final int argument;
    public final int kind;

    /**
     * Kind 9: the context is used only when no service instance is running.
     */
    public UiTask(Context context, int serial) {
        this.kind = 9;
        this.argument = serial;
        this.target = context;
    }

    /**
     * Runs through the default branch; a null handler fails here instead of when the task runs.
     */
    public UiTask(ResultHandler host, int arg0) {
        this.kind = 11;
        this.argument = arg0;
        if (host == null) { throw new NullPointerException(); }
        this.target = host;
    }

    public UiTask(int arg0, int kind, Object host) {
        this.kind = kind;
        this.target = host;
        this.argument = arg0;
    }

    /**
     * Kind 8: the dispatcher is only null-checked and is not kept.
     */
    public UiTask(Dispatcher a, ListenerEntry b, int arg0) {
        this.kind = 8;
        this.target = b;
        this.argument = arg0;
        if (a == null) { throw new NullPointerException(); }
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ContentRepository repository = (ContentRepository) ((PlaylistLoadTask2) target).state;
                // Skips the reload when a newer playlist refresh has started since this task was
                // posted.
                if (argument != repository.generation) return;
                shop.narutoonline.red.android.MainActivityEventListener listener = repository.platform;
                if (listener == null) return;
                shop.narutoonline.red.android.MainActivity activity = listener.activity;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Reloads only while the live screen is showing.
                if (!"live".equals(activity.screenMode)) return;
                if (activity.liveView == null) return;
                activity.loadLiveChannels(activity.liveGroup, activity.liveSearch, activity.liveSort, false, true);
                return;
            }
            case 1: {
                AudioFocusListener host = (AudioFocusListener) target;
                if (host.player.released) return;
                // -1 and -2 pause playback only if a player exists and is set to play.
                if (argument == -1 || argument == -2) {
                    if (host.player.mediaPlayer != null && host.player.playWhenReady) {
                        host.player.setPaused(true);
                    }
                    return;
                }
                // -3 lowers the volume to a quarter of defaultVolume, e.g. 0.8 becomes 0.2, and 1
                // restores it; setVolume errors in an invalid player state are ignored, and other
                // values do nothing.
                if (argument == -3) {
                    if (host.player.mediaPlayer != null) {
                        float vol = host.player.defaultVolume * 0.25f;
                        try { host.player.mediaPlayer.setVolume(vol, vol); } catch (IllegalStateException ignored) {}
                    }
                    return;
                }
                if (argument == 1 && host.player.mediaPlayer != null) {
                    float restore = host.player.defaultVolume;
                    try { host.player.mediaPlayer.setVolume(restore, restore); } catch (IllegalStateException ignored) {}
                }
                return;
            }
            case 2: {
                SearchLayout host = (SearchLayout) target;
                if (host.groupList == null) return;
                RecyclerView.ViewHolder view = host.groupList.findViewHolderForAdapterPosition(argument);
                if (view == null || view.itemView == null) {
                    host.groupList.requestFocus();
                    return;
                }
                view.itemView.requestFocus();
                return;
            }
            case 3: {
                // Posted by kind 4 with that task as its target, so the LayoutChangeListener sits
                // one level further down; this retry posts no further one.
                UiTask outer = (UiTask) target;
                LayoutChangeListener host = (LayoutChangeListener) outer.target;
                // Focus already inside the group list or the preview means the user has moved on,
                // so the channel row does not take focus back.
                if (host.guideView.groupRecycler.hasFocus() || host.guideView.previewContainer.hasFocus()) return;
                host.guideView.focusChannelItem(argument);
                return;
            }
            case 4: {
                LayoutChangeListener host = (LayoutChangeListener) target;
                if (host.guideView.groupRecycler.hasFocus() || host.guideView.previewContainer.hasFocus()) return;
                ChannelGuideView focusedPanel = host.guideView;
                int position = argument;
                if (focusedPanel.focusChannelItem(position)) return;
                // If the row is not laid out yet, focusing is tried once more after 80 ms.
                focusedPanel.channelRecycler.postDelayed(new UiTask(position, 3, this), 80);
                return;
            }
            case 5: {
                ChannelGuideView host = (ChannelGuideView) target;
                RecyclerView.ViewHolder view = host.groupRecycler.findViewHolderForAdapterPosition(argument);
                if (view == null || view.itemView == null) {
                    host.groupRecycler.requestFocus();
                    return;
                }
                view.itemView.requestFocus();
                return;
            }
            case 6: {
                // Retry posted by kind 7; if the row still has no view holder, focus goes to the
                // list itself.
                UiTask self = (UiTask) target;
                if (!((PlayerOverlayView) self.target).inChannelList) return;
                RecyclerView.ViewHolder view = ((PlayerOverlayView) self.target).channelList.findViewHolderForAdapterPosition(argument);
                if (view == null || view.itemView == null) {
                    ((PlayerOverlayView) self.target).channelList.requestFocus();
                    return;
                }
                view.itemView.requestFocus();
                return;
            }
            case 7: {
                PlayerOverlayView host = (PlayerOverlayView) target;
                if (!host.inChannelList) return;
                RecyclerView.ViewHolder view = host.channelList.findViewHolderForAdapterPosition(argument);
                // A requestFocus that returns false also leads to the 40 ms retry.
                if (view == null || view.itemView == null || !view.itemView.requestFocus()) {
                    host.channelList.postDelayed(new UiTask(argument, 6, this), 40);
                }
                return;
            }
            case 8: {
                ListenerEntry host = (ListenerEntry) target;
                host.listener.onEvent(argument);
                return;
            }
            case 9: {
                // A timer from an earlier session sees a changed counter and does nothing.
                if (argument != TurboDnsVpnService.sessionCounter.get()) return;
                TurboDnsVpnService service = TurboDnsVpnService.instance;
                if (service != null) {
                    // A running service stops its own tunnel; otherwise the service is stopped
                    // through the context, ignoring a RuntimeException from stopService, and the
                    // off state is published directly.
                    service.stopTunnel("Turbo DNS desligado · Corrige bloqueios e otimiza a rota da conexão", 1);
                } else {
                    Context context = (Context) target;
                    try {
                        context.stopService(new Intent(context, TurboDnsVpnService.class));
                    } catch (RuntimeException ignored) { }
                    TurboDnsVpnService.publishState("Turbo DNS desligado · Corrige bloqueios e otimiza a rota da conexão",
                            1, 0);
                }
                return;
            }
            case 10: {
                // Acts only while this exact service instance and its session are still current.
                if (TurboDnsVpnService.instance != (TurboDnsVpnService) target) return;
                if (argument != TurboDnsVpnService.sessionCounter.get()) return;
                ((TurboDnsVpnService) target).stopTunnel("Turbo DNS desligado pelo sistema", 1);
                return;
            }
            default:
                ((ResultHandler) target).handle(argument);
                return;
        }
    }
}

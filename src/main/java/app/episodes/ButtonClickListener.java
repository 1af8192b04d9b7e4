/*
 * Runs one home-screen button action per click, choosing it by a fixed mode given at construction.
 * The highlighted item comes from the host layout, and the activity is reached through
 * host.callbacks. Every branch that needs the activity checks host.callbacks for null first, so a
 * click before callbacks are attached does nothing. Modes 0 to 14 cover the synopsis, catalog
 * search, stepping the highlight, history, settings, content refresh, re-locking restricted
 * content, the match schedule and Turbo DNS control. Any other mode opens settings menu 0.
 */
package app.episodes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import app.iptv.ContentRepository;
import app.iptv.MovieMeta;
import app.iptv.PlayerSettings;
import app.iptv.TaskCallable;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;
import shop.narutoonline.red.android.dns.DialogClickListener;
import shop.narutoonline.red.android.dns.DialogDismissListener;
import shop.narutoonline.red.android.dns.NativeDnsBridgeImpl;
import shop.narutoonline.red.android.dns.TurboDnsDialog;
import shop.narutoonline.red.android.dns.TurboDnsVpnService;

/**
 * Each button gets its own instance. Because of the default branch, an unrecognised mode still
 * opens the main settings menu rather than doing nothing.
 */
public final class ButtonClickListener implements android.view.View.OnClickListener {
    /**
     * Selects the onClick branch and never changes after construction.
     */
    public final int mode;
    /**
     * Supplies the highlighted item and the callbacks object, which may be null and leads to the
     * activity.
     */
    public final HomeLayout host;

    public ButtonClickListener(HomeLayout host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                // currentHighlight may return null; the synopsis is then skipped, as it is when
                // callbacks are missing.
                MovieMeta item = host.currentHighlight();
                if (item != null && host.callbacks != null) {
                    host.callbacks.showSynopsisDialog(item);
                }
                return;
            }
            case 1: {
                MovieMeta item = host.currentHighlight();
                if (item != null && host.callbacks != null) {
                    String type = item.type;
                    // Only the types series and tv, in any letter case, pick the series catalog;
                    // any other type, including null, picks movie. For example, type TV gives
                    // series and type documentary gives movie.
                    String catalogType = "series".equalsIgnoreCase(type) || "tv".equalsIgnoreCase(type) ? "series" : "movie";
                    // The search query is the search title when it is non-empty, else the title.
                    String query = item.searchTitle.isEmpty() ? item.title : item.searchTitle;
                    // item.searchTitle is dereferenced without a null check just above, so it must
                    // not be null here.
                    MainActivity.openCatalog(host.callbacks.activity, catalogType, query);
                }
                return;
            }
            // Same action as mode 0: both open the synopsis dialog for the highlighted item.
            case 2: {
                MovieMeta item = host.currentHighlight();
                if (item != null && host.callbacks != null) {
                    host.callbacks.showSynopsisDialog(item);
                }
                return;
            }
            // Steps the highlight one item back; mode 4 steps one item forward.
            case 3: HomeLayout.stepHighlight(host, -1); return;
            case 4: HomeLayout.stepHighlight(host, 1); return;
            case 5: {
                if (host.callbacks != null) {
                    // The history catalog opens with an empty query.
                    MainActivity.openCatalog(host.callbacks.activity, "history", "");
                }
                return;
            }
            case 6: {
                if (host.callbacks != null) {
                    MainActivity activityInstance = host.callbacks.activity;
                    // Opens settings menu 5 with an event listener of kind 16; the default branch
                    // uses the same listener kind with menu 0.
                    activityInstance.menus.showSettingsMenu(5, new MainActivityEventListener(activityInstance, 16));
                }
                return;
            }
            case 7: {
                if (host.callbacks != null) {
                    MainActivity activity = host.callbacks.activity;
                    // The refresh is marked busy before task 4 of the repository is queued, so the
                    // busy state already shows while it runs. The listener of kind 11 is passed
                    // along with the task to the client.
                    activity.homeView.setRefreshBusy(true);
                    ContentRepository contentManager = activity.contentManager;
                    contentManager.client.submitTask(new TaskCallable(4, contentManager),
                            new MainActivityEventListener(activity, 11));
                }
                return;
            }
            case 8: {
                if (host.callbacks != null) {
                    MainActivity activity = host.callbacks.activity;
                    // Re-locks restricted content in several steps. It clears the parental unlock
                    // and forgets the previous channel. It then gives the home view the current
                    // session, catch-up availability and the subtitle and timeline settings again,
                    // and refreshes continue watching.
                    activity.contentManager.store.clearParentalUnlock();
                    // previousChannel and the player's previous-channel flag are cleared together
                    // so the two stay consistent.
                    activity.previousChannel = null;
                    // playerView and homeView may not exist yet, so each is updated only when
                    // present.
                    if (activity.playerView != null) {
                        activity.playerView.setHasPreviousChannel(false);
                    }
                    PlayerSettings settings = activity.contentManager.store.getPlayerSettings();
                    if (activity.homeView != null) {
                        activity.homeView.setSession(activity.contentManager.session,
                                activity.isCatchupAvailable(),
                                settings.showSubtitles,
                                settings.showTimeline);
                    }
                    activity.refreshContinueWatching();
                    // Toast duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(activity, "Conteúdo adulto bloqueado novamente.", 0).show();
                }
                return;
            }
            case 9: {
                if (host.callbacks != null) {
                    // Mode 14 calls the same method with false.
                    host.callbacks.activity.showMatchSchedule(true);
                }
                return;
            }
            case 10: {
                // Modes 10 and 11 ask the DNS bridge for modes 1 and 2; without a bridge the click
                // is ignored.
                if (host.callbacks != null && host.callbacks.activity.dnsBridge != null) {
                    host.callbacks.activity.dnsBridge.selectMode(1);
                }
                return;
            }
            case 11: {
                if (host.callbacks != null && host.callbacks.activity.dnsBridge != null) {
                    host.callbacks.activity.dnsBridge.selectMode(2);
                }
                return;
            }
            case 12: {
                if (host.callbacks != null) {
                    NativeDnsBridgeImpl dnsBridge = host.callbacks.activity.dnsBridge;
                    if (dnsBridge != null) {
                        // Turn Turbo DNS off and close any open Turbo DNS dialog
                        TurboDnsDialog turboDns = dnsBridge.dialog;
                        turboDns.pendingMode = 0;
                        // The dialog reference is cleared before dismiss(), so later checks of
                        // turboDns.dialog, such as mode 13's guard, see no open dialog.
                        Dialog dialog = turboDns.dialog;
                        turboDns.dialog = null;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Stops the VPN service with the dialog's activity as context, then
                        // refreshes the shown status.
                        TurboDnsVpnService.stop(turboDns.activity);
                        turboDns.refreshStatus();
                    }
                }
                return;
            }
            case 13: {
                if (host.callbacks != null) {
                    NativeDnsBridgeImpl dnsBridge = host.callbacks.activity.dnsBridge;
                    if (dnsBridge != null) {
                        TurboDnsDialog turboDns = dnsBridge.dialog;
                        // The statement dialog opens only when all of these hold: the helper was
                        // not dismissed, the VPN is available, no Turbo DNS dialog is open, no
                        // mode is pending and the activity is not finishing. Otherwise the click
                        // does nothing.
                        if (!turboDns.dismissed && turboDns.vpnState.isAvailable() && turboDns.dialog == null
                                && turboDns.pendingMode == 0 && !turboDns.activity.isFinishing()) {
                            // The message begins with the service's current state message and a
                            // blank line, then the fixed usage statement follows.
                            String statusLine = "Estado atual: " + TurboDnsVpnService.currentState.message + "\n\n";
                            AlertDialog.Builder builder = new AlertDialog.Builder(turboDns.activity)
                                    .setTitle("Declara\u00e7\u00e3o de Uso do VpnService (Turbo DNS)")
                                    .setCustomTitle(turboDns.createTitleView("Declara\u00e7\u00e3o de Uso do VpnService (Turbo DNS)"))
                                    .setMessage(statusLine.concat("1. Finalidade (Turbo V1 e Turbo V2):\nO Turbo DNS corrige bloqueios e falhas de DNS da operadora e otimiza a rota da conex\u00e3o usando resolu\u00e7\u00e3o DNS criptografada (HTTPS/DoH): Turbo V1 (1.1.1.1 Cloudflare) e Turbo V2 (8.8.8.8 Google). Utiliza o android.net.VpnService exclusivamente para configurar o resolvedor DNS local no aparelho.\n\n2. Tr\u00e1fego e Privacidade:\nApenas consultas DNS destinadas a 1.1.1.1/1.0.0.1 ou 8.8.8.8/8.8.4.4 passam pela interface local. V\u00eddeos, transmiss\u00f5es (streams) e demais dados da rede N\u00c3O passam por servidores VPN remotos. Nenhum dado pessoal, credencial ou hist\u00f3rico de consultas DNS \u00e9 coletado, armazenado ou compartilhado.\n\n3. Dura\u00e7\u00e3o (Somente com o App Aberto):\nO Turbo DNS permanece ativo apenas enquanto este aplicativo estiver aberto em uso e \u00e9 encerrado automaticamente assim que o app \u00e9 fechado (ou a qualquer momento pelo bot\u00e3o Desligar ou pela notifica\u00e7\u00e3o do sistema Android)."))
                                    .setNegativeButton("Fechar", null);
                            // Status 3: Turbo DNS is currently running
                            if (TurboDnsVpnService.currentState.state == 3) {
                                builder.setNeutralButton("Desligar Turbo DNS", new DialogClickListener(2, turboDns));
                            } else {
                                // In every other state, action 3 offers choosing a DNS instead, so
                                // the off button and the choose button never appear together.
                                builder.setPositiveButton("Escolher DNS", new DialogClickListener(3, turboDns));
                            }
                            // The dialog is stored before show(), so a second click fails the
                            // guard above and cannot open a duplicate.
                            turboDns.dialog = builder.create();
                            turboDns.dialog.setOnDismissListener(new DialogDismissListener(turboDns, 2));
                            turboDns.dialog.show();
                            turboDns.styleDialog(turboDns.dialog);
                        }
                    }
                }
                return;
            }
            case 14: {
                if (host.callbacks != null) {
                    host.callbacks.activity.showMatchSchedule(false);
                }
                return;
            }
            default:
                // Unknown modes fall back to settings menu 0.
                if (host.callbacks != null) {
                    MainActivity activityInstance = host.callbacks.activity;
                    activityInstance.menus.showSettingsMenu(0, new MainActivityEventListener(activityInstance, 16));
                }
                return;
        }
    }
}

/*
 * Starts the Turbo DNS VPN flow for a chosen mode through a TurboDnsDialog that is created and
 * refreshed at construction. selectMode acts only for modes 1 and 2, and only when the dialog is
 * not dismissed, the VPN state reports available, no mode is pending and the activity is not
 * finishing. It dismisses any dialog already shown, then either requests the start directly or
 * first shows a disclosure whose accept button continues with the chosen mode. The disclosure
 * appears when the stored acceptance flag is false or when VpnService.prepare returns an intent.
 */
package shop.narutoonline.red.android.dns;

import app.dispatch.MultiTaskHandler;
import app.episodes.Host;
import app.player.PlayerHost;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;

public final class NativeDnsBridgeImpl {

    public int selectedMode;
    public final TurboDnsDialog dialog;
    public String state = "OFF";

    public NativeDnsBridgeImpl(Activity activity, final Host host) {
        this.dialog = new TurboDnsDialog(activity, new PlayerHost(10, activity), new MultiTaskHandler(this, host, 5));
        this.dialog.refreshStatus();
    }

    public final void selectMode(int mode) {
        // For example, mode 0 or 3 does nothing, and so does any call while pendingMode is
        // nonzero.
        if (!dialog.dismissed && dialog.vpnState.isAvailable() && (mode == 1 || mode == 2) && dialog.pendingMode == 0 && !dialog.activity.isFinishing()) {
            Dialog previous = dialog.dialog;
            dialog.dialog = null;
            if (previous != null) {
                previous.dismiss();
            }
            Handler mainHandler = TurboDnsVpnService.mainHandler;
            // VpnService.prepare returns null once the app holds VPN consent; a non-null intent
            // means the system consent prompt is still needed.
            boolean isPreparePending = VpnService.prepare(dialog.activity) != null;
            SharedPreferences prefs = dialog.activity.getApplicationContext().getSharedPreferences("dalred_dns", Activity.MODE_PRIVATE);
            // Example: flag true and prepare null goes straight to requestStart; a missing flag or
            // a pending prepare shows the disclosure first.
            if (!prefs.getBoolean("vpn_disclosure_accepted_v1", false) || isPreparePending) {
                // Show the VpnService disclosure before starting
                if (!dialog.dismissed && dialog.vpnState.isAvailable() && !dialog.activity.isFinishing()) {
                    // Only modes 1 and 2 reach this point: 1 is labelled Turbo V1 and 2 Turbo V2.
                    String versionString = mode == 1 ? "Turbo V1 (DNS 1.1.1.1 Cloudflare)" : "Turbo V2 (DNS 8.8.8.8 Google)";
                    String title = "Declaração de Uso do VpnService (Turbo DNS)";
                    
                    String body = "Você selecionou ativar " + versionString + ".\n\n" + 
                                  "1. Finalidade (Turbo V1 e Turbo V2):\n" + 
                                  "O Turbo DNS corrige bloqueios e falhas de DNS da operadora e otimiza a rota da conexão usando resolução DNS criptografada (HTTPS/DoH): Turbo V1 (1.1.1.1 Cloudflare) e Turbo V2 (8.8.8.8 Google). " + 
                                  "Utiliza o android.net.VpnService exclusivamente para configurar o resolvedor DNS local no aparelho.\n\n" + 
                                  "2. Tráfego e Privacidade:\n" + 
                                  "Apenas consultas DNS destinadas a 1.1.1.1/1.0.0.1 ou 8.8.8.8/8.8.4.4 passam pela interface local. " + 
                                  "Vídeos, transmissões (streams) e demais dados da rede NÃO passam por servidores VPN remotos. " + 
                                  "Nenhum dado pessoal, credencial ou histórico de consultas DNS é coletado, armazenado ou compartilhado.\n\n" + 
                                  "3. Duração (Somente com o App Aberto):\n" + 
                                  "O Turbo DNS permanece ativo apenas enquanto este aplicativo estiver aberto em uso e é encerrado automaticamente assim que o app é fechado " +
                                  "(ou a qualquer momento pelo botão Desligar ou pela notificação do sistema Android).";
                    (dialog.dialog = new AlertDialog.Builder(dialog.activity)
                                                  .setTitle(title)
                                                  .setCustomTitle(dialog.createTitleView(title))
                                                  .setMessage(body)
                                                  .setPositiveButton("Concordar e Continuar", new DisclosureAcceptListener(dialog, mode)).setNegativeButton("Cancelar", new DialogClickListener(1, dialog)).create()).setOnDismissListener(new DialogDismissListener(dialog, 1));
                    // Accept passes the mode to DisclosureAcceptListener, Cancel and dismissal use
                    // listeners of kind 1; styleDialog runs after show(), once the AlertDialog has
                    // built its views.
                    dialog.dialog.show();
                    dialog.styleDialog(dialog.dialog);
                }
            } else {
                dialog.requestStart(mode);
            }
        }
    }
}

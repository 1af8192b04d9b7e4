/*
 * Click handler for a login panel. Mode 0 opens an information dialog about a topic; any other
 * mode switches the panel's login mode to the stored topic string.
 */
package app.episodes;

import android.view.View;

import app.filter.PlayerOverlayMenus;

import shop.narutoonline.red.android.MainActivityEventListener;

public final class HelpClickListener implements View.OnClickListener {
    public final int mode;
    public final LoginPanel panel;
    public final String topic;

    public HelpClickListener(LoginPanel loginPanel, String str, int i) {
        this.mode = i;
        this.panel = loginPanel;
        this.topic = str;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                MainActivityEventListener session = this.panel.session;
                // Without a session the click does nothing.
                if (session != null) {
                    PlayerOverlayMenus dialogHelper = session.activity.menus;
                    String topic = this.topic;
                    String title;
                    String message;
                    // Topic matching ignores case and accepts English or Portuguese words. privacy
                    // or privacidade shows the privacy policy, and terms or termos shows the terms
                    // of use. Any other value falls back to the help text about logging in and
                    // testing the player; this includes null, since equalsIgnoreCase(null) is
                    // false.
                    if (!"privacy".equalsIgnoreCase(topic) && !"privacidade".equalsIgnoreCase(topic)) {
                        if (!"terms".equalsIgnoreCase(topic) && !"termos".equalsIgnoreCase(topic)) {
                            title = "Ajuda \u2014 Acesso Nova Player";
                            message = "1. Digite o usu\u00e1rio e senha fornecidos pelo seu provedor, ou use C\u00f3digo / Lista M3U.\n2. Voc\u00ea pode testar o reprodutor instantaneamente usando o bot\u00e3o Testar app.\n3. Em celulares e tablets Android, use o bot\u00e3o Transmitir no player para enviar via Google Cast ou DLNA.";
                        } else {
                            title = "Termos de Uso";
                            message = "O Nova Player \u00e9 um reprodutor multim\u00eddia t\u00e9cnico desenvolvido para reproduzir fluxos e listas informadas pelo pr\u00f3prio usu\u00e1rio autenticado.\n\nO usu\u00e1rio \u00e9 integralmente respons\u00e1vel pelo conte\u00fado e licenciamento das listas acessadas.";
                        }
                    } else {
                        title = "Pol\u00edtica de Privacidade";
                        message = "O aplicativo Nova Player armazena localmente apenas sua sess\u00e3o autenticada, prefer\u00eancias de reprodu\u00e7\u00e3o, PIN parental criptografado e hist\u00f3rico/favoritos vinculados \u00e0 sua conta.\n\nNenhum v\u00eddeo ou credencial de m\u00eddia \u00e9 redistribu\u00eddo a terceiros.";
                    }
                    // One of the three branches always sets both title and message before this
                    // call.
                    dialogHelper.showInfoDialog(title, message);
                }
                return;
            }
            default:
                // The topic is passed through unchanged as the mode name.
                this.panel.setLoginMode(this.topic);
                return;
        }
    }
}

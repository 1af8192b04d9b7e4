/*
 * Routes clicks from the Turbo DNS dialogs to a TurboDnsDialog. The int action fixed at
 * construction picks what a click does: choose a mode, cancel, stop the service, or open the mode
 * list. Each TurboDnsDialog branch first clears the controller's dialog field, since the clicked
 * dialog is closing. Any other action value treats the target as an Activity and closes its whole
 * task.
 */
package shop.narutoonline.red.android.dns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import shop.narutoonline.red.android.DalPanelSignatureGuard;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public DialogClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            // Mode list row: which is the zero-based row index, so row 0 requests mode 1 and row 1
            // requests mode 2.
            case 0: {
                TurboDnsDialog o = (TurboDnsDialog) target;
                o.dialog = null;
                o.requestStart(which + 1);
                break;
            }
            // Clears any pending mode so a later start cannot reuse it, then redraws the status
            // from the service's current state.
            case 1: {
                TurboDnsDialog o = (TurboDnsDialog) target;
                o.dialog = null;
                o.pendingMode = 0;
                o.refreshStatus();
                break;
            }
            // Only acts while vpnState reports available; otherwise the click just drops the
            // dialog reference.
            case 2: {
                TurboDnsDialog o = (TurboDnsDialog) target;
                o.dialog = null;
                if (o.vpnState.isAvailable()) {
                    o.pendingMode = 0;
                    AlertDialog previous = o.dialog;
                    o.dialog = null;
                    if (previous != null) previous.dismiss();
                    TurboDnsVpnService.stop(o.activity);
                    o.refreshStatus();
                }
                break;
            }
            case 3: {
                TurboDnsDialog o = (TurboDnsDialog) target;
                o.dialog = null;
                // Skipped once the controller is dismissed or unavailable or its activity is
                // finishing, so no dialog is opened over a closing screen.
                if (!o.dismissed && o.vpnState.isAvailable() && !o.activity.isFinishing()) {
                    String[] modes = new String[] {
                            "Turbo V1 · DNS 1.1.1.1 (Corrige bloqueios + rota rápida Cloudflare)",
                            "Turbo V2 · DNS 8.8.8.8 (Corrige bloqueios + rota estável Google)"
                    };
                    // The active mode is highlighted only when the service state is 3; in any
                    // other state 0 is passed, and no row matches because ModeAdapter compares
                    // position + 1.
                    int currentMode = TurboDnsVpnService.currentState.state == 3 ? TurboDnsVpnService.currentState.mode : 0;
                    ModeAdapter adapter = new ModeAdapter(o, o.activity, modes, currentMode, modes);
                    // Row clicks reuse this class with action 0, so choosing a row flows into
                    // requestStart.
                    o.dialog = new AlertDialog.Builder(o.activity)
                            .setTitle("Escolha o modo Turbo DNS")
                            .setCustomTitle(o.createTitleView("Escolha o modo Turbo DNS"))
                            .setAdapter(adapter, new DialogClickListener(0, o))
                            .setNegativeButton("Cancelar", null)
                            .create();
                    o.dialog.setOnDismissListener(new DialogDismissListener(o, 0));
                    o.dialog.show();
                    // Styling runs after show() because the dialog's buttons and list view exist
                    // only once it is shown.
                    o.styleDialog(o.dialog);
                }
                break;
            }
            // Any action other than 0 to 3 expects target to be an Activity, and the cast fails
            // for any other type.
            default: {
                Activity refusalActivity = (Activity) target;
                DalPanelSignatureGuard.dismissFor(refusalActivity);
                refusalActivity.finishAffinity();
                break;
            }
        }
    }
}

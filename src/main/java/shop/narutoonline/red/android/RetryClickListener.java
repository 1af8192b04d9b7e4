/*
 * Keeps the activity, client and refusal callback so the dialog button can start a new check with
 * them.
 */
package shop.narutoonline.red.android;

import app.iptv.ApiClient;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "Tentar novamente" of the refusal dialog: runs the signature check again. The close already
 * counting down is left in place.
 */
public final class RetryClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final ApiClient api;
    public final Runnable onInvalid;

    public RetryClickListener(Activity activity, ApiClient api, Runnable onInvalid) {
        this.activity = activity;
        this.api = api;
        this.onInvalid = onInvalid;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // firstRun true bypasses the showing-dialog test in enforceAsync; a check already running
        // still makes this a no-op.
        DalPanelSignatureGuard.enforceAsync(activity, api, true, onInvalid);
    }
}

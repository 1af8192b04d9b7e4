/*
 * When the disclosure is accepted, stores a consent flag in the "dalred_dns" preferences and then
 * asks the owning TurboDnsDialog to start the chosen mode. Nothing happens if the controller is
 * dismissed or unavailable, or if its activity is finishing.
 */
package shop.narutoonline.red.android.dns;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/** Records explicit user consent before the system VPN permission sheet is used. */
public final class DisclosureAcceptListener implements DialogInterface.OnClickListener {
    public final TurboDnsDialog owner;
    public final int mode;

    public DisclosureAcceptListener(TurboDnsDialog owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TurboDnsDialog o = owner;
        o.dialog = null;
        if (!o.dismissed && o.vpnState.isAvailable()) {
            Activity activity = o.activity;
            if (!activity.isFinishing()) {
                // The flag is written before requestStart, so it is kept even when requestStart
                // returns early; apply() writes it asynchronously.
                activity.getApplicationContext()
                        .getSharedPreferences("dalred_dns", Context.MODE_PRIVATE)
                        .edit().putBoolean("vpn_disclosure_accepted_v1", true).apply();
                o.requestStart(mode);
            }
        }
    }
}

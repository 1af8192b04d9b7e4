/*
 * Abandons the cast session when its dialog is cancelled, by calling abandon on the session given
 * at construction.
 */
package shop.narutoonline.red.android.cast;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final CastSession2 session;

    public CancelListener(CastSession2 session) {
        this.session = session;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        session.abandon();
    }
}

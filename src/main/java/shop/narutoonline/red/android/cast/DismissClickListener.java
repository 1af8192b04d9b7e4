/*
 * Abandons the cast session when any dialog button is clicked, whichever it is, through the
 * session given at construction.
 */
package shop.narutoonline.red.android.cast;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final CastSession2 session;

    public DismissClickListener(CastSession2 session) {
        this.session = session;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        session.abandon();
    }
}

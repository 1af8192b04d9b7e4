/*
 * Closes the held dialog when key code 111 goes down and consumes that event. Every other key or
 * action passes on unhandled.
 */
package app.episodes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DismissKeyListener implements DialogInterface.OnKeyListener {
	public final Dialog dialog;

	public DismissKeyListener(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == 111 && event.getAction() == KeyEvent.ACTION_DOWN) {
			this.dialog.dismiss();
			return true;
		}
		return false;
	}
}

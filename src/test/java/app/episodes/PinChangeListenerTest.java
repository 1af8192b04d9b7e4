/*
 * Opens the parental tab of the settings menu, fills the old- and new-PIN fields found by their
 * hints, and presses save to read the form's status line. submit finds the save button as the
 * parent of its label, and reads the status as the sibling just before that button. It then polls
 * the main looper until the button is enabled again, which ends the background check. The test
 * checks that a short new PIN is refused, then a wrong old PIN.
 */
package app.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/** "Alterar PIN parental" in the settings' parental tab, opened as the home screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class PinChangeListenerTest {
    private MainActivity activity;
    private View root;

    @Before
    public void setUp() {
        // Set before the activity is built, so every host the app contacts is a loopback port
        // where nothing listens.
        System.setProperty("dalred.stubs", "http://127.0.0.1:9");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog is taken right after as Robolectric's latest dialog, so nothing may open
        // another in between.
        activity.menus.showSettingsMenu(1, new MainActivityEventListener(activity, 16));
        root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void aNewPinNeedsFourDigitsAndTheRightOldPin() throws Exception {
        // The old PIN is also wrong here, yet the length message wins, so the new PIN's length is
        // checked before the old PIN.
        assertEquals("O novo PIN deve ter 4 n\u00fameros.", submit("1111", "12").getText().toString());
        // The stored PIN's hash is written in one of the code's hidden formats, so no typed PIN
        // matches it and the change is refused.
        assertEquals("PIN atual incorreto.", submit("1111", "2468").getText().toString());
    }

    private TextView submit(String oldPin, String newPin) throws InterruptedException {
        find(root, "PIN atual").setText(oldPin);
        find(root, "Novo PIN (4 dígitos)").setText(newPin);
        View save = label(root, "Salvar novo PIN");
        assertNotNull(save);
        // The label is a TextView inside the clickable button container, so the click goes to its
        // parent.
        View button = (View) save.getParent();
        button.performClick();
        // The status TextView is the child directly before the button in their shared parent;
        // moving it in the layout would make this cast read a different view.
        TextView status = (TextView) ((ViewGroup) button.getParent()).getChildAt(((ViewGroup) button.getParent()).indexOfChild(button) - 1);
        // The check runs in the background; the form is enabled again when the answer arrives.
        for (int i = 0; i < 500 && !button.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Fails if the form is still disabled after about 5 s of polling.
        assertTrue(button.isEnabled());
        return status;
    }

    private static EditText find(View view, String hint) {
        // String.valueOf turns a missing hint into "null", so views without a hint never match the
        // hints used here.
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView label(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = label(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

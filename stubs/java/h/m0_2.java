package h;

import android.view.Window;

import androidx.appcompat.widget.Toolbar;

/**
 * Stand-in for appcompat's ToolbarWidgetWrapper under the copied fragment's obfuscated name, with
 * the two package-private fields the copy reads: a is mToolbar, k is mWindowCallback.
 */
public final class m0_2 {
    public Toolbar a;
    public Window.Callback k;
}

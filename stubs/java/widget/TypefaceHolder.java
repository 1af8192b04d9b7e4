package widget;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Stand-in for appcompat's AppCompatTextHelper (package-private): whether it is still attached,
 * its TextView and the typeface last applied.
 */
public final class TypefaceHolder {
    public boolean attached;
    public TextView textView;
    public Typeface typeface;
}

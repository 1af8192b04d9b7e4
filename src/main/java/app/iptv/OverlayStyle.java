/*
 * Overlay colour settings: white text over a translucent dark background by default.
 */
package app.iptv;

import android.graphics.Color;

public final class OverlayStyle {
    public int textColor = 0xFFFFFFFF;
    public int backgroundColor = Color.argb(145, 8, 12, 20);
    public double opacity = 0.0;
    public int alpha = 22;
}

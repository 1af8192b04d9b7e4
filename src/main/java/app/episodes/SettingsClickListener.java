package app.episodes;

import android.graphics.Color;
import android.view.View;

import app.iptv.OverlayStyle;

/**
 * Each press cycles or steps one subtitle style field, then runs onChange so the change is
 * applied.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final int action;
    public final OverlayStyle settings;
    public final SettingsPanelTask onChange;

    public SettingsClickListener(OverlayStyle settings, SettingsPanelTask onChange, int action) {
        this.action = action;
        this.settings = settings;
        this.onChange = onChange;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                int alpha = this.settings.alpha;
                // Alpha cycles 18 → 22 → 28 → 34 → 18. Any value outside the cycle restarts at 18.
                this.settings.alpha = (alpha == 18) ? 22 : (alpha == 22) ? 28 : (alpha == 28) ? 34 : 18;
                this.onChange.run();
                return;
            case 1:
                int textColor = this.settings.textColor;
                if (textColor == -1) {
                    this.settings.textColor = -8121;
                } else {
                    // Three colours cycle. Any value other than -1 or -8121 resets to -1.
                    this.settings.textColor = (textColor == -8121) ? -9967367 : -1;
                }
                this.onChange.run();
                return;
            case 2:
                int backgroundColor = Color.argb(145, 8, 12, 20);
                int backgroundColor2 = this.settings.backgroundColor;
                if (backgroundColor2 == backgroundColor) {
                    this.settings.backgroundColor = -687865856;
                } else {
                    // The background cycles through the argb(145, 8, 12, 20) value, then
                    // -687865856, then 0. Any other value restarts at the argb value.
                    this.settings.backgroundColor = (backgroundColor2 == -687865856) ? 0 : backgroundColor;
                }
                this.onChange.run();
                return;
            case 3:
                // Opacity moves in 0.5 steps within [-15, 15]. Every action code of 4 or more
                // takes the increase branch.
                this.settings.opacity = Math.max(-15.0d, this.settings.opacity - 0.5d);
                this.onChange.run();
                return;
            default:
                this.settings.opacity = Math.min(15.0d, this.settings.opacity + 0.5d);
                this.onChange.run();
                return;
        }
    }
}

/*
 * Adds nothing to ImageView; with only the context constructor it cannot be inflated from XML.
 */
package app.episodes;

import android.content.Context;
import android.widget.ImageView;

/**
 * The hero card's backdrop image on the home screen.
 */
public final class BackdropImageView extends ImageView {
    public BackdropImageView(Context context) {
        super(context);
    }
}

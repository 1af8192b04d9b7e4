/*
 * Scales a bitmap to cover its ImageView each time the view's layout changes, keeping the aspect
 * ratio, cropping any overflow and applying the result as the view's image matrix.
 */
package app.episodes;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;

public final class BitmapFitListener implements View.OnLayoutChangeListener {
    public final Bitmap bitmap;
    public final ImageView imageView;

    public BitmapFitListener(Bitmap bitmap, ImageView imageView) {
        this.bitmap    = bitmap;
        this.imageView = imageView;
    }

    @Override
    public final void onLayoutChange(
            View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {

        int viewWidth  = right  - left;
        int viewHeight = bottom - top;

        // Guard against invalid dimensions
        if (viewWidth <= 0 || viewHeight <= 0 || bitmap.getWidth() <= 0) {
            return;
        }

        // Scale to fill — maintain aspect ratio, never letterbox
        float scaleX = (float) viewWidth  / bitmap.getWidth();
        float scaleY = (float) viewHeight / bitmap.getHeight();
        // Taking the larger factor makes both scaled sides at least the view's size. For example,
        // a 1000x500 view with a 400x400 bitmap gives scaleX 2.5, scaleY 1.25 and scale 2.5.
        float scale  = Math.max(scaleX, scaleY);

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        // Right-align horizontally, vertically center
        float dx = viewWidth  - bitmap.getWidth()  * scale;
        // In that example the scaled image is 1000x1000, so dx is 0 and dy is -250, cropping 250
        // pixels at the top and at the bottom; a negative dx would crop from the left instead.
        float dy = (viewHeight - bitmap.getHeight() * scale) * 0.5f;

        matrix.postTranslate(dx, dy);
        imageView.setImageMatrix(matrix);
    }
}

/*
 * Loads one bitmap on the loader's executor and posts the result, which may be null, to the main
 * thread as an ImageTask. The loader's cancelled flag is checked before the load and again before
 * posting, so a cancel that arrives during the load drops the result.
 */
package app.iptv;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class ImageLoadTask implements Runnable {
    public final ImageLoader loader;
    public final String url;
    public final String cacheKey;
    public final int width;
    public final int height;
    public final ImageView target;

    public ImageLoadTask(ImageLoader loader, String url, String cacheKey, int width, int height, ImageView target) {
        this.loader = loader;
        this.url = url;
        this.cacheKey = cacheKey;
        this.width = width;
        this.height = height;
        this.target = target;
    }

    @Override
    public void run() {
        if (loader.cancelled) return;
        Bitmap bmp = ImageLoader.loadBitmap(loader, url, cacheKey, width, height);
        if (!loader.cancelled) {
            loader.mainHandler.post(new ImageTask(this, target, url, bmp, 0));
        }
    }
}

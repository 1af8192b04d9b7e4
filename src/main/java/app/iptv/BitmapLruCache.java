/*
 * Caches bitmaps in memory under String keys; since sizeOf reports kilobytes, the constructor's
 * limit is a total in kilobytes.
 */
package app.iptv;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapLruCache extends LruCache {
    public BitmapLruCache(int n) {
        super(n);
    }

    // Entry size in kilobytes, at least 1.
    @Override
    public final int sizeOf(Object object, Object object2) {
        String s = (String) object;
        Bitmap bitmap = (Bitmap) object2;
        return Math.max(1, bitmap.getByteCount() / 1024);
    }
}

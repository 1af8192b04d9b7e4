package app.fetch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the cast framework's internal image fetch task (used by its ImagePicker helper):
 * downloads the image at the Uri, downsampled so it fits width x height when both are non-zero.
 */
public final class BitmapFetchTask extends AsyncTask<Uri, Long, Bitmap> {
    public final Context context;
    public final int width;
    public final int height;
    public final Object owner;

    public BitmapFetchTask(Context context, int width, int height, Object owner) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.owner = owner;
    }

    @Override
    protected Bitmap doInBackground(Uri... uris) {
        if (uris.length != 1 || uris[0] == null) return null;
        try (InputStream in = new URL(uris[0].toString()).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null || width <= 0 || height <= 0) return bitmap;
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (Exception e) {
            return null;
        }
    }
}

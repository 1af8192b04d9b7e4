/*
 * Loads remote images into ImageViews through a memory cache, a disk cache of raw bytes and a
 * six-thread pool. display answers from memory on the main thread or queues an ImageLoadTask,
 * which calls loadBitmap. loadBitmap reads a disk entry younger than seven days or downloads
 * through ApiClient and writes the bytes back, then decodes a downsampled bitmap into memory.
 * Failed keys are timestamped so display skips them for a minute, and the cancelled flag stops new
 * work and drops pending results.
 */
package app.iptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.R;

public final class ImageLoader {
    public final ApiClient fetcher;
    public final Context appContext;
    /**
     * Seven days in milliseconds, 604,800,000, the maximum age of a disk entry that is still read.
     */
    private static final long SEVEN_DAYS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Counts downloads that returned bytes, whether or not the disk write worked; every 40th one
     * runs trimDiskCache.
     */
    public final java.util.concurrent.atomic.AtomicInteger writeCount = new java.util.concurrent.atomic.AtomicInteger();
    public final BitmapLruCache memoryCache;
    public final java.io.File diskCacheDir;
    public final ExecutorService executor = Executors.newFixedThreadPool(6);
    public final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
    /**
     * Maps a cache key to the Long time of its last failed load, which isRecentlyFailed reads.
     */
    public final ConcurrentHashMap failUrls = new ConcurrentHashMap();
    /**
     * Holds one lock object per cache key, shared by the read and write blocks in loadBitmap so
     * they never touch the same file at once.
     */
    public final ConcurrentHashMap diskLocks = new ConcurrentHashMap();
    public android.graphics.Bitmap keyVisualBmp;
    public android.graphics.Bitmap logoBmp;
    public volatile boolean cancelled = false;

    public ImageLoader(MainActivity host, ApiClient fetcher) {
        this.appContext = host.getApplicationContext();
        this.fetcher = fetcher;
        // The lesser of 49152 and a sixth of the maximum heap in KB; a 192 MB heap gives 196608 /
        // 6 = 32768.
        int cacheKb = (int)Math.min(48L * 1024L, Runtime.getRuntime().maxMemory() / 1024L / 6L);
        // A small heap still passes at least 4096.
        memoryCache = new BitmapLruCache(Math.max(4096, cacheKb));
        diskCacheDir = new java.io.File(appContext.getCacheDir(), "dal_img_cache");
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
        }
    }

    /**
     * Hashes "url|WxH" with SHA-256 into 64 lowercase hex characters, which also serve as the disk
     * file name. The same URL requested at different sizes gets different keys, so each size is
     * cached separately. If the digest or the encoding throws, the decimal String.hashCode of the
     * same text is used instead.
     */
    public static String cacheKey(String url, int maxW, int maxH) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest((url + "|" + maxW + "x" + maxH).getBytes("UTF-8"))) {
                sb.append(String.format(java.util.Locale.US, "%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf((url + "|" + maxW + "x" + maxH).hashCode());
        }
    }

    /**
     * Returns the decoded bitmap, also stored in the memory cache, or null after recording the key
     * in failUrls.
     */
    public static Bitmap loadBitmap(ImageLoader loader, String url, String key, int maxW, int maxH) {
        byte[] bytes;
        try {
            bytes = null;
            java.io.File cacheFile = new java.io.File(loader.diskCacheDir, key);
            Object lock = new Object();
            // putIfAbsent makes the first thread's lock win; later threads for the same key reuse
            // it.
            Object existing = loader.diskLocks.putIfAbsent(key, lock);
            if (existing != null) lock = existing;
            synchronized (lock) {
                // Only non-empty entries modified within the last seven days are read; older ones
                // are downloaded again and overwritten.
                if (cacheFile.exists() && cacheFile.length() > 0L && cacheFile.lastModified() > System.currentTimeMillis() - ImageLoader.SEVEN_DAYS) {
                    try {
                        java.io.FileInputStream fis = new java.io.FileInputStream(cacheFile);
                        try {
                            int size = (int)cacheFile.length();
                            byte[] chunk = new byte[size];
                            int offset = 0;
                            while (offset < size) {
                                int r = fis.read(chunk, offset, size - offset);
                                if (r < 0) break;
                                offset += r;
                            }
                            // A short read drops the bytes so the image is downloaded instead.
                            if (offset != size) chunk = null;
                            bytes = chunk;
                        }
                        finally {
                            fis.close();
                        }
                    }
                    catch (Exception e) {
                        // an unreadable cache entry is downloaded again
                    }
                }
            }
            if (bytes == null) {
                bytes = loader.fetcher.fetchBytes(url, 12000, 8 * 1024 * 1024);
                if (bytes != null && bytes.length > 0) {
                    Object wl = new Object();
                    Object ewl = loader.diskLocks.putIfAbsent(key, wl);
                    if (ewl != null) wl = ewl;
                    synchronized (wl) {
                        boolean success = false;
                        // write to a temporary file first, then move it over the cache entry
                        java.io.File tmp = new java.io.File(loader.diskCacheDir, key + ".tmp." + Thread.currentThread().getId());
                        try {
                            java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp);
                            try {
                                fos.write(bytes);
                                fos.flush();
                                success = true;
                            }
                            finally {
                                fos.close();
                            }
                        }
                        catch (Exception e) {
                            // a failed write only skips the disk cache
                        }
                        if (success) {
                            // The old entry is deleted first because File.renameTo may fail when
                            // the target exists on some platforms.
                            if (cacheFile.exists()) cacheFile.delete();
                            // If the move fails, the temporary file is removed and the downloaded
                            // bytes are still decoded from memory.
                            if (!tmp.renameTo(cacheFile)) {
                                tmp.delete();
                            }
                        } else if (tmp.exists()) {
                            tmp.delete();
                        }
                    }
                    if (loader.writeCount.incrementAndGet() % 40 == 0) {
                        loader.trimDiskCache();
                    }
                }
            }
            // A null or empty download marks the key as failed, so display skips it for a minute.
            if (bytes == null || bytes.length == 0) {
                loader.failUrls.put(key, System.currentTimeMillis());
                return null;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads width, height and MIME type without allocating pixels.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            int w = bounds.outWidth;
            int h = bounds.outHeight;
            int inSample = 1;
            // Unknown or non-positive sizes on either side leave inSample at 1, decoding at full
            // size.
            if (maxW > 0 && maxH > 0 && w > 0 && h > 0) {
                // Doubles the sample size while the halved image still covers both requested
                // sizes. For 1920x1080 into 400x300: 960x540 fits, so inSample becomes 2; 480x270
                // fails on height, so decoding uses 2.
                while (w / (inSample * 2) >= maxW && h / (inSample * 2) >= maxH) {
                    inSample *= 2;
                }
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = inSample;
            String mime = bounds.outMimeType == null ? "" : bounds.outMimeType.toLowerCase(java.util.Locale.US);
            boolean needsAlpha = url.toLowerCase(java.util.Locale.US).contains(".png") || "image/png".equals(mime) || "image/webp".equals(mime);
            // ARGB_8888 keeps transparency for PNG and WebP; other images use RGB_565, which
            // stores 2 bytes per pixel instead of 4 and has no alpha.
            opts.inPreferredConfig = needsAlpha ? android.graphics.Bitmap.Config.ARGB_8888 : android.graphics.Bitmap.Config.RGB_565;
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            // A null decode, such as from data that is not an image, falls through to the failure
            // mark.
            if (bmp != null) {
                // A success clears any earlier failure for the key.
                loader.failUrls.remove(key);
                loader.memoryCache.put(key, bmp);
                return bmp;
            }
        }
        catch (Exception e) {
            // treated as a failed load below
        }
        loader.failUrls.put(key, System.currentTimeMillis());
        return null;
    }

    /**
     * True only within 60 seconds of the last failure. Older stamps are removed with remove(key,
     * ts), so a newer stamp written meanwhile survives.
     */
    public boolean isRecentlyFailed(String key) {
        Long ts = (Long)failUrls.get(key);
        if (ts == null) return false;
        if (System.currentTimeMillis() - ts < 60000L) return true;
        failUrls.remove(key, ts);
        return false;
    }

    /**
     * Tags the view with the requested URL and shows a cached bitmap at once, or clears the view
     * and queues a background load.
     */
    public void display(ImageView target, String url, int reqW, int reqH) {
        if (target == null) return;
        target.setTag(R.id.pdv_image_url, url == null ? "" : url);
        if (ContentUtils.isPlaceholderImage(url)) {
            target.setImageDrawable(null);
            return;
        }
        // reqW and reqH are part of the key, so they must match the sizes used when the bitmap was
        // stored.
        String key = cacheKey(url, reqW, reqH);
        Bitmap cached = (Bitmap)memoryCache.get(key);
        // A recycled bitmap is passed over and the image is loaded again.
        if (cached != null && !cached.isRecycled()) {
            target.setImageBitmap(cached);
            return;
        }
        // Cleared so that an earlier image does not stay on the view while the new one loads.
        target.setImageDrawable(null);
        // No task is queued after cancellation or within a minute of a failure for this key.
        if (cancelled || isRecentlyFailed(key)) return;
        try {
            executor.execute(new ImageLoadTask(this, url, key, reqW, reqH, target));
        }
        catch (java.util.concurrent.RejectedExecutionException ignored) {
            // the executor is shut down; the view stays empty
        }
    }

    /**
     * Synchronized so that two trims never run at once. Temporary files count toward the total as
     * well.
     */
    public synchronized void trimDiskCache() {
        try {
            java.io.File[] children = diskCacheDir.listFiles();
            if (children == null || children.length == 0) return;
            long total = 0L;
            for (java.io.File f : children) {
                total += f.length();
            }
            if (total <= 67108864L) return;
            // above 64 MB: delete files in sorted order until at most 48 MB remain
            java.util.Arrays.sort(children, new EpisodeOrderComparator(1));
            for (java.io.File f : children) {
                if (total <= 50331648L) {
                    return;
                }
                long len = f.length();
                // A file that cannot be deleted is skipped without lowering the total, so the loop
                // can end above 48 MB.
                if (!f.delete()) continue;
                total -= len;
            }
        }
        catch (Exception e) {
            // trimming is best effort
        }
    }

    /**
     * Decodes the asset once and reuses it until it is recycled. RGB_565 suffices because a JPEG
     * has no alpha. A read error returns null, and the next call tries again.
     */
    public android.graphics.Bitmap loadKeyVisual() {
        if (keyVisualBmp != null && !keyVisualBmp.isRecycled()) return keyVisualBmp;
        try {
            InputStream is = appContext.getAssets().open("web/brand/key-visual.jpg");
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
                keyVisualBmp = BitmapFactory.decodeStream(is, null, opts);
            }
            finally {
                if (is != null) {
                    is.close();
                }
            }
        }
        catch (Exception exception) {
            return null;
        }
        return keyVisualBmp;
    }

    /**
     * Decodes the asset once and reuses it until it is recycled. ARGB_8888 keeps the PNG's
     * transparency. A read error returns null.
     */
    public android.graphics.Bitmap loadLogo() {
        if (logoBmp != null && !logoBmp.isRecycled()) return logoBmp;
        try {
            InputStream is = appContext.getAssets().open("web/brand/logo.png");
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
                logoBmp = BitmapFactory.decodeStream(is, null, opts);
            }
            finally {
                if (is != null) {
                    is.close();
                }
            }
        }
        catch (Exception exception) {
            return null;
        }
        return logoBmp;
    }
}

/*
 * Runs one image load on a worker thread. It takes the dispatcher's per-uri lock and checks the
 * memory cache, then reads the disk cache file or fetches the bytes, and decodes them downsampled
 * to the target size. Cancellation is checked before any work, after the fetch and again on the
 * main thread, each time by comparing sessionString with what the dispatcher holds for the view.
 * Every outcome is posted through mainHandler, where the listener hears complete, failed or
 * cancelled.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One image load, run on an executor of TaskDispatcher: from the disk cache when the file is
 * there, else from the network or the assets (saved to the disk cache first). The result goes to
 * the view on the main thread unless a newer load took the view meanwhile.
 */
public class AdRequest implements Runnable {

    public static final String ASSETS_SCHEME = "assets://";

    public final AdImageLoader loader;
    public final String uri;
    public final String memoryKey;
    public final ImageTarget target;
    public final SessionKey sessionKey;
    /**
     * What the dispatcher holds under sessionKey while this is the view's current load.
     */
    public final String sessionString;
    public final ImageSize targetSize;
    public final ImageOptions options;
    public final ImageLoadListener listener;

    public AdRequest(AdImageLoader loader, String uri, String memoryKey, ImageTarget target,
                     SessionKey sessionKey, String sessionString, ImageSize targetSize, ImageOptions options,
                     ImageLoadListener listener) {
        this.loader = loader;
        this.uri = uri;
        this.memoryKey = memoryKey;
        this.target = target;
        this.sessionKey = sessionKey;
        this.sessionString = sessionString;
        this.targetSize = targetSize;
        this.options = options;
        this.listener = listener;
    }

    /**
     * The disk cache key.
     */
    public String getCacheKey() {
        // The uri alone, so every target size of one image shares one disk file, while memory
        // entries are per size.
        return uri;
    }

    @Override
    public void run() {
        TaskDispatcher dispatcher = loader.dispatcher;
        ReentrantLock keyLock;
        // getKeyLock's map is not thread-safe on its own.
        synchronized (dispatcher.getLock()) {
            keyLock = dispatcher.getKeyLock(uri);
        }
        // Loads of one uri run one after another, so the second finds the first's caches.
        keyLock.lock();
        try {
            // Checked before any I/O, so a view that took a newer load while this one waited for
            // the lock costs no network or disk work.
            if (isCancelled()) {
                postCancelled();
                return;
            }

            CacheSource from = CacheSource.MEMORY_CACHE;
            // Looked up again because an earlier load of the same uri may have filled the cache
            // while this one waited for the lock. memoryKey includes the size, so only a same-size
            // load helps.
            Bitmap bitmap = options.memoryCache ? loader.config.memoryCache.get(memoryKey) : null;
            if (bitmap == null || bitmap.isRecycled()) {
                File file = loader.config.diskCache.getFile(getCacheKey());
                byte[] data = null;
                // A present file was fully written, since save only renames a complete temp file
                // into place.
                if (file.exists()) {
                    from = CacheSource.DISC_CACHE;
                } else {
                    from = CacheSource.NETWORK;
                    if (options.diskCache) {
                        // save copies and closes the stream. If it returns false, no file exists,
                        // so decodeStream's FileInputStream throws and the load ends as IO_ERROR.
                        loader.config.diskCache.save(getCacheKey(), openStream());
                    } else {
                        // Without a disk cache the bytes are held in memory, because decode reads
                        // its input twice.
                        data = readAll(openStream());
                    }
                }
                // The fetch may take up to the read timeout, so the view is checked again before
                // decoding.
                if (isCancelled()) {
                    postCancelled();
                    return;
                }

                bitmap = decode(file, data);
                if (bitmap == null) {
                    postFailed(FailReason.FailType.DECODING_ERROR);
                    return;
                }
                if (options.memoryCache) {
                    // Stored before the main thread rechecks cancellation, so a load cancelled
                    // later still fills the cache for later loads.
                    loader.config.memoryCache.put(memoryKey, bitmap);
                }
            }
            postComplete(bitmap, from);
        } catch (IOException e) {
            AdLog.getInstance().logException(getClass(), e);
            postFailed(FailReason.FailType.IO_ERROR);
        } catch (OutOfMemoryError e) {
            postFailed(FailReason.FailType.OUT_OF_MEMORY);
        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
            postFailed(FailReason.FailType.UNKNOWN);
        } finally {
            // Runs on every path, the early returns included, so waiting loads of the same uri can
            // proceed.
            keyLock.unlock();
        }
    }

    /**
     * True once the view is gone or shows another load (or cancelDisplay was called).
     */
    public boolean isCancelled() {
        return target.isCollected()
                || !sessionString.equals(loader.dispatcher.getSessionString(sessionKey));
    }

    public InputStream openStream() throws IOException {
        if (uri.startsWith(ASSETS_SCHEME)) {
            return loader.config.context.getAssets().open(uri.substring(ASSETS_SCHEME.length()));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        // Any other uri is opened as a URL, with a 5 s connect and a 20 s read timeout.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(20000);
        // Throws for an error status, so no error page is cached as an image.
        return conn.getInputStream();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 32 KiB chunks; the stream is closed even when a read throws.
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Decodes from data when set, else from the file, in the largest power-of-2 reduction that
     * still covers the target (ImageScale.CROP). Null when the data is no image.
     */
    public Bitmap decode(File file, byte[] data) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decodeStream(file, data, opts);
        // With inJustDecodeBounds set, no bitmap is made and only outWidth and outHeight are
        // filled; they stay non-positive when the bytes are no image.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }

        int sample = 1;
        // Example: a 1000x800 image for a 240x200 target goes from sample 1 to 2 (500x400) to 4
        // (250x200). It stops there because 125 is below 240, so the decoded bitmap is 250x200.
        while (opts.outWidth / (sample * 2) >= targetSize.getWidth()
                && opts.outHeight / (sample * 2) >= targetSize.getHeight()) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        // Second pass, with a fresh stream from decodeStream, because the first pass consumed its
        // input.
        return decodeStream(file, data, opts);
    }

    public static Bitmap decodeStream(File file, byte[] data, BitmapFactory.Options opts) throws IOException {
        // Builds a new stream on every call; data wins over file when both are given.
        InputStream in = data != null ? new ByteArrayInputStream(data) : new FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(new FullSkipInputStream(in), null, opts);
        } finally {
            in.close();
        }
    }

    public void postComplete(final Bitmap bitmap, final CacheSource from) {
        loader.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Rechecked here because a newer displayImage may have taken the view between the
                // worker finishing and this runnable running.
                if (isCancelled()) {
                    notifyCancelled();
                    return;
                }
                loader.deliveryCallback.deliver(bitmap, target, from);
                // Removing the session ends the view's pending state, so a later cancelDisplay has
                // nothing of this load to cancel.
                loader.dispatcher.removeSessionString(sessionKey);
                if (listener != null) {
                    listener.onLoadingComplete(uri, target.getView(), bitmap);
                }
            }
        });
    }

    public void postFailed(final FailReason.FailType type) {
        loader.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view is no longer waiting for this load, so it hears nothing more.
                if (isCancelled()) {
                    notifyCancelled();
                    return;
                }
                loader.dispatcher.removeSessionString(sessionKey);
                if (listener != null) {
                    listener.onLoadingFailed(uri, target.getView(), new FailReason(type));
                }
            }
        });
    }

    public void postCancelled() {
        loader.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is drawn; the view keeps what it already shows.
                notifyCancelled();
            }
        });
    }

    public void notifyCancelled() {
        if (listener != null) {
            listener.onLoadingCancelled(uri, target.getView());
        }
    }
}

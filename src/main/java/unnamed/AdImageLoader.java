/*
 * Loads images into ImageViews in three stages: a memory cache lookup on the calling thread, then
 * an AdRequest handed to TaskDispatcher, which reads the disk cache, network or assets off the
 * main thread and posts the result back through mainHandler. When a load starts, the view gets a
 * session string in the dispatcher. A load delivers only while that string is still the view's, so
 * a newer displayImage or cancelDisplay supersedes an older load. init must run once before
 * displayImage.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows images from http(s) and assets:// uris in ImageViews. A decoded image is kept in the
 * memory cache and its file in the disk cache, so showing it again needs no network request.
 * Loading runs on TaskDispatcher's executors; results reach the view on the main thread.
 */
public class AdImageLoader {

    /**
     * Created lazily by getInstance; volatile, so the double-checked lock hands other threads a
     * fully built object.
     */
    public static volatile AdImageLoader instance;

    /**
     * Null until init; displayImage throws while it is null.
     */
    public ImageLoaderConfig config;
    public TaskDispatcher dispatcher;
    /**
     * Bound to the main looper, so AdRequest's posted results run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Numbers the loads, so two loads of one image into one view are told apart.
     */
    public final AtomicInteger loadCount = new AtomicInteger();

    /**
     * Hands a bitmap to its view; called on the main thread.
     */
    public final BitmapDeliveryCallback deliveryCallback = new BitmapDeliveryCallback() {
        @Override
        public void deliver(Bitmap bitmap, ImageTarget target, CacheSource from) {
            AdLog.getInstance().debug(AdImageLoader.class, "image from " + from);
            target.setBitmap(bitmap);
        }
    };

    public static AdImageLoader getInstance() {
        if (instance == null) {
            synchronized (AdImageLoader.class) {
                if (instance == null) {
                    instance = new AdImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first configuration counts.
     */
    public synchronized void init(ImageLoaderConfig config) {
        if (this.config == null) {
            this.dispatcher = new TaskDispatcher(config);
            this.config = config;
        } else {
            AdLog.getInstance().error(getClass(), "AdImageLoader is already initialized.");
        }
    }

    public boolean isInitialized() {
        return config != null;
    }

    public void displayImage(String uri, ImageView imageView) {
        displayImage(uri, imageView, null);
    }

    /**
     * Call on the main thread. The listener hears onLoadingStarted first, then one of complete,
     * failed or cancelled.
     */
    public void displayImage(String uri, ImageView imageView, ImageLoadListener listener) {
        if (config == null) {
            throw new IllegalStateException("AdImageLoader must be initialized before use.");
        }
        ImageTarget target = new ImageViewTarget(imageView);
        SessionKey sessionKey = new SessionKey(target);
        ImageOptions options = config.defaultOptions;

        // An empty uri still clears the view's session, so a pending load for the view ends as
        // cancelled. The listener hears started and then failed with IO_ERROR, and the view keeps
        // its current image.
        if (uri == null || uri.length() == 0) {
            dispatcher.removeSessionString(sessionKey);
            if (listener != null) {
                listener.onLoadingStarted(uri, imageView);
                listener.onLoadingFailed(uri, imageView, new FailReason(FailReason.FailType.IO_ERROR));
            }
            return;
        }

        ImageSize size = getTargetSize(target);
        String memoryKey = getMemoryKey(uri, size);
        // A newer load into the view replaces this string, which cancels the older load.
        String sessionString = memoryKey + "#" + loadCount.incrementAndGet();
        // Registered before the cache lookup. For example, the seventh load overall registers
        // memoryKey + "#7", which always differs from an earlier load of the same image because
        // the counter only grows.
        dispatcher.putSessionString(sessionKey, sessionString);

        if (listener != null) {
            listener.onLoadingStarted(uri, imageView);
        }

        // A hit is delivered at once on the caller's thread and the session is removed, so no
        // AdRequest is made; a recycled bitmap counts as a miss.
        Bitmap bitmap = options.memoryCache ? config.memoryCache.get(memoryKey) : null;
        if (bitmap != null && !bitmap.isRecycled()) {
            deliveryCallback.deliver(bitmap, target, CacheSource.MEMORY_CACHE);
            dispatcher.removeSessionString(sessionKey);
            if (listener != null) {
                listener.onLoadingComplete(uri, imageView, bitmap);
            }
            return;
        }

        dispatcher.dispatchRequest(new AdRequest(this, uri, memoryKey, target, sessionKey, sessionString, size,
                options, listener));
    }

    /**
     * The view's pending load ends with onLoadingCancelled and leaves the view as it is.
     */
    public void cancelDisplay(ImageView imageView) {
        // Before init there is no dispatcher, so nothing is pending and the call does nothing.
        if (dispatcher != null) {
            dispatcher.removeSessionString(new SessionKey(new ImageViewTarget(imageView)));
        }
    }

    /**
     * The target's size, or the screen's where the view's size is not known yet.
     */
    public ImageSize getTargetSize(ImageTarget target) {
        // A view not yet laid out reports 0. On a 1080x1920 screen a 0x0 view is sized 1080x1920,
        // and each side falls back on its own.
        DisplayMetrics metrics = config.context.getResources().getDisplayMetrics();
        int width = target.getWidth() > 0 ? target.getWidth() : metrics.widthPixels;
        int height = target.getHeight() > 0 ? target.getHeight() : metrics.heightPixels;
        return new ImageSize(width, height);
    }

    public static String getMemoryKey(String uri, ImageSize size) {
        // The size is part of the key, so one uri shown at two sizes makes two memory entries.
        return uri + "_" + size;
    }

    /**
     * The uri part of a memory key.
     */
    public static String getUri(String memoryKey) {
        // Cuts at the last '_', the one getMemoryKey puts before the size text.
        return memoryKey.substring(0, memoryKey.lastIndexOf('_'));
    }

    public static class ImageViewTarget extends ViewTarget {

        public ImageViewTarget(ImageView imageView) {
            super(imageView);
        }

        @Override
        public void onDrawableReady(Drawable drawable, View view) {
            ((ImageView) view).setImageDrawable(drawable);
        }

        @Override
        public void onBitmapReady(Bitmap bitmap, View view) {
            ((ImageView) view).setImageBitmap(bitmap);
        }
    }
}

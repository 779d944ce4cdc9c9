/*
 * An immutable settings object built from ImageLoaderConfigBuilder. The builder carries the
 * context, default options, optional disk cache and thread settings; the constructor copies them
 * and then creates the memory cache and two thread pools itself. The memory cache is an
 * LruImageCache wrapped in KeyMatchingCache, whose comparator looks only at the uri part of each
 * key. Both executors are always created here from the same pool size, priority and queue type,
 * which is why both custom flags are fixed to false.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.Executor;

/**
 * Settings of AdImageLoader: caches, default options and executors.
 */
public class ImageLoaderConfig {

    public final Context context;
    public final ImageOptions defaultOptions;
    public final DiskCache diskCache;
    /**
     * Keys are "uri_WxH" (AdImageLoader.getMemoryKey); a new size of a uri replaces the old one.
     */
    public final ImageCache memoryCache;

    public final int threadPoolSize;
    public final int threadPriority;
    public final ThreadPools.QueueType queueType;

    public final Executor networkExecutor;
    public final Executor diskExecutor;
    /**
     * False: the executors are built here, and TaskDispatcher replaces them once shut down.
     */
    public final boolean customNetworkExecutor;
    public final boolean customDiskExecutor;

    public ImageLoaderConfig(ImageLoaderConfigBuilder builder) {
        // The application context is kept so that the config does not hold on to an Activity. The
        // caller's context is used only when getApplicationContext returns null.
        this.context = builder.context.getApplicationContext() != null
                ? builder.context.getApplicationContext() : builder.context;
        this.defaultOptions = builder.defaultOptions;
        this.diskCache = builder.diskCache;
        this.threadPoolSize = builder.threadPoolSize;
        this.threadPriority = builder.threadPriority;
        this.queueType = builder.queueType;

        // An eighth of the heap for decoded images.
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        this.memoryCache = new KeyMatchingCache(new LruImageCache(maxSize), new Comparator<String>() {
            @Override
            public int compare(String key1, String key2) {
                // Keys with the same uri compare as equal whatever their size suffix, which lets
                // KeyMatchingCache treat them as one entry.
                return AdImageLoader.getUri(key1).compareTo(AdImageLoader.getUri(key2));
            }
        });

        this.networkExecutor = ThreadPools.newExecutor(threadPoolSize, threadPriority, queueType);
        // These are two distinct pools of threadPoolSize threads each, so work queued on one never
        // waits behind work on the other.
        this.diskExecutor = ThreadPools.newExecutor(threadPoolSize, threadPriority, queueType);
        this.customNetworkExecutor = false;
        this.customDiskExecutor = false;
    }

    public static class ImageLoaderConfigBuilder {
        public final Context context;
        /**
         * Both ImageOptionsBuilder flags start false, so the default options keep images in
         * neither cache.
         */
        public ImageOptions defaultOptions = new ImageOptions.ImageOptionsBuilder().build();
        /**
         * Stays null unless setDiskCache is called. The thread settings below have no setters and
         * keep these values unless the public fields are assigned directly.
         */
        public DiskCache diskCache;
        public int threadPoolSize = 3;
        /**
         * NORM_PRIORITY - 2 is 3, below the 5 a new thread normally gets.
         */
        public int threadPriority = Thread.NORM_PRIORITY - 2;
        public ThreadPools.QueueType queueType = ThreadPools.QueueType.FIFO;

        public ImageLoaderConfigBuilder(Context context) {
            this.context = context;
        }

        public ImageLoaderConfigBuilder setDefaultOptions(ImageOptions defaultOptions) {
            this.defaultOptions = defaultOptions;
            return this;
        }

        public ImageLoaderConfigBuilder setDiskCache(DiskCache diskCache) {
            this.diskCache = diskCache;
            return this;
        }

        public ImageLoaderConfig build() {
            return new ImageLoaderConfig(this);
        }
    }

    /**
     * Least recently used bitmaps go first once their bytes pass maxSize.
     */
    public static class LruImageCache implements ImageCache {
        public final LruCache<String, Bitmap> cache;

        public LruImageCache(int maxSize) {
            cache = new LruCache<String, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // sizeOf must use the same unit as maxSize, and the byte count here makes the
                    // constructor's heap fraction a byte limit. A single bitmap larger than
                    // maxSize is evicted right after it is put.
                    return bitmap.getByteCount();
                }
            };
        }

        @Override
        public boolean put(String key, Bitmap bitmap) {
            cache.put(key, bitmap);
            // Always reports success, even when LruCache evicts the entry straight away.
            return true;
        }

        @Override
        public Bitmap get(String key) {
            return cache.get(key);
        }

        @Override
        public Bitmap remove(String key) {
            return cache.remove(key);
        }

        @Override
        public Collection<String> keys() {
            // snapshot returns a copy, ordered from least to most recently used. The returned keys
            // do not change as the cache does and can be iterated while the cache is in use.
            return cache.snapshot().keySet();
        }
    }
}

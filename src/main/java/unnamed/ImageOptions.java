/*
 * An immutable pair of cache flags, copied from ImageOptionsBuilder at build time. Later changes
 * to the builder do not affect options already built.
 */
package unnamed;

/**
 * Per-load options: whether a decoded image is kept in the memory cache and a fetched file in the
 * disk cache.
 */
public class ImageOptions {

    public final boolean memoryCache;
    public final boolean diskCache;

    public ImageOptions(ImageOptionsBuilder builder) {
        this.memoryCache = builder.memoryCache;
        this.diskCache = builder.diskCache;
    }

    public static class ImageOptionsBuilder {
        /**
         * Both flags default to false, so options built without calling any setter bypass both
         * caches. ImageLoaderConfigBuilder uses exactly such options as its default.
         */
        public boolean memoryCache = false;
        public boolean diskCache = false;

        public ImageOptionsBuilder setMemoryCache(boolean memoryCache) {
            this.memoryCache = memoryCache;
            return this;
        }

        public ImageOptionsBuilder setDiskCache(boolean diskCache) {
            this.diskCache = diskCache;
            return this;
        }

        public ImageOptions build() {
            return new ImageOptions(this);
        }
    }
}

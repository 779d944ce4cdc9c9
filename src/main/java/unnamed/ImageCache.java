/*
 * The key-to-bitmap store contract. ImageLoaderConfig fills it with an LRU implementation wrapped
 * in KeyMatchingCache.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.Collection;

/**
 * Memory cache of decoded bitmaps.
 */
public interface ImageCache {

    boolean put(String key, Bitmap bitmap);

    /**
     * Returns null when the key is not cached.
     */
    Bitmap get(String key);

    Bitmap remove(String key);

    Collection<String> keys();
}

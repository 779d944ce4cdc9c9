package unnamed;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.Comparator;

/**
 * Decorator for {@link ImageCache}. Provides ability compare keys and replacing
 * old image that matches some condition with new one.<br />
 * <b>NOTE:</b> Type of keys must be {@link String}
 *
 */
public class KeyMatchingCache implements ImageCache {

	public final ImageCache delegate;
	public final Comparator<String> keyComparator;

	/**
	 * @param delegate
	 *            Wrapped cache
	 * @param keyComparator
	 *            Comparator to match keys and replace value for matched keys
	 */
	public KeyMatchingCache(ImageCache delegate, Comparator<String> keyComparator) {
		this.delegate = delegate;
		this.keyComparator = keyComparator;
	}

	@Override
	public boolean put(String key, Bitmap bitmap) {
		// The key scan and removal hold the delegate's lock; the put below runs after it is
		// released.
		synchronized (delegate) {
			String matchedKey = null;
			for (String cachedKey : delegate.keys()) {
				// A comparator result of 0 counts as a match; only the first matching key is
				// removed before the new bitmap is stored.
				if (keyComparator.compare(key, cachedKey) == 0) {
					matchedKey = cachedKey;
					break;
				}
			}
			if (matchedKey != null) {
				delegate.remove(matchedKey);
			}

		}
		return delegate.put(key, bitmap);
	}

	@Override
	public Bitmap get(String key) {
		return delegate.get(key);
	}

	@Override
	public Bitmap remove(String key) {
		return delegate.remove(key);
	}

	@Override
	public Collection<String> keys() {
		return delegate.keys();
	}

}

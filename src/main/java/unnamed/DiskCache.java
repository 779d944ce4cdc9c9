/*
 * Thin subclass of BaseDiskCache that only forwards both constructor forms to it.
 */
package unnamed;

import java.io.File;

public class DiskCache extends BaseDiskCache {

	public DiskCache(File cacheDir) {
		super(cacheDir);
	}

	public DiskCache(File cacheDir, File reserveCacheDir, KeyGenerator fileNameGenerator) {
		super(cacheDir, reserveCacheDir, fileNameGenerator);
	}
}

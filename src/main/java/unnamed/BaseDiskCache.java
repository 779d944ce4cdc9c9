/*
 * Maps a key to a file in the cache directory, or in the reserve directory when the main one
 * cannot be made. Streams are written into those files through a temporary file. The one-argument
 * constructor names files by the md5 of the key through AdPlatform.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Disk cache: one file per key in the cache directory, named by the key generator. Old files are
 * removed by age elsewhere (CleanupTask), not here.
 */
public class BaseDiskCache {

    public final File cacheDir;
    /**
     * Used when cacheDir cannot be made; may be null.
     */
    public final File reserveCacheDir;
    public final KeyGenerator fileNameGenerator;

    public BaseDiskCache(File cacheDir) {
        this(cacheDir, null, new KeyGenerator() {
            @Override
            public String generate(String imageUri) {
                return AdPlatform.getInstance().md5(imageUri);
            }
        });
    }

    public BaseDiskCache(File cacheDir, File reserveCacheDir, KeyGenerator fileNameGenerator) {
        this.cacheDir = cacheDir;
        this.reserveCacheDir = reserveCacheDir;
        this.fileNameGenerator = fileNameGenerator;
    }

    /**
     * The file for the key; it exists only once the key was saved.
     */
    public File getFile(String key) {
        File dir = cacheDir;
        // If both directories fail, dir stays cacheDir, so the returned file lies in a directory
        // that does not exist and opening it for writing throws.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            if (reserveCacheDir != null && (reserveCacheDir.exists() || reserveCacheDir.mkdirs())) {
                dir = reserveCacheDir;
            }
        }
        // The same key always gives the same name, so later loads find the file again.
        return new File(dir, fileNameGenerator.generate(key));
    }

    /**
     * Copies the stream into the key's file and closes the stream. The data goes to a temporary
     * file first, so a failed copy leaves no partial file under the key.
     */
    public boolean save(String key, InputStream in) throws IOException {
        File file = getFile(key);
        // The temp file sits beside the target, as the same name plus ".tmp", so the rename stays
        // within one directory.
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        boolean saved = false;
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closed before the rename so that all bytes are flushed to the temp file.
                out.close();
            }
            // saved stays false if the copy throws or the rename fails; the finally block then
            // deletes the temp file, and it always closes the input.
            saved = tmp.renameTo(file);
        } finally {
            in.close();
            if (!saved) {
                tmp.delete();
            }
        }
        return saved;
    }
}

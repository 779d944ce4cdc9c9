/*
 * Returns the app's internal cache directory from the Context, which the system may clear when
 * storage runs low.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public class CacheDirectoryUtil {

    /**
     * The app's cache directory, used for images when the SDK's own image directory cannot be made.
     */
    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }
}

/*
 * Callback that hands a bitmap to a target, with its cache source.
 */
package unnamed;

import android.graphics.Bitmap;

public interface BitmapDeliveryCallback {

	void deliver(Bitmap bitmap, ImageTarget target, CacheSource from);
}

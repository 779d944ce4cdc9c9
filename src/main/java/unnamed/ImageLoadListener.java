/*
 * Callbacks for loading one image URI into a view: start, failure with a reason, completion with
 * the bitmap, and cancellation.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Listener for image loading process.
 */
public interface ImageLoadListener {

	void onLoadingStarted(String imageUri, View view);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingCancelled(String imageUri, View view);
}

package unnamed;

import android.view.View;

/**
 * Listener for image loading progress.
 */
public interface ImageLoadProgressListener {

	void onLoadingProgress(String imageUri, View view, int current, int total);
}

package unnamed;

import android.graphics.Bitmap;

public interface BitmapPostProcessor {

	/**
	 * Processes the given bitmap.
	 * 
	 * @param bitmap Original bitmap
	 * @return Processed bitmap
	 */
	Bitmap process(Bitmap bitmap);
}

/*
 * An abstraction over a view that receives an image. It reports the size and scale type to decode
 * for, a view hash that SessionKey copies, and whether the view still exists. It accepts the
 * result as either a Drawable or a Bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Where a loaded image is shown.
 */
public interface ImageTarget {

    /**
     * Width and height the image is shown at; 0 or below when unknown.
     */
    int getWidth();

    int getHeight();

    ImageScale getScaleType();

    View getView();

    /**
     * True once the view behind the target is gone.
     */
    boolean isCollected();

    /**
     * Identifies the view, so loads into the same view share one session.
     */
    int getViewHash();

    boolean setDrawable(Drawable drawable);

    boolean setBitmap(Bitmap bitmap);
}

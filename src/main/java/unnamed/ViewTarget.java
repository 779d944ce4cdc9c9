package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * {@link ImageTarget} backed by a weakly referenced {@link View}.
 */
public abstract class ViewTarget implements ImageTarget {

	/**
	 * Held weakly so the target does not keep the view alive. Once collected, sizes read 0 and the
	 * setters return false.
	 */
	public Reference<View> viewRef;
	public boolean useViewSize;

	/**
	 * Constructor; uses the view's actual size where available.
	 * 
	 * @param view
	 *            View to work with
	 */
	public ViewTarget(View view) {
		this(view, true);
	}

	/**
	 * Constructor
	 * 
	 * @param view
	 *            {@link View} to work with
	 * @param useViewSize
	 *            <b>true</b> - {@link #getWidth()}/{@link #getHeight()} returns {@link View} actual width/height if
	 *            actual width/height &gt; 0. If actual width/height &lt;= 0 then
	 *            {@link View} layout_width/layout_height params will be used.<br/>
	 *            <b>false</b> - {@link #getWidth()}/{@link #getHeight()} returns {@link View} layout_width/layout_height
	 *            params.
	 */
	public ViewTarget(View view, boolean useViewSize) {
		if (view == null) throw new IllegalArgumentException("view must not be null");

		this.viewRef = new WeakReference<>(view);
		this.useViewSize = useViewSize;
	}

	@Override
	public int getWidth() {
		View view = viewRef.get();
		if (view != null) {
			final ViewGroup.LayoutParams params = view.getLayoutParams();
			int width = 0;

			// The measured size is skipped for WRAP_CONTENT. The result can then be a negative
			// layout constant (WRAP_CONTENT or MATCH_PARENT), so values of 0 or below mean the
			// size is unknown.
			if (useViewSize && params != null && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
				width = view.getWidth(); // Get actual view width
			}

			if (width <= 0 && params != null) {
				width = params.width; // Get layout width parameter
			}

			return width;
		} else {
			return 0;
		}
	}

	@Override
	public int getHeight() {
		View view = viewRef.get();
		if (view != null) {
			final ViewGroup.LayoutParams params = view.getLayoutParams();
			int height = 0;

			if (useViewSize && params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
				height = view.getHeight(); // Get actual view height
			}

			if (height <= 0 && params != null) {
				height = params.height; // Get layout height parameter
			}

			return height;
		} else {
			return 0;
		}
	}

	@Override
	public ImageScale getScaleType() {
		return ImageScale.CROP;
	}

	@Override
	public View getView() {
		return viewRef.get();
	}

	@Override
	public boolean isCollected() {
		return viewRef.get() == null;
	}

	@Override
	public int getViewHash() {
		View view = viewRef.get();
		// After collection this falls back to the target's own hash, which no longer matches the
		// view's.
		return view == null ? super.hashCode() : view.hashCode();
	}

	@Override
	public boolean setDrawable(Drawable drawable) {
		// Applied only on the main looper. Other threads get a warning and false, and the view is
		// untouched.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			View view = viewRef.get();
			if (view != null) {
				onDrawableReady(drawable, view);
				return true;
			}
		} else {
			AdLog.getInstance().error(getClass(), "Can't set a drawable into view. You should call ImageLoader on UI thread for it.");
		}
		return false;
	}

	@Override
	public boolean setBitmap(Bitmap bitmap) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			View view = viewRef.get();
			if (view != null) {
				onBitmapReady(bitmap, view);
				return true;
			}
		} else {
			AdLog.getInstance().error(getClass(), "Can't set a bitmap into view. You should call ImageLoader on UI thread for it.");
		}
		return false;
	}

	public abstract void onDrawableReady(Drawable drawable, View view);

	public abstract void onBitmapReady(Bitmap bitmap, View view);
}

package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

/**
 * Reports the view as visible once its viewability passes the tracker's threshold, using pixels or
 * percent depending on the tracker's mode.
 */
public class ViewVisibilityTracker {

    public interface ViewVisibilityListener{
        void onVisibilityChanged(boolean visible, int viewability);
    }

    public final ViewAbilityListener viewWrapper;

    public final Handler mainHandler;

    public final ViewVisibilityListener callback;

    public final AdResponse tracker;

    public ViewVisibilityTracker(AdResponse tracker, ViewAbilityListener viewWrapper, ViewVisibilityListener callback) {
        this.tracker = tracker;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.callback = callback;
        this.viewWrapper = viewWrapper;
    }

    public void checkVisibility(){
        try {
            // Sampled now. While it does not pass, each draw reads the viewability again.
            final float viewability;
            final boolean isVisible;

            if (tracker.isPixel()){
                viewability = viewWrapper.getViewAbilityPixel();
                isVisible = viewability >= tracker.pixelThreshold;
            }
            else {
                viewability = viewWrapper.getViewAbilityPercent();
                isVisible = viewability >= tracker.getViewabilityThreshold();
            }

            final ViewTreeObserver.OnDrawListener mOnDrawListener = new ViewTreeObserver.OnDrawListener() {
                // A listener cannot be removed while draws are dispatched, so draws before the
                // posted removal must not post the callback again.
                private boolean posted = false;

                @Override
                public void onDraw() {
                    boolean startTracking;
                    final float viewability;
                    if (tracker.isPixel()){
                        viewability = viewWrapper.getViewAbilityPixel();
                        startTracking = viewability > tracker.pixelThreshold;

                    }
                    else{
                        viewability = viewWrapper.getViewAbilityPercent();
                        startTracking = viewability > tracker.getViewabilityThreshold();
                    }

                    if (startTracking && !posted){
                        posted = true;
                        // The callback and the listener removal run on the main thread, with the
                        // callback first.
                        mainHandler.post(() -> {
                            // Viewability is truncated to int for the callback, e.g. 49.9 becomes
                            // 49.
                            callback.onVisibilityChanged(true, (int) viewability);
                            viewWrapper.getContainerViewTreeObserver().removeOnDrawListener(this);
                        });
                    }
                }
            };

            if (isVisible) {
                callback.onVisibilityChanged(true, (int) viewability);
            } else {
                viewWrapper.getContainerViewTreeObserver().addOnDrawListener(mOnDrawListener);
            }
        }
        catch (Exception e){

        }
    }
}

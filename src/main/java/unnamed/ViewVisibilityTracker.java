/*
 * Reports that an ad view has become visible by comparing either a pixel count or a percentage
 * with the ad response's threshold. checkVisibility takes one reading and calls the listener at
 * once if it passes. Otherwise it registers a draw listener on the container's view tree, which
 * reads again on each draw and, on the first pass, posts the callback and its own removal to the
 * main thread. Only true is ever reported from here.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

/**
 * Reports the view as visible once its viewability passes the ad's threshold, using pixels or
 * percent depending on the ad's mode.
 */
public class ViewVisibilityTracker {

    public interface ViewVisibilityListener{
        void onVisibilityChanged(boolean visible, int viewability);
    }

    public final ViewAbilityListener viewWrapper;

    public final Handler mainHandler;

    public final ViewVisibilityListener callback;

    public final AdResponse adResponse;

    public ViewVisibilityTracker(AdResponse adResponse, ViewAbilityListener viewWrapper, ViewVisibilityListener callback) {
        this.adResponse = adResponse;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.callback = callback;
        this.viewWrapper = viewWrapper;
    }

    public void checkVisibility(){
        try {
            // Sampled now. While it does not pass, each draw reads the viewability again.
            final float viewability;
            final boolean isVisible;

            if (adResponse.isPixel()){
                viewability = viewWrapper.getViewAbilityPixel();
                // The first check passes at exactly the threshold (>=), but draw checks need
                // strictly more (>), so a value equal to the threshold passes now but never on a
                // draw.
                isVisible = viewability >= adResponse.pixelThreshold;
            }
            else {
                viewability = viewWrapper.getViewAbilityPercent();
                isVisible = viewability >= adResponse.getViewabilityThreshold();
            }

            final ViewTreeObserver.OnDrawListener onDrawListener = new ViewTreeObserver.OnDrawListener() {
                // A listener cannot be removed while draws are dispatched, so draws before the
                // posted removal must not post the callback again.
                private boolean posted = false;

                @Override
                public void onDraw() {
                    boolean isVisible;
                    final float viewability;
                    if (adResponse.isPixel()){
                        viewability = viewWrapper.getViewAbilityPixel();
                        isVisible = viewability > adResponse.pixelThreshold;

                    }
                    else{
                        viewability = viewWrapper.getViewAbilityPercent();
                        isVisible = viewability > adResponse.getViewabilityThreshold();
                    }

                    if (isVisible && !posted){
                        posted = true;
                        mainHandler.post(() -> {
                            // The float is truncated, so a viewability of 49.9 is passed as 49.
                            callback.onVisibilityChanged(true, (int) viewability);
                            // Removal runs in the same posted task, right after the listener has
                            // been notified.
                            viewWrapper.getContainerViewTreeObserver().removeOnDrawListener(this);
                        });
                    }
                }
            };

            if (isVisible) {
                // On this path the callback runs on the calling thread, while the draw path always
                // delivers it on the main thread.
                callback.onVisibilityChanged(true, (int) viewability);
            } else {
                viewWrapper.getContainerViewTreeObserver().addOnDrawListener(onDrawListener);
            }
        }
        catch (Exception e){

        }
    }
}

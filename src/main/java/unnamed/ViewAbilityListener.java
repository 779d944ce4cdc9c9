/*
 * The contract an ad view implements to report its on-screen share as a percentage and as a pixel
 * amount.
 */
package unnamed;

import android.view.ViewTreeObserver;

/**
 * How much of an ad view is on screen, and the observer whose draws tell when to measure again.
 */
public interface ViewAbilityListener {

    int getViewAbilityPercent();

    int getViewAbilityPixel();

    ViewTreeObserver getContainerViewTreeObserver();
}

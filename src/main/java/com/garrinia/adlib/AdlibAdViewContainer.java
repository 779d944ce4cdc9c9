/*
 * A FrameLayout that holds banner views from several platforms. New views wait in it invisible,
 * and one of them is switched to when it has an ad. Each view's ready flag records whether it sits
 * here waiting: set when prepared, cleared when its load fails. Switching removes the app's
 * backfill view and has AdPlatform remove the other views. It also records the shown view, which a
 * later failure never removes.
 */
package com.garrinia.adlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.AdLog;
import unnamed.AdPlatform;

/**
 * The layout the app places for banners. The manager adds each platform's view here while it
 * loads, and switches to it once it has an ad; only the shown view stays.
 */
public class AdlibAdViewContainer extends FrameLayout {

    /**
     * Number of platforms in the manager's rotation.
     */
    public int adsCount = 0;

    /**
     * The view last switched to, or null.
     */
    public SubAdlibAdViewCore currentView = null;

    public AdlibAdViewContainer(Context context) {
        super(context);
    }

    public AdlibAdViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdlibAdViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only logged here; release sets it back to 0.
     */
    public void setAdsCount(int count) {
        this.adsCount = count;
    }

    /**
     * Adds the view while its ad loads. It stays invisible until switchAdView shows it.
     */
    public void prepareAdView(SubAdlibAdViewCore view, String code) {
        AdLog.getInstance().debug(getClass(), "prepareAdView : " + code + " / " + adsCount);

        // A view already in this container is not added again; it only has its ready flag set.
        if (view.getParent() != this) {
            view.setVisibility(View.INVISIBLE);
            addView(view);
        }
        view.ready = true;
    }

    /**
     * Shows the view and removes every other child. The banner plays the manager's animation on its
     * own ad (AdlibAdBanner.animateIn), so the switch itself is plain.
     */
    public void switchAdView(SubAdlibAdViewCore view, String code) {
        AdLog.getInstance().debug(getClass(), "switchAdView : " + code);

        // A view switched to without being prepared is added first, so the rest of the switch
        // always finds it in this container.
        if (view.getParent() != this) {
            prepareAdView(view, code);
        }

        // The backfill is the app's view: it is only taken off, so that it shows again when the
        // manager adds it back.
        View backfill = findViewWithTag("adlibBackfill");
        // findViewWithTag also searches deeper descendants, so the parent check makes sure only a
        // backfill that is a direct child is removed.
        if (backfill != null && backfill.getParent() == this) {
            removeView(backfill);
        }

        AdPlatform.getInstance().destroyOtherViews(view, this);
        currentView = view;
    }

    /**
     * A view that failed while loading is taken off. The view on show keeps its last ad.
     */
    public void onAdFailed(SubAdlibAdViewCore view, String code) {
        AdLog.getInstance().debug(getClass(), "onAdFailed : " + code);

        // A failure reported by the view on show changes nothing: it stays in the container and
        // stays ready.
        if (view == currentView) {
            return;
        }

        if (view.getParent() == this) {
            removeView(view);
        }
        view.ready = false;
    }

    /**
     * Resets all three so the container can be filled again from empty.
     */
    public void release() {
        removeAllViews();
        currentView = null;
        adsCount = 0;
    }
}

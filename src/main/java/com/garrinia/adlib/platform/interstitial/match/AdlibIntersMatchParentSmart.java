/*
 * An exchange interstitial that the app places in its own layout. The ad is loaded before the view
 * is attached; onAttachedToWindow shows it and reports INTERSTITIAL_SHOWED, and
 * onDetachedFromWindow reports INTERSTITIAL_CLOSED. Both reports go to the handler set with
 * setIntersHandler. Whether anything is on show is judged by whether webView or imageView exists.
 */
package com.garrinia.adlib.platform.interstitial.match;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.garrinia.adlib.AdlibManagerCore;
import com.garrinia.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;

/**
 * The interstitial handed to the app as a view that fills its parent (MATCH_PARENT_MODE). It
 * loads its content when the app attaches it, and tells the interstitial handler when it is
 * shown (INTERSTITIAL_SHOWED) and taken off again (INTERSTITIAL_CLOSED).
 */
public class AdlibIntersMatchParentSmart extends AdlibAdInterstitialExchange {

    /**
     * While this is null, both notifications are dropped.
     */
    public Handler intersHandler = null;

    public AdlibIntersMatchParentSmart(Context context, String adlibKey) {
        super(context, adlibKey);
        // Before loadAd, so the ad views are made to fill this view.
        sizeToMatchParent(true);
    }

    public void setIntersHandler(Handler handler) {
        this.intersHandler = handler;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Detaching releases the ad views, so a view attached again has nothing to show.
        if (webView != null || imageView != null) {
            // loadContent sizes again in MATCH_PARENT_MODE by putting plain ViewGroup.LayoutParams
            // on this view, which the parent cannot measure; the parent's own ones are put back.
            ViewGroup.LayoutParams params = getLayoutParams();
            loadContent();
            setLayoutParams(params);
            // Sent on every attach that still has ad views, so re-attaching before a detach has
            // released them reports a show again.
            notifyHandler(AdlibManagerCore.INTERSTITIAL_SHOWED);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Checked before super, because the detach releases the ad views and would make this false
        // afterwards.
        boolean wasShown = webView != null || imageView != null;

        super.onDetachedFromWindow();

        if (wasShown) {
            notifyHandler(AdlibManagerCore.INTERSTITIAL_CLOSED);
        }
    }

    public void notifyHandler(int what) {
        if (intersHandler != null) {
            // obj is always "ADLIBr" here, unlike the dialog activity, which can also send
            // "HOUSE".
            intersHandler.sendMessage(Message.obtain(intersHandler, what, "ADLIBr"));
        }
    }
}

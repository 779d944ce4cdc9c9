/*
 * Base LinearLayout for a single ad network's view. Subclasses implement query and report through
 * the shared Handler with message codes 0 (got ad), 1 (query), -1 (failed) and 2 (clicked).
 * Viewability numbers and the container's ViewTreeObserver are delegated to the parent listener,
 * which must be set before those are asked for. The key, platform name and vertical alignment are
 * plain settable state.
 */
package com.garrinia.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import unnamed.ViewAbilityListener;

public abstract class SubAdlibAdViewCore extends LinearLayout implements ViewAbilityListener {
    public static final int SIZE_BANNER = 1;
    public static final int SIZE_HALF = 2;

    public int bannerSize = SIZE_BANNER;

    public ViewAbilityListener parentListener;

    public String adlibKey;
    public String platformName;

    public Handler handler;
    public String align = "top";
    public boolean ready = false;

    public SubAdlibAdViewCore(Context context) {
        this(context, null);
    }

    public SubAdlibAdViewCore(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Dropping the handler silences gotAd, queryAd, failed and clicked, since each checks it for
     * null.
     */
    public void clearAdView() {
        handler = null;
    }

    public abstract void query();

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void setAdlibKey(String adlibKey) {
        this.adlibKey = adlibKey;
    }

    public String getAdlibKey() {
        return this.adlibKey;
    }

    public void setPlatformName(String name) {
        this.platformName = name;
    }

    public String getPlatformName() {
        return this.platformName;
    }

    public void setParentContainerViewAbilityListener(ViewAbilityListener listener) {
        parentListener = listener;
    }

    @Override
    public ViewTreeObserver getContainerViewTreeObserver() {
        // This throws NullPointerException if setParentContainerViewAbilityListener was never
        // called, and so do both viewability getters below.
        return parentListener.getContainerViewTreeObserver();
    }

    public void gotAd() {
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, 0));
        }
    }

    public void queryAd() {
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, 1));
        }
    }

    public void failed() {
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, -1));
        }
    }

    public void clicked() {
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, 2));
        }
    }

    /**
     * Only "bottom" and "center" change gravity; "top" or any other value is stored but leaves the
     * current gravity as it is. A null value throws on equals.
     */
    public void setVAlign(String value) {
        this.align = value;
        if (align.equals("bottom")) {
            setGravity(Gravity.BOTTOM);
        } else if (align.equals("center")) {
            setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    // ViewAbilityListener
    @Override
    public int getViewAbilityPercent() {
        return parentListener.getViewAbilityPercent();
    }

    @Override
    public int getViewAbilityPixel() {
        return parentListener.getViewAbilityPixel();
    }

    @Deprecated
    public void loadInterstitial(Context currContext, Handler fillHandler) {

    }

    public static void loadInterstitial(Context currContext, Handler fillHandler, String imgUrl) {

    }

    public static void loadInterstitial(
            Context currContext, AdlibManagerCore core, Long timeToLogIntervalAsException, Handler fillHandler, String imgUrl) {
    }
}

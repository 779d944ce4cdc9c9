/*
 * A timer-thread TimerTask. On each tick while the manager still has a context, it posts a
 * BannerRefreshRunnable to the main thread.
 */
package com.garrinia.adlib;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * Timer-thread task. It only posts the banner request to the main thread.
 */
public class BannerRefreshTask
        extends TimerTask {
    public final AdlibManager manager;

    public BannerRefreshTask(AdlibManager manager) {
        this.manager = manager;
    }

    public void run() {
        // Skips the tick once onDestroy has cleared the context.
        if (this.manager.context == null) {
            return;
        }
        // A main-looper Handler is made on every tick, because the timer thread has no looper of
        // its own.
        new Handler(Looper.getMainLooper())
                .post(new BannerRefreshRunnable(this));
    }
}

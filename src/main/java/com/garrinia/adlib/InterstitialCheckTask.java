/*
 * A timer-thread TimerTask. While the manager still has a context, each tick posts an
 * InterstitialCheckRunnable to the main looper.
 */
package com.garrinia.adlib;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * Timer-thread task. refreshInterstitialData creates a Handler, so the check is posted to the main
 * looper.
 */
public class InterstitialCheckTask
        extends TimerTask {
    public final AdlibManager manager;

    public InterstitialCheckTask(AdlibManager manager) {
        this.manager = manager;
    }

    public void run() {
        // Skips the tick once onDestroy has cleared the context.
        if (this.manager.context == null) {
            return;
        }
        // The post is what moves the check off the timer thread.
        new Handler(Looper.getMainLooper())
                .post(new InterstitialCheckRunnable(this));
    }
}

/*
 * The main-thread half of the interstitial timer, posted by InterstitialCheckTask. It decides from
 * the manager's timer start time, its isShownWithin check and its pause flag whether to call
 * refreshInterstitialData.
 */
package com.garrinia.adlib;

import java.util.Date;

import unnamed.AdLog;
import unnamed.AdPlatform;

public class InterstitialCheckRunnable
        implements Runnable {
    public final InterstitialCheckTask task;

    public InterstitialCheckRunnable(InterstitialCheckTask task) {
        this.task = task;
    }

    public void run() {
        // Refreshes always during the first showTerm seconds after the timer starts, and later
        // only if an interstitial was shown in the last showTerm. Example: showTerm 60 → later
        // ticks refresh only if an interstitial was shown under 60 s ago.
        long showTerm = AdPlatform.getInstance().getAdConfig().getShowTerm() * 1000L;
        long now = new Date().getTime();
        boolean isContinued;
        // Both sides are milliseconds since the epoch, so interstitialTimerStart must be stored in
        // that unit.
        if (now < this.task.manager.interstitialTimerStart + showTerm) {
            isContinued = true;
        } else {
            isContinued = this.task.manager.isShownWithin(showTerm);
        }
        AdLog.getInstance().info(getClass(), "[mIntersTask] isPauseInterstitial : " + this.task.manager.isPauseInterstitial + ", isContinued : " + isContinued);
        // While interstitials are paused no refresh happens, but the timer keeps ticking.
        if ((!this.task.manager.isPauseInterstitial) && (isContinued)) {
            this.task.manager.refreshInterstitialData();
        }
    }
}

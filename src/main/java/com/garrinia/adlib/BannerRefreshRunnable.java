/*
 * Runs on the main thread, posted by BannerRefreshTask. It repeats the last dynamic banner request
 * with the type, size and handler kept on AdlibManager.
 */
package com.garrinia.adlib;

public class BannerRefreshRunnable
        implements Runnable {
    public final BannerRefreshTask task;

    public BannerRefreshRunnable(BannerRefreshTask task) {
        this.task = task;
    }

    public void run() {
        AdlibManager manager = this.task.manager;
        // The type, width and height saved by refreshDynamicBannerView.
        manager.requestDynamicAd(manager.dynamicBannerType, manager.dynamicBannerWidth, manager.dynamicBannerHeight, manager.dynamicBannerHandler);
    }
}

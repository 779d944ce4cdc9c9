package com.garrinia.adlib;

public class BannerRefreshRunnable
        implements Runnable {
    public final BannerRefreshTask task;

    public BannerRefreshRunnable(BannerRefreshTask task) {
        this.task = task;
    }

    public void run() {
        AdlibManager manager = this.task.manager;
        // loadCount and errorCount are the counts saved by refreshDynamicBannerView.
        manager.requestDynamicAd(manager.cycleCount, manager.loadCount, manager.errorCount, manager.uiHandler);
    }
}

/*
 * Keeps one interstitial ad as JSON and shows it through AdlibDialogActivity. requestInterstitial
 * either reuses a cached ad younger than ten minutes or loads one with InterstitialViewLoader, and
 * reports to the caller's Handler with message 1 (loaded) or -1 (failed). isLoadedInterstitial
 * checks context, network and age, and showInterstitial launches the dialog activity only when
 * that check passes. The lifecycle methods rebind or clear the shared context that all three read.
 * onResume also starts the refresh thread once a container exists, onPause stops it, and onDestroy
 * detaches the manager from AdPlatform.
 */
package com.garrinia.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewTreeObserver;

import com.garrinia.adlib.platform.AdlibAdConstants;

import java.util.Date;

import org.json.JSONObject;

import unnamed.AdLog;
import unnamed.AdNetworkCodes;
import unnamed.AdPlatform;
import unnamed.InterstitialViewLoader;

/**
 * Preloads an interstitial ad, keeps it for up to ten minutes, and launches the dialog
 * activity to show it.
 */
public class AdlibInterstitialManager extends AdlibManagerCore {

    /**
     * The key stored here is what initPlatform hands to AdPlatform.refreshConfig, so set it before
     * that call.
     */
    public AdlibInterstitialManager(String adlibKey) {
        this.adlibKey = adlibKey;
    }

    public AdlibInterstitialManager() {
        super();
    }

    @Override
    public void setAdlibKey(String adlibKey) {
        this.adlibKey = adlibKey;
    }

    @Override
    public void initPlatform(Context currContext) {
        // Passes this manager and its key to AdPlatform; onDestroy later calls detachCore with the
        // same instance.
        AdPlatform.getInstance().refreshConfig(currContext, adlibKey, this);
    }

    // Activity functions
    @Override
    public void onPause(final Context currContext) {
        // The lifecycle methods and loadDefaultAd all lock on this, so they never interleave on
        // one manager; exceptions are logged, not rethrown.
        synchronized (this) {
            try {
                pauseAllAdViews();
                stopRefresh();
            } catch (Exception e) {
                AdLog.getInstance().reportException(getClass(), e);
            }
        }
    }

    @Override
    public void onResume(final Context currContext) {
        synchronized (this) {
            try {
                resumeAllAdViews();

                // context is stored after the views resume; requestInterstitial,
                // isLoadedInterstitial and showInterstitial all read it, and isLoadedInterstitial
                // reports false while it is null.
                this.context = currContext;

                onContainerBound();
            } catch (Exception e) {
                AdLog.getInstance().reportException(getClass(), e);
            }
        }
    }

    @Override
    public void onDestroy(final Context currContext) {
        synchronized (this) {
            try {
                // Teardown runs container first, then clears context, so after destroy
                // isLoadedInterstitial returns false and showInterstitial does nothing.
                destroyAdsContainer();

                this.context = null;

                AdPlatform.getInstance().detachCore(this);
            } catch (Exception e) {
                AdLog.getInstance().reportException(getClass(), e);
            }
        }
    }

    @Override
    public void onResume(final Context currContext, final Handler handler) {
        synchronized (this) {
            try {
                // Same as onResume(Context), except it first stores the handler in the inherited
                // fillHandler field.
                this.fillHandler = handler;

                resumeAllAdViews();

                this.context = currContext;

                onContainerBound();
            } catch (Exception e) {
                AdLog.getInstance().reportException(getClass(), e);
            }
        }
    }

    @Override
    public void loadSizedAd() {

    }

    @Override
    public void loadDefaultAd()
    {
        synchronized (this) {
            // This runs only once per instance. Later calls return early while platformsLoaded
            // stays true.
            if (platformsLoaded) {
                return;
            }

            // Resets the rotation to index 0 with request time 0, then installs a single ADLIB
            // entry.
            platformIndex = 0;
            nextRequestTime = 0;
            platforms.clear();
            platforms.add(new PlatformEntry(AdNetworkCodes.codeByName.get("ADLIB"), 20));
            platformsLoaded = true;
        }
    }

    @Override
    public ViewTreeObserver getContainerViewTreeObserver() {
        return adsContainer.getViewTreeObserver();
    }

    @Override
    public void onContainerBound() {
        // The null check on refreshThread keeps repeated onResume calls from starting a second
        // loop thread; nextRequestTime is reset to 0 before the new loop starts.
        if (adsContainer != null && refreshThread == null) {
            nextRequestTime = 0;
            refreshThread = new PlatformLoopThread();
            refreshThread.start();
        }
    }

    public void requestInterstitial(Handler handler) {
        preloadHandler = handler;
        // The key is this manager's toString plus "_preload"; showInterstitial passes the same
        // toString as the amc extra.
        AdPlatform.getInstance().registerHandler(this.toString() + "_preload", preloadHandler);
        long currTime = new Date().getTime();
        if (interstitialAdJson != null) {
            long adDate;
            try {
                adDate = interstitialAdJson.getLong("adDate");
            } catch (Exception e) {
                adDate = 0L;
            }
            // 1000 * 60 * 10 = 600,000 ms, or ten minutes. A missing adDate counts as 0, so that
            // ad is always treated as expired.
            if (currTime - adDate > 1000 * 60 * 10) {
                interstitialAdJson = null;
            } else {
                // A fresh cached ad is reused, and the handler hears it is loaded.
                if (preloadHandler != null) {
                    preloadHandler.sendMessage(Message.obtain(preloadHandler, 1, "ADLIBr"));
                }
                return;
            }
        }

        // A Handler built without a Looper binds to the calling thread's looper, so
        // requestInterstitial must run on a thread that has one, such as the main thread.
        Handler loadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 1 caches the loaded ad and forwards 1 to the caller. -1 is forwarded as is.
                // Other codes are ignored.
                switch (msg.what) {
                    case 1:
                        // The loaded ad replaces any cached one; its adDate field is what the
                        // ten-minute checks read.
                        interstitialAdJson = (JSONObject) msg.obj;
                        if (preloadHandler != null) {
                            preloadHandler.sendMessage(Message.obtain(preloadHandler, 1, "ADLIBr"));
                        }

                        break;
                    case -1:
                        if (preloadHandler != null) {
                            preloadHandler.sendEmptyMessage(-1);
                        }

                        break;
                }
            }
        };


        // The loader uses the context from the last onResume and reports back through loadHandler.
        InterstitialViewLoader loader = new InterstitialViewLoader(context, this, false, false, false);
        loader.load(loadHandler);
    }

    /**
     * Besides checking, this clears an ad older than ten minutes.
     */
    public boolean isLoadedInterstitial() {
        // Checks run in order: no context, no network, no ad, then age. For example, an ad with an
        // adDate nine minutes old passes, while at 600,001 ms old it is cleared.
        if (context == null) {
            return false;
        }

        if (!AdPlatform.getInstance().isNetworkConnected(context)) {
            return false;
        }

        if (interstitialAdJson == null) {
            return false;
        } else {
            long currTime = new Date().getTime();
            long adDate;
            try {
                adDate = interstitialAdJson.getLong("adDate");
            } catch (Exception e) {
                adDate = 0L;
            }
            if (currTime - adDate > 1000 * 60 * 10) {
                interstitialAdJson = null;
                return false;
            }
        }
        return true;
    }

    public void showInterstitial() {
        if (!this.isLoadedInterstitial()) {
            return;
        }

        // These defaults survive a parse failure: adMode stays 0 and data stays null, and the
        // dialog still launches.
        int adMode = 0;
        String data = null;
        try {
            adMode = interstitialAdJson.getInt("adMode");
            // Only the exchange mode carries an adData object, which is sent on as a JSON string
            // in the data extra.
            if (adMode == AdlibAdConstants.REQ_INTERSTITIAL_EXCHANGE_AD) {
                data = interstitialAdJson.getJSONObject("adData").toString();
            }
        } catch (Exception e) {
            // ignore
        }


        try {
            // With a non-Activity context nothing launches, and the ad stays cached. Otherwise
            // it is cleared first, so each loaded ad shows at most once.
            if (context instanceof Activity) {
                interstitialAdJson = null;
                Bundle bundle = new Bundle();
                bundle.putString("type", "interstitial");
                bundle.putBoolean("isFull", true);
                bundle.putString("amc", this.toString());
                bundle.putBoolean("preload", true);
                bundle.putString("mediaKey", this.getAdlibKey());
                bundle.putInt("adMode", adMode);
                bundle.putString("data", data);

                // Because this starts from an Activity context, the intent needs no NEW_TASK flag.
                Intent intent = new Intent(context, AdlibDialogActivity.class);
                intent.putExtras(bundle);
                ((Activity) context).startActivity(intent);
            }
        } catch (Exception e) {
            // ignore
        }
    }
}

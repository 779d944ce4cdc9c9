/*
 * Serves ads for one key. The lifecycle callbacks start and stop a banner refresh timer, an
 * interstitial check timer and a platform loop thread. Loaders answer through Android Handler
 * messages, where what 1 means success and -1 means failure. onPlatformSelected stores the server
 * reply as the banner schedule "sch" and the interstitial schedule "isch" under the key, then sets
 * bLoaded. loadDefaultAd, loadSizedAd, loadScheduleSettings and loadInterstitialSort later read
 * those stored strings back into the platform lists. A preloaded interstitial in
 * interstitialAdJson and a dialog ad in dialogAdJson are each used up by one show and are treated
 * as stale once they are more than 600000 ms old.
 */
package com.garrinia.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garrinia.adlib.dlg.AdlibDialogAd;
import com.garrinia.adlib.dlg.AdlibDialogAdListener;
import com.garrinia.adlib.platform.AdlibAdConstants;
import com.garrinia.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.garrinia.adlib.platform.interstitial.match.AdlibIntersMatchParentSmart;
import com.garrinia.adlib.report.ReportManager;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdDialogManager;
import unnamed.AdLoader;
import unnamed.AdLog;
import unnamed.AdPlatform;
import unnamed.AdUtils;
import unnamed.ConfigModel;
import unnamed.DialogRule;
import unnamed.InterstitialActivityLoader;
import unnamed.InterstitialViewLoader;
import unnamed.JsonConverter;

/**
 * Drives banner rotation, interstitial loading and dialog ads for one key held in adlibKey. The
 * lifecycle callbacks lock on this instance.
 */
public class AdlibManager extends AdlibManagerCore
{
    /**
     * Both constructors set this to false and onPlatformSelected sets it to true.
     * startScheduledLoad refuses to run until it is true.
     */
    public boolean bLoaded = false;
    /**
     * Set to true by onPause and to false by both onResume overloads.
     */
    public boolean isPauseAdView = false;
    /**
     * onResume reads this before it is cleared, to decide whether to restart the banner timer.
     */
    public boolean isPauseInterstitial = false;
    /**
     * loadInterstitialSort sets this when no "isch" string is stored yet. retryPendingLoad replays
     * the interstitial load once onPlatformSelected has stored one.
     */
    public boolean interstitialLoadPending = false;
    /**
     * True in timer mode, set by requestInterstitial(). False for a one-shot preload, set by
     * requestInterstitial(Handler). It decides whether a cached ad can expire in
     * isLoadedInterstitial and whether showInterstitial restarts the timer.
     */
    public boolean mbRequestInters = false;
    /**
     * isFull and isPortrait keep the arguments of the last loadFullInterstitialAd call, so
     * retryPendingLoad can repeat it.
     */
    public boolean isFull = false;
    public boolean isPortrait = false;
    /**
     * Position in interstitialPlatforms that loadNextInterstital tries next. Each
     * loadFullInterstitialAd overload resets it to 0.
     */
    public int interstitialPlatformIndex = 0;
    /**
     * Reset to 0 whenever loadDefaultAd or loadSizedAd rebuilds the banner list.
     */
    public int nFailCount = 0;
    /**
     * Wall-clock milliseconds of the latest startInterstitialTimer call.
     */
    public long interstitialTimerStart = 0;

    /**
     * A null key is ignored. Passing the key already held does nothing. Only a different key, or
     * the first one, triggers initPlatform with the current context.
     */
    @Override
    public void setAdlibKey(String adlibKey)
    {
        if (adlibKey == null)
            return;

        if (this.adlibKey == null || this.adlibKey.equals(adlibKey) == false) {
            this.adlibKey = adlibKey;
            initPlatform(context);
        }

    }

    /**
     * The key is stored directly, without running initPlatform as setAdlibKey would.
     */
    public AdlibManager(String adlibKey)
    {
        bLoaded = false;
        this.adlibKey = adlibKey;
    }

    /**
     * The first character picks the test against AdlibConfig's apiLevel. "x" always matches and an
     * unknown code never matches. Example: with apiLevel 21, ">=19" parses 19 and matches, while
     * "<=19" does not. A number that cannot be parsed becomes -1. An empty condition throws from
     * substring.
     */
    public final boolean containsCoordinates(String condition)
    {
        boolean isContained = false;
        boolean isValidVersion;
        int version;

        String conditionCode = condition.substring(0, 1);

        if (conditionCode.equals("x"))
            isContained = true;
        else if (conditionCode.equals("<"))
        {
            // For "<" and ">", the number starts at the third character, so "<=19" yields 19 and
            // an operator that is one character long is cut off.
            try {
                version = Integer.parseInt(condition.substring(2));
            } catch (Exception e) {
                version = -1;
            }

            isValidVersion = (AdlibConfig.getInstance().apiLevel <= version);

            if (isValidVersion)
                isContained = true;
            else
                isContained = false;
        }
        else if (conditionCode.equals(">"))
        {
            try {
                version = Integer.parseInt(condition.substring(2));
            } catch (Exception e) {
                version = -1;
            }

            isValidVersion = (AdlibConfig.getInstance().apiLevel >= version);

            if (isValidVersion)
                isContained = true;
            else
                isContained = false;
        }
        else if (conditionCode.equals("="))
        {
            // For "=", the number starts at the second character: "=21" yields 21, and a match
            // needs apiLevel to be exactly 21.
            try {
                version = Integer.parseInt(condition.substring(1));
            } catch (Exception e) {
                version = -1;
            }

            isValidVersion = (AdlibConfig.getInstance().apiLevel == version);

            if (isValidVersion)
                isContained = true;
            else
                isContained = false;
        }

        return isContained;
    }

    /**
     * Both ends are included: (1, 100) gives one of 100 values. The callers treat the result as a
     * percentage roll that passes when it is <= rate, so a rate of 30 passes 30 of the 100 values.
     * If max is below min, nextInt receives a bound of zero or less and throws
     * IllegalArgumentException.
     */
    public final int randomInRange(int min, int max)
    {
        return new Random().nextInt((max - min) + 1) + min;
    }

    /**
     * Finds loadInterstitial(Context, Handler, String) on the class configured for the key. Returns
     * null and posts -1 to fullInterstitialHandler (when set) if no class name is configured or the
     * lookup fails.
     */
    public final Method findInterstitialMethod(String key)
    {
        Method method = null;

        String className = AdlibConfig.getInstance().getPlatformClass(key);

        // When the class name is empty but no fullInterstitialHandler is set, execution continues
        // to Class.forName(""). That throws ClassNotFoundException, which is logged, and null is
        // returned.
        if (className.isEmpty() && fullInterstitialHandler != null) {
            Message msg = Message.obtain(fullInterstitialHandler, -1, "[SubAdlibAdView BindPlatform Error] " + AdlibConfig.getInstance().getPlatformName(key));
            fullInterstitialHandler.sendMessage(msg);

            return method;
        }

        try {
            Class cls = Class.forName(className);

            // The target must be a public method with exactly this signature. loadNextInterstital
            // calls it with this manager as the receiver, and Java reflection ignores the receiver
            // when the method is static.
            method = cls.getMethod("loadInterstitial", Context.class, Handler.class, String.class);
        } catch (ClassNotFoundException cnfe) {
            AdLog.getInstance().reportException(getClass(), cnfe);
        } catch (NoSuchMethodException nsme) {
            AdLog.getInstance().reportException(getClass(), nsme);
        }

        // This is reached after either lookup exception. The error text then differs from the
        // empty-name case above.
        if (method == null && fullInterstitialHandler != null) {
            Message msg = Message.obtain(fullInterstitialHandler, -1, "[SubAdlibAdView Empty] " + AdlibConfig.getInstance().getPlatformName(key));
            fullInterstitialHandler.sendMessage(msg);
        }

        return method;
    }

    public final void refreshInterstitialData()
    {
        // The cached ad is kept while it is at most 600000 ms old. Example: an adDate 10 minutes
        // and 1 ms ago clears the cache and a new fetch follows. A missing adDate reads as 0, so
        // that ad always counts as stale.
        if (interstitialAdJson != null) {
            long date = 0;
            try {
                date = interstitialAdJson.getLong("adDate");
            } catch (Exception e) {
                date = 0;
            }

            Date now = new Date();
            if (now.getTime() - date > 600000L) {
                interstitialAdJson = null;
            } else {
                return;
            }
        }

        // new Handler() binds to the Looper of the calling thread, so this method must run on a
        // thread that has one.
        Handler handler = new Handler() {

            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Only a success reply replaces the cache. A failure leaves
                        // interstitialAdJson null, so the next tick tries again.
                        interstitialAdJson = (JSONObject) msg.obj;
                        break;
                }
            }
        };


        // The handler is built before this check. With no context, nothing is fetched and
        // interstitialAdJson stays null until the next call.
        if (context == null)
            return;

        // The third boolean is set only on this call path; the other InterstitialViewLoader calls
        // pass false there.
        InterstitialViewLoader interstitialViewLoader = new InterstitialViewLoader(context, this, false, false, true);

        interstitialViewLoader.load(handler);
    }

    public final void resumeInterstitial()
    {
        isPauseInterstitial = false;
    }

    public void pauseInterstitial()
    {
        // Read and cleared by onResume.
        isPauseInterstitial = true;
    }

    @Override
    public void onPause(Context context)
    {
        synchronized (this)
        {
            try {
                // onPause pauses the ad views before the end popup and end interstitial may be
                // shown, and it stops both timers last.
                isPauseAdView = true;

                pauseInterstitial();
                pauseAllAdViews();

                // The end popup and end interstitial are shown only when the Activity itself is
                // finishing, not on an ordinary pause.
                if (context instanceof Activity) {
                    if (((Activity) context).isFinishing()) {
                        AdPlatform.getInstance().showEndPopup(this, context);
                        AdPlatform.getInstance().showEndInterstitial(this, context);
                    }
                }

                // Stopping the loop thread and the banner timer here means no refresh runs while
                // paused. onResume restarts them through onContainerBound and startBannerTimer.
                stopRefresh();
                stopBannerTimer();
            } catch (Exception e) {
                AdLog.getInstance().reportException(getClass(), e);
            }
        }
    }

    @Override
    public void onResume(Context context)
    {
        synchronized (this)
        {
            try
            {
                isPauseAdView = false;

                // The banner timer restarts only if interstitials were paused. startBannerTimer
                // still needs a positive width and height from refreshDynamicBannerView.
                if (isPauseInterstitial == true)
                {
                    startBannerTimer();
                }

                // This clears the flag only after it was read above, so the restart decision uses
                // the state left by onPause.
                resumeInterstitial();

                resumeAllAdViews();

                // The context is stored before onContainerBound, which starts the platform loop
                // thread only when a container exists and no thread is running.
                this.context = context;

                onContainerBound();
            }
            catch (OutOfMemoryError out)
            {
                // On OutOfMemoryError, the interstitial timer and the ad container are torn down
                // to free memory instead of resuming.
                out.printStackTrace();

                try
                {
                    stopInterstitialTimer();
                    destroyAdsContainer();
                }
                catch (Exception e)
                {
                    AdLog.getInstance().reportException(getClass(), e);
                }
            }
            catch (Exception e)
            {
                AdLog.getInstance().reportException(getClass(), e);
            }
        }
    }

    @Override
    public void onDestroy(Context context)
    {
        synchronized (this)
        {
            try {
                // Timers and the container are stopped before the context is cleared, and the
                // manager is detached from AdPlatform last.
                stopInterstitialTimer();
                destroyAdsContainer();

                this.context = null;

                stopBannerTimer();

                // A zeroed width and height keep startBannerTimer from scheduling again until
                // refreshDynamicBannerView supplies new values.
                dynamicBannerWidth = 0;
                dynamicBannerHeight = 0;
                dynamicBannerInterval = 0;

                // Dropping the handler releases the caller's object; refreshDynamicBannerView must
                // be called again to set a new one.
                dynamicBannerHandler = null;

                AdPlatform.getInstance().detachCore(this);
            } catch (Exception e) {
                AdLog.getInstance().reportException(getClass(), e);
            }
        }
    }

    /**
     * Unlike onResume(Context), this overload stores fillHandler, leaves the interstitial pause
     * flag unchanged and stops the banner timer after binding instead of restarting it.
     */
    @Override
    public void onResume(Context context, Handler handler)
    {
        synchronized (this)
        {
            try
            {
                isPauseAdView = false;
                this.fillHandler = handler;

                resumeAllAdViews();

                this.context = context;

                onContainerBound();

                // Any banner timer still running from before is cancelled here.
                stopBannerTimer();
            }
            catch(OutOfMemoryError out)
            {
                out.printStackTrace();

                try
                {
                    stopInterstitialTimer();
                    stopBannerTimer();
                    destroyAdsContainer();
                }
                catch(Exception e)
                {
                    AdLog.getInstance().reportException(getClass(), e);
                }
            }
            catch(Exception e)
            {
                AdLog.getInstance().reportException(getClass(), e);
            }
        }
    }

    public final void startInterstitialTimer()
    {
        // Stopping first guarantees a single timer, so the null check below passes on every call.
        stopInterstitialTimer();

        if (interstitialTimer == null)
        {
            interstitialTimerStart = new Date().getTime();

            interstitialTimerTask = new InterstitialCheckTask(this);
            interstitialTimer = new Timer();

            // The configured interval is in seconds and the first check runs at once. Example: 60
            // gives a check every 60000 ms. A value of 0 or less makes Timer.schedule throw
            // IllegalArgumentException.
            interstitialRefreshInterval = AdPlatform.getInstance().getAdConfig().getInterstitialRefreshInterval();

            interstitialTimer.schedule(interstitialTimerTask, 0, interstitialRefreshInterval * 1000L);
        }
    }

    public void stopInterstitialTimer()
    {
        if (interstitialTimer != null)
        {
            // A cancelled Timer cannot be scheduled again, so the field is nulled and
            // startInterstitialTimer builds a fresh one.
            interstitialTimer.cancel();
            interstitialTimer.purge();
            interstitialTimer = null;
        }

        interstitialTimerTask = null;
    }

    public final boolean isShownWithin(long adNxtArea)
    {
        // Compares the current time with the show time that showInterstitial(String) saves.
        // Example: a show 30 s ago with a 60000 ms window returns true. A stored value of 0 or
        // less, or any exception, returns false.
        boolean isShown = false;

        try
        {
            long nowTime = new Date().getTime();

            long lastTime = AdPlatform.getInstance().loadLong(context, "showInterstitial_date", getAdlibKey());

            if (lastTime > 0 && (nowTime - lastTime) < adNxtArea)
            {
                isShown = true;
            }
        }
        catch (Exception e)
        {}

        return isShown;
    }

    public final void requestInterstitialAd(boolean isFull, final Handler handler, int orientation, int dAdType)
    {
        // The replies are built on this thread's Looper. Success carries the ready
        // AdlibAdInterstitialExchange object to the caller's handler, and every other outcome
        // sends -1.
        Handler adHandler = new Handler() {

            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:

                        JSONObject data = (JSONObject) msg.obj;
                        AdlibAdInterstitialExchange interFullExchange = null;
                        JSONObject adData = null;

                        boolean results = false;

                        try {
                            // Only the exchange adMode builds a view. Any other mode leaves
                            // interFullExchange null, so the caller gets -1.
                            int adMode = data.getInt("adMode");
                            if(adMode == AdlibAdConstants.REQ_INTERSTITIAL_EXCHANGE_AD)
                            {
                                adData = data.getJSONObject("adData");
                                interFullExchange = new AdlibAdInterstitialExchange(context, getAdlibKey());
                                interFullExchange.sizeToScreen(true);
                            }

                            // loadContent runs only after loadAd accepts adData, and the view is
                            // sized to the screen before both.
                            if (interFullExchange != null && interFullExchange.loadAd(adData))
                            {
                                interFullExchange.loadContent();
                                results = true;
                            }
                        } catch (Exception e) {
                            AdLog.getInstance().reportException(getClass(), e);
                            results = false;
                        }

                        if (results)
                        {
                            Message interMsg = Message.obtain(handler, 1, interFullExchange);
                            handler.sendMessage(interMsg);
                        }
                        else
                        {
                            Message errorMsg = Message.obtain(handler, -1);
                            handler.sendMessage(errorMsg);
                        }


                        break;
                    case -1:
                        Message errorMsg = Message.obtain(handler, -1);
                        handler.sendMessage(errorMsg);
                        break;
                }
            }
        };


        // With no context, nothing is loaded and the caller's handler never receives a reply.
        if (context == null)
            return;

        // The fourth argument passes the caller's isFull flag to the loader.
        InterstitialViewLoader interstitialViewLoader = new InterstitialViewLoader(context, this, true, isFull, false);

        interstitialViewLoader.load(adHandler);

    }

    /**
     * INTERSTITIAL_INVENTORY uses the interstitial rate, HALF_INVENTORY the half rate, and anything
     * else the banner rate.
     */
    public final void requestDynamicAd(final int adType, final int width, int height, Handler handler)
    {
        if (context == null)
            return;

        // One roll per call. Example: a rate of 30 and a roll of 42 send -1 with "ADLIBr" and make
        // no request. A rate of 0 blocks every request unless test mode is on, and a rate of 100
        // or more lets every request through.
        int rand = randomInRange(1, 100);

        boolean isExecute = false;
        int rate = 0;

        if (adType == AdlibAdConstants.INTERSTITIAL_INVENTORY)
        {
            rate = AdPlatform.getInstance().getAdConfig().getIntersRate();
        }
        else if (adType == AdlibAdConstants.HALF_INVENTORY)
        {
            rate = AdPlatform.getInstance().getAdConfig().getHalfRate();
        }
        else
        {
            rate = AdPlatform.getInstance().getAdConfig().getBannerRate();
        }

        if (isTestMode() || rand <= rate)
        {
            isExecute = true;
        }

        if (!isExecute)
        {
            if (handler != null)
            {
                Message errorMsg = Message.obtain(handler, -1, "ADLIBr");
                handler.sendMessage(errorMsg);
            }

            return;
        }

        // The test-mode flag is passed to the loader too, so a test request is marked as such as
        // well as skipping the roll.
        AdLoader adLoader = new AdLoader(context, this, adType, width, height, isTestMode());

        adLoader.requestWithHandler(handler);
    }

    /**
     * Schedules only when width and height are positive. The period has a floor of 10 s: an
     * interval of 5 → a refresh every 10 s, with the first run at once.
     */
    public final void startBannerTimer()
    {
        if (dynamicBannerWidth > 0 && dynamicBannerHeight > 0) {
            if (dynamicBannerInterval < 10) {
                dynamicBannerInterval = 10;
            }

            // The old timer is cancelled before the new one is created, so repeated calls never
            // leave two timers running.
            stopBannerTimer();

            bannerTimerTask = new BannerRefreshTask(this);
            bannerTimer = new Timer();
            bannerTimer.schedule(bannerTimerTask, 0, dynamicBannerInterval * 1000L);
        }
    }

    public final void stopBannerTimer()
    {
        // Safe to call repeatedly: once the timer is null, only the task field is cleared.
        if (bannerTimer != null)
        {
            bannerTimer.cancel();
            bannerTimer.purge();
            bannerTimer = null;
        }

        bannerTimerTask = null;
    }

    @Override
    public void onContainerBound()
    {
        if (adsContainer != null)
        {
            // A thread is started only when none exists, so repeated resumes do not create extra
            // loops.
            if (refreshThread == null)
            {
                try
                {
                    // nextRequestTime is reset when currentPlatform is neither "-100" nor valid,
                    // or when the check throws (for example on a null currentPlatform).
                    if (!currentPlatform.equals("-100") && !AdUtils.isValid(currentPlatform))
                    {
                        nextRequestTime = 0;
                    }
                }
                catch (Exception e)
                {
                    nextRequestTime = 0;
                }

                // The loop starts only when a container is bound; without adsContainer,
                // onContainerBound does nothing.
                refreshThread = new PlatformLoopThread();
                refreshThread.start();
            }
        }
    }

    public void requestIntersMatchParent(boolean isTablet, final Handler handler, int ori, int type)
    {
        // Same flow as requestInterstitialAd, but it builds an AdlibIntersMatchParentSmart and
        // gives it the caller's handler before returning it in the success message.
        Handler loaderHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:

                        JSONObject data = (JSONObject)msg.obj;
                        AdlibIntersMatchParentSmart matchParentAd = null;
                        JSONObject adData = null;

                        boolean results = false;

                        try
                        {
                            int adMode = data.getInt("adMode");
                            if(adMode == AdlibAdConstants.REQ_INTERSTITIAL_EXCHANGE_AD)
                            {
                                adData = data.getJSONObject("adData");
                                matchParentAd = new AdlibIntersMatchParentSmart(context, getAdlibKey());
                            }

                            if (matchParentAd != null && matchParentAd.loadAd(adData))
                            {
                                // The ad gets the caller's handler before the success message is
                                // sent, so it can report to the same handler afterwards.
                                matchParentAd.setIntersHandler(handler);

                                results = true;
                            }
                        }
                        catch(Exception e)
                        {
                            AdLog.getInstance().reportException(getClass(), e);
                            results = false;
                        }

                        if (results)
                        {
                            Message interMatchParentMsg = Message.obtain(handler, 1, matchParentAd);
                            handler.sendMessage(interMatchParentMsg);
                        }
                        else
                        {
                            Message errorMsg = Message.obtain(handler, -1);
                            handler.sendMessage(errorMsg);
                        }


                        break;
                    case -1:
                        Message errorMsg = Message.obtain(handler, -1);
                        handler.sendMessage(errorMsg);
                        break;
                }
            }
        };

        if (context == null)
            return;

        // isTablet goes in the loader's fourth argument, where requestInterstitialAd passes
        // isFull.
        InterstitialViewLoader interstitialViewLoader = new InterstitialViewLoader(context, this, false, isTablet, false);

        interstitialViewLoader.load(loaderHandler);
    }

    @Override
    public void initPlatform(final Context context)
    {
        // The start popup is requested before the configuration loads, using whatever
        // configuration is already in place.
        AdPlatform.getInstance().showStartPopup(this, context);
        AdPlatform.getInstance().loadConfig(context, adlibKey, this, new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                try {
                    // ReportManager is initialized on every reply, including the error reply with
                    // what 1.
                    ReportManager.getInstance().initialize(context, adlibKey);

                    switch (msg.what) {
                        case 1:
                            AdLog.getInstance().debug(getClass(), "HTTP Connection : Error - " + ((msg.obj != null) ? msg.obj.toString() : ""));
                            break;
                        case 2:
                            // What 2 carries the configuration JSON as msg.obj. It is parsed into
                            // a ConfigModel and applied.
                            ConfigModel configModel = JsonConverter.getInstance().fromJson(msg.obj.toString(), ConfigModel.class);

                            configModel.apply();
                            // ends in the catch below
                            throw null;
                    }

                } catch (Exception e) {
                    AdLog.getInstance().error(getClass(), e.toString());
                }
            }
        });

        // This runs right after loadConfig returns, while the configuration reply may still be
        // pending.
        AdPlatform.getInstance().showStartInterstitial(this, context);

        // The resume term is in seconds. Example: a term of 300 gives a 300000 ms window, so an
        // interstitial shown 2 minutes ago starts the check timer. A longer gap, or no recorded
        // show, leaves the timer off.
        if (isShownWithin(AdPlatform.getInstance().getAdConfig().getInterstitialResumeTerm() * 1000L))
        {
            startInterstitialTimer();
        }
    }

    /**
     * adlibKey stays unset until setAdlibKey is called, which also runs initPlatform.
     */
    public AdlibManager()
    {
        bLoaded = false;
    }

    public final void startScheduledLoad(int adType, int width, int height, Handler handler)
    {
        // Scheduled loads need a stored server reply, which sets bLoaded, and a live context.
        // Otherwise the caller gets -1 "Error Schdule" at once.
        if (!bLoaded || context  == null)
        {
            if (handler != null)
            {
                Message errorMsg = Message.obtain(handler, -1, "Error Schdule");
                handler.sendMessage(errorMsg);
            }

            return;
        }

        // Each call starts the walk from the first entry and rereads the schedule from storage.
        scheduleIndex = 0;

        loadScheduleSettings(adType);
        loadNextScheduledAd(adType, width, height, handler);
    }

    /**
     * BANNER_INVENTORY reads "sch" and collects the "aid" of each "setting" object into
     * bannerSchedule. INTERSTITIAL_INVENTORY reads "isch" as a plain string array into
     * interstitialSchedule.
     */
    public final void loadScheduleSettings(int adType)
    {
        String key = "sch";

        if (adType != AdlibAdConstants.BANNER_INVENTORY)
            key = "isch";

        // Banners read "sch". Interstitials, and any other type, read "isch".
        String json = AdPlatform.getInstance().loadString(context, key, adlibKey);

        // Nothing stored yet leaves the current list untouched instead of clearing it.
        if (json == null)
            return;

        JSONArray array = null;

	    try {
		    if (adType == AdlibAdConstants.BANNER_INVENTORY)
		    {
			    bannerSchedule.clear();

			    // The stored banner string is the full reply object, so the list is under
			    // "setting". The "isch" string is already a bare array.
			    array = new JSONObject(json).getJSONArray("setting");
		    }
		    else if (adType == AdlibAdConstants.INTERSTITIAL_INVENTORY)
            {
                interstitialSchedule.clear();
                array = new JSONArray(json);
            }

		    for (int i = 0; i < array.length(); i++)
		    {
			    if (adType == AdlibAdConstants.BANNER_INVENTORY)
			    {
				    String aid = array.getJSONObject(i).get("aid").toString();

				    // Entries that fail AdUtils.isValid are skipped, so the list can be shorter
				    // than the array.
				    if (aid != null && AdUtils.isValid(aid))
					    bannerSchedule.add(aid);
			    }
			    else if (adType == AdlibAdConstants.INTERSTITIAL_INVENTORY)
			    {
				    String aid = array.getString(i);

                    if (aid != null && AdUtils.isValid(aid))
					    interstitialSchedule.add(aid);
			    }
		    }
	    }
	    catch(JSONException e)
	    {
		    // A parse failure empties the list, so the next loadNextScheduledAd reports "Error
		    // Schdule".
		    if (adType == AdlibAdConstants.BANNER_INVENTORY)
			    bannerSchedule.clear();
		    else if (adType == AdlibAdConstants.INTERSTITIAL_INVENTORY)
			    interstitialSchedule.clear();
	    }
    }

    /**
     * Walks the chosen list from scheduleIndex. Each -1 reply moves to the next entry until all
     * have been tried, then reports "Fail Ad". A success is copied to the caller's handler.
     */
    public final void loadNextScheduledAd(final int adType, final int width, final int height, final Handler handler)
    {
        boolean isInterstitial = (adType == AdlibAdConstants.INTERSTITIAL_INVENTORY);

        // The size is fixed when this call starts and captured by the reply handler below.
        final int total = (isInterstitial) ? interstitialSchedule.size() : bannerSchedule.size();

        // An empty schedule fails at once with "Error Schdule" instead of waiting for a loader.
        if (scheduleIndex < 0 || total <= 0)
        {
            if (handler != null)
            {
                Message errorMsg = Message.obtain(handler, -1, "Error Schdule");
                handler.sendMessage(errorMsg);
            }

            return;
        }

        Handler scheduleHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                        if (handler != null)
                        {
                            Message successMsg = Message.obtain(msg);
                            handler.sendMessage(successMsg);
                        }

                        break;
                    case -1:
                        // scheduleIndex was already advanced when the request was made. Example
                        // with 3 entries: the replies arrive at indexes 1, 2 and 3, and the third
                        // failure meets 3 >= 3 and sends "Fail Ad".
                        if (total <= scheduleIndex)
                        {
                            if (handler != null)
                            {
                                Message errorMsg = Message.obtain(handler, -1, "Fail Ad");
                                handler.sendMessage(errorMsg);
                            }

                            return;
                        }

                        loadNextScheduledAd(adType, width, height, handler);

                        break;
                }
            }
        };

        String platformId = (isInterstitial) ? interstitialSchedule.get(scheduleIndex) : bannerSchedule.get(scheduleIndex);

        if (total > 0 && platformId != null)
        {
            // The index is advanced before the request, so a failure reply moves on to the next
            // entry.
            scheduleIndex++;

            if (AdUtils.isSame(platformId, "ADLIB"))
            {
                // "ADLIB" entries are gated by the interstitial or banner rate. A failed roll
                // counts as a failure reply without a request: the next entry, or "Fail Ad".
                int rand = randomInRange(1, 100);

                int rate = (isInterstitial) ? AdPlatform.getInstance().getAdConfig().getIntersRate() : AdPlatform.getInstance().getAdConfig().getBannerRate();

                if (rand > rate)
                {
                    // The failure is queued on the Looper, so the next entry is tried on a later
                    // pass and not inside this call.
                    scheduleHandler.sendEmptyMessage(-1);
                    return;
                }
            }

            // The last AdLoader argument is true only for the id "711", in the position where
            // requestDynamicAd passes isTestMode().
            AdLoader adLoader = new AdLoader(context, this, adType, width, height, platformId.equals("711"));
            adLoader.requestWithHandler(scheduleHandler);
        }
        else
        {
            // This is reached only when the list holds a null entry at scheduleIndex.
            if (handler != null)
            {
                Message errorMsg = Message.obtain(handler, -1, "Error Schdule");
                handler.sendMessage(errorMsg);
            }
        }
    }

    @Override
    public void loadDefaultAd()
    {
        synchronized (this)
        {

            // Builds the banner list once. onPlatformSelected clears platformsLoaded to force a
            // rebuild.
            if(platformsLoaded)
                return;

            // The stored string is the whole reply that onPlatformSelected saved. Nothing stored
            // yet leaves the current list unchanged.
            String json = AdPlatform.getInstance().loadString(context, "sch", adlibKey);

            if(json == null)
                return;

            try
            {
                JSONObject rootJson = new JSONObject(json);
                // SIZE_HALF banners read the "hsetting" list and the "hoptimization" flag, and
                // other sizes read "setting" and "optimization".
                JSONArray array = rootJson.getJSONArray(((getBannerSize() == SubAdlibAdViewCore.SIZE_HALF) ? "hsetting" : "setting"));

                if(array != null)
                {
                    // The rotation state is reset with the list, so the loop starts from the first
                    // entry.
                    platformIndex				= 0;
                    nextRequestTime	= 0;
                    nFailCount		    = 0;

                    platforms.clear();

                    String optimization = rootJson.getString(((getBannerSize() == SubAdlibAdViewCore.SIZE_HALF) ? "hoptimization" : "optimization"));

                    // With "Y", the entry ("7", 20) goes first. Example: two settings plus "Y"
                    // give three entries, with "7" first.
                    if(optimization.equals("Y"))
                    {
                        platforms.add(new PlatformEntry("7", 20));
                    }

                    for(int i=0; i<array.length(); i++)
                    {
                        JSONObject entryJson = array.getJSONObject(i);

                        // Every "sec" must be numeric. One bad value throws, and the catch below
                        // returns before platformsLoaded is set.
                        platforms.add(new PlatformEntry(entryJson.get("aid").toString(), Integer.parseInt(entryJson.get("sec").toString())));
                    }

                }
            }
            catch(Exception e)
            {
                // A parse failure returns before platformsLoaded is set, so the next call tries
                // again. platforms may hold a partial list.
                return;
            }

            // The field is copied once, so the null check and setAdsCount use the same container.
            AdlibAdViewContainer container = adsContainer;

            if(container != null)
                container.setAdsCount(platforms.size());

            platformsLoaded = true;
        }
    }

    @Override
    public void loadSizedAd()
    {
        synchronized (this)
        {

            // Same guard as loadDefaultAd: once built, the list is kept until onPlatformSelected
            // clears platformsLoaded.
            if(platformsLoaded)
                return;

            String json = AdPlatform.getInstance().loadString(context, "sch", adlibKey);

            if(json == null)
                return;

            try
            {
                JSONObject rootJson = new JSONObject(json);
                // Only "setting" is read, whatever the banner size, and no optimization entry is
                // added.
                JSONArray array = rootJson.getJSONArray("setting");

                if(array != null)
                {
                    platformIndex				= 0;
                    nextRequestTime	= 0;
                    nFailCount		    = 0;

                    platforms.clear();

                    for(int i=0; i<array.length(); i++)
                    {
                        JSONObject entryJson = array.getJSONObject(i);

                        String platformId = entryJson.getString("aid");

                        // Only "ADLIB" and "711" entries are kept. Example: ["ADLIB", "X", "711"]
                        // yields 2 entries.
                        if(AdUtils.isSame(platformId, "ADLIB") || platformId.equals("711"))
                            platforms.add(new PlatformEntry(platformId, Integer.parseInt(entryJson.get("sec").toString())));
                    }

                }
            }
            catch(Exception e)
            {
                // Same retry rule as loadDefaultAd: platformsLoaded stays false and the list may
                // be partial.
                return;
            }

            AdlibAdViewContainer container = adsContainer;

            if(container != null)
                container.setAdsCount(platforms.size());

            platformsLoaded = true;
        }
    }

    public void retryPendingLoad()
    {
        // The flag is cleared before the replay so loadInterstitialSort can set it again if "isch"
        // is still empty. The walk continues from the current interstitialPlatformIndex.
        if (interstitialLoadPending)
        {
            interstitialLoadPending = false;
            loadInterstitialSort();
            loadNextInterstital(isFull, isPortrait);
        }
    }

    @Override
    public void onPlatformSelected(String json)
    {
        try
        {
            JSONObject replyJson = new JSONObject(json);

            // The receipt time is added before saving, so the stored "sch" string carries the
            // moment it arrived.
            replyJson.put("now", new Date().getTime());

            String savedJson = replyJson.toString();

            // "setting" is parsed before anything is saved. A reply without a valid "setting"
            // array goes to the outer catch and keeps the old "sch" and "isch".
            JSONArray array = new JSONArray(replyJson.getString("setting"));

            AdPlatform.getInstance().saveString(context, "sch", adlibKey, savedJson);

            try {
                // "isetting" is stored as its raw string. If it is missing, the previous "isch"
                // remains.
                String isetting = replyJson.getString("isetting");
                AdPlatform.getInstance().saveString(context, "isch", adlibKey, isetting);
            } catch (Exception e) {

            }

            try {
                // A missing "inters" is replaced with an empty string.
                AdDialogManager.getInstance().setInters(replyJson.getString("inters"));
            } catch (Exception e) {
                try {
                    AdDialogManager.getInstance().setInters("");
                } catch (Exception e1) {
                    // Every exit path clears platformsLoaded, sets bLoaded and retries a pending
                    // load. Banner lists rebuild and scheduled loads proceed even when the reply
                    // is partly broken.
                    platformsLoaded = false;
                    bLoaded = true;
                    retryPendingLoad();
                    return;
                }
            }

            try {
                // A non-empty "dlg" id also sets the dialog server URL. The dialogs are fetched
                // again only when the stored "campaign" is empty or differs from it, and otherwise
                // the stored dialogs are loaded.
                String aid = replyJson.getString("dlg");
                if (!aid.equals("")) {
                    AdlibConfig.getInstance().serverUrl = replyJson.getString("dlg_url");

                    String dlg = AdPlatform.getInstance().loadString(context, "campaign", adlibKey);
                    if (dlg.equals("") || !aid.equals(dlg)) {
                        AdlibConfig.getInstance().fetchCampaigns(adlibKey, aid);
                    } else {
                        AdDialogManager.getInstance().loadDialogs(context, adlibKey, false);
                    }
                }
            } catch (Exception e) {

            }

            // The banner list is marked for rebuild, scheduled loads are unlocked, and any
            // interstitial load that waited for "isch" is replayed.
            platformsLoaded = false;
            bLoaded = true;
            retryPendingLoad();
        }
        catch (Exception e)
        {
            platformsLoaded = false;
            bLoaded = true;
            retryPendingLoad();
        }
    }

    public boolean showMatchingDialog(Context context, String did)
    {
        AdDialogManager adDialogManager = AdDialogManager.getInstance();

        // The rules are checked in order. The first one that meets its condition, is under its max
        // count, wins its rate roll and is downloaded is launched, and true is returned. Example:
        // rate 25, max 3 and 1 show so far give a 25% chance.
        ArrayList<DialogRule> rules = adDialogManager.getRules(did);

        if(rules != null)
        {
            int c = rules.size();

            for (int i = 0; i < c; i++)
            {
                DialogRule rule = rules.get(i);

                String aid = rule.getId();

                if (containsCoordinates(rule.getCondition()) == false)
                    continue;

                // Show counts use the context passed in, while launchDialogActivity uses the
                // manager's stored context.
                int nShow = adDialogManager.getShowCount(context, aid);

                if (nShow < rule.getMaxCount())
                {
                    int r = randomInRange(1, 100);
                    if (r <= rule.getRate())
                    {
                        if (AdlibConfig.getInstance().isDialogDownloaded(rule.getId()))
                        {
                            launchDialogActivity(rule.getId());
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public void launchDialogActivity(String aid)
    {
        if(context == null)
            return;

        // The show is counted before the Activity starts, so it counts even if startActivity then
        // throws.
        AdDialogManager.getInstance().markShown(context, aid);

        Bundle bundle = new Bundle();
        bundle.putString("type", "dialog");
        bundle.putString("did", aid);
        // the dialog's links are tracked under this key
        bundle.putString("mediaKey", adlibKey);

        Intent intent = new Intent(context, AdlibDialogActivity.class);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    /** Interstitial */
    public void loadFullInterstitialAd(Context context)
    {
	    // This overload keeps any fullInterstitialHandler set by an earlier call, so replies from
	    // this load may still reach it.
	    interstitialPlatformIndex = 0;

	    isFull = true;
	    isPortrait = false;

	    loadInterstitialSort();
	    loadNextInterstital(true, false);
    }

    public void loadFullInterstitialAd(Context context, Handler handler)
    {
	    interstitialPlatformIndex = 0;

        // The handler is registered under toString(), the same key showInterstitial puts in "amc".
        fullInterstitialHandler = handler;

	    isFull = true;
	    isPortrait = false;

        // Registration happens before the list is built, so the handler is known to AdPlatform
        // even if the walk returns at once.
        AdPlatform.getInstance().registerHandler(toString(), fullInterstitialHandler);

	    loadInterstitialSort();
	    loadNextInterstital(true, false);
    }

    public void loadFullInterstitialAd(Context context, boolean isPortrait)
    {
	    interstitialPlatformIndex = 0;

	    isFull = true;
	    // isPortrait is remembered for retryPendingLoad as well as passed on now.
	    this.isPortrait = isPortrait;

	    loadInterstitialSort();
	    loadNextInterstital(true, isPortrait);
    }

    public void loadFullInterstitialAd(Context context, boolean isPortrait, Handler handler)
    {
        interstitialPlatformIndex = 0;

        fullInterstitialHandler = handler;

        isFull = true;
        this.isPortrait = isPortrait;

        // This follows the same order as the other handler overload: store, register, then rebuild
        // the list and start at index 0.
        AdPlatform.getInstance().registerHandler(toString(), fullInterstitialHandler);

        loadInterstitialSort();
        loadNextInterstital(true, isPortrait);
    }

    /**
     * Tries the platform at interstitialPlatformIndex, and each -1 reply moves to the next one.
     * Returns quietly once the list is empty or exhausted.
     */
    public void loadNextInterstital(final boolean isFull, final boolean isPortrait)
    {
        int interSize = interstitialPlatforms.size();

        int index = interstitialPlatformIndex;

        if (interSize <= 0)
            return;
        else if (index >= interSize)
            return;

        // Any pending replay is cancelled once a real attempt starts.
        interstitialLoadPending = false;

        final String platform = interstitialPlatforms.get(index);

        Method method = null;

        // Entry "7" is rate-gated. Example: intersRate 40 and a roll of 73 skip to the next entry
        // with no request.
        if (platform.equals("7"))
        {
            int r = randomInRange(1, 100);

            int intersRate = AdPlatform.getInstance().getAdConfig().getIntersRate();

            if (r > intersRate)
            {
                interstitialPlatformIndex = index + 1;
                loadNextInterstital(isFull, isPortrait);
                return;
            }
        }
        else if (!platform.equals("711"))
        {
            // Each id other than "7" and "711" must resolve to a loadInterstitial method here, or
            // it is skipped before any request.
            method = findInterstitialMethod(platform);

            if (method == null)
            {
                interstitialPlatformIndex = index + 1;
                loadNextInterstital(isFull, isPortrait);
                return;
            }
        }

        Handler handler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                String json = (String) msg.obj;

                switch (msg.what)
                {
                    case -1:
                        AdLog.getInstance().info(getClass(), "DID_ERROR : " + json);
                        if (fullInterstitialHandler != null)
                        {
                            Message errorMsg = Message.obtain(fullInterstitialHandler, -1, json);
                            fullInterstitialHandler.sendMessage(errorMsg);
                            // When the last platform has failed, INTERSTITIAL_FAILED is sent and
                            // the handler released, so later messages are not forwarded.
                            if (interstitialPlatformIndex >= interstitialPlatforms.size())
                            {
                                fullInterstitialHandler.sendEmptyMessage(INTERSTITIAL_FAILED);
                                fullInterstitialHandler = null;
                            }
                        }
                        // The index was already advanced when the request was made, so this tries
                        // the next entry. Past the end, it returns at once.
                        loadNextInterstital(isFull, isPortrait);
                        break;
                    case 1:
                        if (fullInterstitialHandler != null)
                        {
                            Message successMsg = Message.obtain(fullInterstitialHandler, 1, json);
                            // A success does not advance the walk, and the caller's handler stays
                            // set for a later INTERSTITIAL_CLOSED.
                            fullInterstitialHandler.sendMessage(successMsg);
                        }
                        break;
                    // INTERSTITIAL_CLOSED is forwarded once, and then the caller's handler is
                    // dropped.
                    case INTERSTITIAL_CLOSED:
                        if (fullInterstitialHandler != null)
                        {
                            Message exitMsg = Message.obtain(fullInterstitialHandler, INTERSTITIAL_CLOSED, json);
                            fullInterstitialHandler.sendMessage(exitMsg);
                            fullInterstitialHandler = null;
                        }
                        break;
                }
            }

        };

        // With no context, the index is not advanced and no request is sent.
        if (context == null)
            return;

        try
        {
            if (AdUtils.isSame(platform, "ADLIB"))
            {
                InterstitialActivityLoader loader = new InterstitialActivityLoader(context, this, false, false);

                loader.load(handler, isFull, isPortrait);
            }
            else if (platform.equals("711"))
            {
                InterstitialActivityLoader loader = new InterstitialActivityLoader(context, this, true, false);

                loader.load(handler, isFull, isPortrait);
            }
            else
            {
                // The reflected call gets this manager's context, the reply handler above and the
                // key.
                method.invoke(this, context, handler, getAdlibKey());
            }

        }
        catch (Exception e)
        {
            // A failed dispatch is only logged. No -1 is sent, so the walk stops here unless the
            // callee reports one itself.
            AdLog.getInstance().info(getClass(), "[mIntersTask] nextInterstitial : " + e);
        }

        // The handler queues its replies, so they are handled after this increment and see the
        // next index.
        interstitialPlatformIndex = index + 1;
    }

    public void requestInterstitial()
    {
        // Timer mode: the check timer starts at once and mbRequestInters turns on the 600000 ms
        // expiry and the restarts after shows.
        mbRequestInters = true;
        startInterstitialTimer();
    }

    public void requestInterstitial(Handler handler)
    {
        // A one-shot preload: the cached ad does not expire in isLoadedInterstitial, and the
        // handler is kept for the later show.
        mbRequestInters = false;
        preloadHandler = handler;
        Handler loaderHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                        // A success keeps preloadHandler, so showInterstitial can report through
                        // it. A failure drops it.
                        interstitialAdJson = (JSONObject) msg.obj;
                        if (preloadHandler != null)
                        {
                            Message successMsg = Message.obtain(preloadHandler, 1, "ADLIBr");
                            preloadHandler.sendMessage(successMsg);
                        }
                        break;
                    case -1:
                        interstitialAdJson = null;
                        if (preloadHandler != null)
                        {
                            Message errorMsg = Message.obtain(preloadHandler, -1, "ADLIBr");
                            preloadHandler.sendMessage(errorMsg);
                        }

                        preloadHandler = null;
                        break;
                }
            }
        };

        if (context == null)
            return;

        InterstitialViewLoader interstitialViewLoader = new InterstitialViewLoader(context, this, false, false, false);

        interstitialViewLoader.load(loaderHandler);
    }

    public boolean isLoadedInterstitial()
    {
        // To count as loaded, the ad needs a context, a network connection and a cached ad. Age is
        // checked only in timer mode.
        if (context == null)
            return false;

        boolean isOnline = AdPlatform.getInstance().isNetworkConnected(context);
        if (!isOnline)
            return false;

        if (interstitialAdJson == null)
            return false;

        boolean isLoaded = true;

        if (mbRequestInters)
        {
            long date = 0;
            try {
                date = interstitialAdJson.getLong("adDate");
            } catch (Exception e) {
                date = 0;
            }

            Date now = new Date();

            // Example: in timer mode, an ad fetched 11 minutes ago is dropped and false is
            // returned. For a one-shot preload, the same ad still counts as loaded.
            if (now.getTime() - date > 600000L)
            {
                isLoaded = false;
                interstitialAdJson = null;
            }
        }

        return isLoaded;
    }

    public void showInterstitial(Handler handler)
    {
        this.preloadHandler = handler;

        // The key is this manager's toString() plus "_preload".
        AdPlatform.getInstance().registerHandler(this + "_preload", this.preloadHandler);

        if (showInterstitial() == false)
        {
            // Every failed show sends an empty -1, including a daily-limit block and a
            // non-Activity context.
            if (preloadHandler != null)
                preloadHandler.sendEmptyMessage(-1);
        }
    }

    public boolean showInterstitial()
    {
        if(preloadHandler != null)
            AdPlatform.getInstance().registerHandler(this + "_preload", preloadHandler);

        return showInterstitial("");
    }

    public boolean showInterstitial(String tag)
    {
        // The show time is saved before any check, so isShownWithin counts even attempts that
        // return false.
        AdPlatform.getInstance().saveLong(context, "showInterstitial_date", getAdlibKey(), new Date().getTime());

        boolean ret = false;

        if(tag != null)
        {
            // The daily limit applies only to the "@start" and "@exit" tags.
            if ((tag.equals("@start") || tag.equals("@exit")))
            {
                if (!isInterstitialDisplayAllowed())
                    return false;
            }
        }

        if (!isLoadedInterstitial())
        {
            if (interstitialAdJson == null)
            {
                // The timer restarts only when nothing is cached, the tag is not "@exit" and the
                // manager is in timer mode. A null tag never restarts it.
                if (tag != null && !tag.equals("@exit") && mbRequestInters)
                    startInterstitialTimer();
            }

            return false;
        }

        int adMode = 0;
        String adData = null;

        try
        {
            // Only the exchange mode carries adData. Other modes pass a null "data" string to the
            // Activity.
            adMode = interstitialAdJson.getInt("adMode");
            if(adMode == AdlibAdConstants.REQ_INTERSTITIAL_EXCHANGE_AD)
            {
                adData = interstitialAdJson.getJSONObject("adData").toString();
            }
        }
        catch(Exception e){}

        try
        {
            if (mbRequestInters)
            {
                // In timer mode, success is reported to preloadHandler before the Activity starts.
                if (preloadHandler != null)
                {
                    Message successMsg = Message.obtain(preloadHandler, 1, "ADLIBr");
                    preloadHandler.sendMessage(successMsg);
                }
            }

            // With a non-Activity context, nothing is launched, false is returned and the cached
            // ad is kept.
            if (context instanceof Activity)
            {
                // The ad is used up before launching, so the same ad cannot be shown twice.
                interstitialAdJson = null;

                if (tag != null && !tag.equals("@exit") && mbRequestInters)
                    startInterstitialTimer();

                Bundle bundle = new Bundle();
                bundle.putString("type", "interstitial");
                bundle.putBoolean("isFull", true);
                bundle.putString("position", tag);
                // "amc" matches the toString() key the handlers were registered under, so the
                // Activity can reach them.
                bundle.putString("amc", toString());
                bundle.putBoolean("preload", true);
                bundle.putString("mediaKey", getAdlibKey());
                bundle.putInt("adMode", adMode);
                bundle.putString("data", adData);

                Intent intent = new Intent(context, AdlibDialogActivity.class);
                intent.putExtras(bundle);

                context.startActivity(intent);

                ret = true;
            }
        }
        catch (Exception e)
        {
        }

        return ret;
    }

    //Dialog
    public void requestAdDialog(final Handler handler)
    {
        // The loaded ad is kept in dialogAdJson. The caller only learns 1 or -1.
        Handler loaderHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                        // The reply object is kept for showAdDialog, and the caller gets only an
                        // empty 1 or -1.
                        dialogAdJson = (JSONObject) msg.obj;
                        if (handler != null)
                            handler.sendEmptyMessage(1);
                        break;
                    case -1:
                        dialogAdJson = null;
                        if (handler != null)
                            handler.sendEmptyMessage(-1);
                        break;
                }
            }
        };

        if (context == null)
            return;

        // These are the same loader flags as requestInterstitialAd, but the result is stored
        // rather than built into a view.
        InterstitialViewLoader interstitialViewLoader = new InterstitialViewLoader(context, this, true, false, false);

        interstitialViewLoader.load(loaderHandler);
    }

    public void showAdDialog(String cancelText, String okText, String body)
    {
        // No colors and no listener, so the dialog keeps its default look and reports to no
        // listener.
        showAdDialog(cancelText, okText, body, null, null);
    }

    public void showAdDialog(String cancelText, String okText, String body, int colors[], AdlibDialogAdListener adLoadListener)
    {
        try
        {

            if (dialogAd == null)
            {
                // One AdlibDialogAd is created with the context current at the first call and
                // reused after that.
                dialogAd = new AdlibDialogAd(context);
            }

            dialogAd.setButtonTexts(cancelText, okText);
            dialogAd.setMessage(body);

            // The user cannot dismiss the dialog with back or an outside touch, only with its
            // buttons.
            dialogAd.setCancelable(false);
            dialogAd.setCanceledOnTouchOutside(false);

            Configuration configuration = context.getResources().getConfiguration();
            boolean isPortrait = (configuration.orientation == Configuration.ORIENTATION_PORTRAIT);

            // Ad content is used only in portrait and only when dialogAdJson is under 10 minutes
            // old. Otherwise the dialog shows no ad.
            if (isPortrait == true)
            {
                int adMode = 0;
                Object adData = null;

                long adDate = 0;

                try
                {
                    // These reads fail together when dialogAdJson is null, leaving mode 0, null
                    // data and adDate 0.
                    adMode = dialogAdJson.getInt("adMode");
                    adData = dialogAdJson.get("adData");
                    adDate = dialogAdJson.getLong("adDate");
                }
                catch (Exception e)
                {
                }

                // dialogAdJson is used up by one show.
                dialogAdJson = null;

                Date now = new Date();
                // A missing dialogAdJson leaves adDate at 0 and so counts as stale.
                if(now.getTime() - adDate > 600000L)
                    dialogAd.handleAdResult(0, null, null);
                else
                    dialogAd.handleAdResult(adMode, adData, getAdlibKey());
            }
            else
            {
                dialogAd.handleAdResult(0, null, null);
            }

            if (colors != null)
            {
                try
                {
                    // The colors array must hold at least five entries: background 0 and 1, text 2
                    // and 3, divider 4. A shorter array stops at the first missing index, and the
                    // setters already called stay applied.
                    dialogAd.setBackgroundColors(colors[0], colors[1]);
                    dialogAd.setTextColors(colors[2], colors[3]);
                    dialogAd.setDividerColor(colors[4]);
                }
                catch(Exception e)
                {}
            }

            // The listener is replaced on every show, and a null listener clears it.
            dialogAd.setListener(adLoadListener);
            dialogAd.show();

        }
        catch (Exception e)
        {
        }

    }

    public boolean isAvailableAdDialog()
    {
        boolean bRet = true;

        // Unlike showAdDialog, this only checks the ad and does not use it up.
        if(dialogAdJson == null)
            return false;

        long adDate = 0;

        try
        {
            adDate = dialogAdJson.getLong("adDate");
        }
        catch(Exception e)
        {
            bRet = false;
        }

        Date now = new Date();
        // Example: an ad fetched 9 minutes ago is available, one fetched 11 minutes ago is not. A
        // missing adDate is already false.
        if(now.getTime() - adDate > 1000 * 60 * 10)
        {
            bRet = false;
        }

        return bRet;
    }

    /**
     * 1일 1회 제한 적용 시 오늘 전면 광고 노출 가능 여부
     */
    public boolean isInterstitialDisplayAllowed()
    {
        boolean result = true;

        // 설정값 적용 유/무 체크
        boolean dailyLimitEnabled = AdPlatform.getInstance().getAdConfig().isDailyLimitEnabled();

        if(dailyLimitEnabled == true)
        {
            // The stored value must be exactly 8 characters and equal to today's yyyyMMdd in the
            // device's default time zone to block a show. Any other value allows it.
            String storedDate = AdPlatform.getInstance().loadString(context, "inters_display_date", getAdlibKey());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String today = sdf.format(new Date());
            
            if(storedDate==null || storedDate.length() != 8 || !storedDate.equals(today))
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    public void notifyDailyLimitReached()
    {
        if (fullInterstitialHandler != null)
        {
            // fullInterstitialHandler is not cleared, so it can receive later messages.
            Message errorMsg = Message.obtain(fullInterstitialHandler, -1, "The first interstitial ad of today was already used.");
            fullInterstitialHandler.sendMessage(errorMsg);
        }

        AdLog.getInstance().info(getClass(), "DID_ERROR : The first interstitial ad of today was already used.");
    }

    public void requestInterstitialView(Handler handler)
    {
        // The orientation and type arguments are passed as 0.
        requestInterstitialAd(false, handler, 0, 0);
    }

    public void requestInterstitialView(boolean isFull, Handler handler)
    {
        requestInterstitialAd(isFull, handler, 0, 0);
    }

    // Dynamic Banner

    public void loadDynamicBannerView(final int width, int height, final Handler handler)
    {
        // Schedule-driven, so this fails with "Error Schdule" until onPlatformSelected has set
        // bLoaded.
        startScheduledLoad(AdlibAdConstants.BANNER_INVENTORY, width, height, handler);
    }

    public void requestDynamicBannerView(final int width, int height, Handler handler)
    {
        // A single banner request gated by the banner rate, without walking the schedule.
        if (context == null)
            return;

        requestDynamicAd(AdlibAdConstants.BANNER_INVENTORY, width, height, handler);
    }

    public void refreshDynamicBannerView(final int width, final int height, int intervalSeconds, Handler handler)
    {
        if (context == null)
            return;

        // startBannerTimer needs width and height to be positive. intervalSeconds is the period.
        dynamicBannerWidth = width;
        dynamicBannerHeight = height;
        dynamicBannerInterval = intervalSeconds;

        // Kept in a field until onDestroy clears it.
        dynamicBannerHandler = handler;

        startBannerTimer();
    }

    public void requestDynamicHalfView(int width, int height, Handler handler)
    {

        if(context == null)
            return;

        // Half-size requests use the half rate in requestDynamicAd.
        requestDynamicAd(AdlibAdConstants.HALF_INVENTORY, width, height, handler);

    }

    public void loadDynamicIntersView(int width, int height, Handler handler)
    {
        // Walks the "isch" schedule, with "ADLIB" entries gated by the interstitial rate.
        startScheduledLoad(AdlibAdConstants.INTERSTITIAL_INVENTORY, width, height, handler);
    }

    public void requestDynamicIntersView(int width, int height, Handler handler)
    {

        if(context == null)
            return;

        // A single request gated by the interstitial rate.
        requestDynamicAd(AdlibAdConstants.INTERSTITIAL_INVENTORY, width, height, handler);

    }

    public void loadInterstitialSort()
    {
        String json = AdPlatform.getInstance().loadString(context, "isch", adlibKey);

        if (json == null || json.isEmpty())
        {
            // Nothing stored yet: the old list is kept and the load is marked pending, to be
            // replayed by onPlatformSelected through retryPendingLoad.
            interstitialLoadPending = true;
            return;
        }

        // The list is cleared only once a string exists. A malformed string then leaves it empty,
        // or holding the entries read before the failing one.
        interstitialPlatforms.clear();

        try
        {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++)
            {
                interstitialPlatforms.add(array.getString(i));
            }

        }
        catch (JSONException e)
        {}

    }

}

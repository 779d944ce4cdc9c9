/*
 * Loads a banner ad by trying the request codes in adList in order. query takes the ad key from
 * the manager, drops any pending exchange view and calls tryLoadAd at index 0. tryLoadAd builds an
 * AdlibAdBannerExchange sized from the explicit width and height or from the manager's banner
 * size, adds it hidden to this layout and sends the matching request through the loader. The
 * loader's callback either makes the pending view current and binds the response, or removes it
 * and lets showNextAd try the next index, calling failed when the list is used up. The querying
 * flag keeps one query in flight at a time.
 */
package com.garrinia.adlib.platform.banner;

import static com.garrinia.adlib.platform.AdlibAdConstants.BANNER_INVENTORY;
import static com.garrinia.adlib.platform.AdlibAdConstants.DEMO_MODE;
import static com.garrinia.adlib.platform.AdlibAdConstants.EXCHANGE_AD_TYPE;
import static com.garrinia.adlib.platform.AdlibAdConstants.HALF_INVENTORY;
import static com.garrinia.adlib.platform.AdlibAdConstants.LIVE_MODE;
import static com.garrinia.adlib.platform.AdlibAdConstants.REQ_BANNER_EXCHANGE_AD;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.garrinia.adlib.AdlibManagerCore;
import com.garrinia.adlib.SubAdlibAdViewCore;
import com.garrinia.adlib.platform.banner.ads.AdlibAdBannerExchange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.AdLog;
import unnamed.AdPlatform;
import unnamed.AdRequestBuilder;
import unnamed.AdRequestCallback;
import unnamed.AdResponse;

/**
 * 배너 타입 광고의 베이스가 되는 클래스
 */
public class AdlibAdBanner extends SubAdlibAdViewCore {

    /**
     * The ad key read from the manager at each query and passed to every exchange view that
     * tryLoadAd creates.
     */
    public String queryAdlibKey;
    public AdlibManagerCore manager;
    public Context context;
    public boolean showHouse;

    /**
     * Created by initLoader, and its callback drives result handling, so it must exist before
     * query or tryLoadAd runs. Only the constructors that take a manager create it.
     */
    public AdRequestBuilder loader;

    /**
     * The position in adList of the request being tried. query resets it to 0 and showNextAd
     * advances it.
     */
    public int adIndex = 0;
    /**
     * An explicit banner size. When both values are set, the sized-banner request and the sized
     * exchange view are used instead of the manager's banner size.
     */
    public int width = 0;
    public int height = 0;

    /**
     * Request codes as decimal strings, tried in order by tryLoadAd.
     */
    public ArrayList<String> adList = new ArrayList<String>();

    /**
     * currentAdRef holds the exchange view that received ad data, and exchangeAdRef the one whose
     * request is pending. Both are weak; once added, a view stays alive through this layout's
     * child list.
     */
    public WeakReference<AdlibAdBannerExchange> currentAdRef;
    public WeakReference<AdlibAdBannerExchange> exchangeAdRef;
    /**
     * Set by query to block overlapping queries. failed and onAdResult clear it.
     */
    public boolean querying = false;

    public AdlibAdBanner(Context context) {
        super(context);
    }

    public AdlibAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 기본 크기의 배너
     *
     * @param context
     * @param manager
     * @param showHouse
     */
    public AdlibAdBanner(Context context, AdlibManagerCore manager, boolean showHouse) {
        super(context);
        this.context = context;
        this.manager = manager;
        this.showHouse = showHouse;
        width = 0;
        height = 0;
        initLoader();
    }

    /**
     * width, height를 지정한 배너
     *
     * @param context
     * @param manager
     * @param width
     * @param height
     * @param showHouse
     */
    public AdlibAdBanner(Context context, AdlibManagerCore manager, int width, int height, boolean showHouse) {
        super(context);
        this.context = context;
        this.manager = manager;
        this.showHouse = showHouse;
        this.width = width;
        this.height = height;
        initLoader();
    }

    /**
     * Every branch adds the single code "20", so the list holds one entry after this runs.
     */
    private void buildAdList() {

        adList.clear();
        if (this.width > 0 && this.height > 0) {
            adList.add("20");
        } else {
            if (manager.isTestMode()) {
                adList.add("20");
            } else {
                adList.add("20");
            }
        }

        if (adList != null && adList.size() != 0) {
            AdLog.getInstance().debug(getClass(),
                    "adlibAdList:" + adList.size());

            for (int i = 0; i < adList.size(); i++) {
                AdLog.getInstance().debug(getClass(),
                        "adlibAdList[" + i + "]:" + adList.get(i));
            }
        }
    }

    @Override
    public void query() {
        AdLog.getInstance().debug(getClass(), "------------query banner-----------");

        if (querying)
            return;
        querying = true;

        adIndex = 0;
        if (manager != null) {
            queryAdlibKey = manager.getAdlibKey();
        }
        // Without a key the query fails at once, and failed also clears querying so a later query
        // can proceed.
        if (queryAdlibKey == null) {
            failed();
            return;
        }
        loader.setAdKey(queryAdlibKey);

        // Any pending exchange view is forgotten before tryLoadAd builds a new one.
        if (exchangeAdRef != null) {
            exchangeAdRef.clear();
            exchangeAdRef = null;
        }

        // 광고요청
        if (adList == null || adList.size() == 0) {
            buildAdList();
        }

        if (adList == null || adList.size() == 0) {
            failed();
        } else {
            // queryAd from the base class runs before the first load attempt at index 0.
            queryAd();
            tryLoadAd(adIndex);
        }
    }

    @Override
    public void clearAdView() {
        this.removeAllViews();
        super.clearAdView();
    }

    @Override
    public void failed() {
        querying = false;
        super.failed();
    }

    public void showNextAd() {

        // Runs on the main thread, where tryLoadAd adds views. With the one-entry list, adIndex 0
        // is not below size - 1 = 0, so any error ends in failed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (adIndex < (adList.size() - 1)) {
                    adIndex++;
                    tryLoadAd(adIndex);
                } else {
                    failed();
                }
            }
        });
    }

    public void animateIn(View view) {
        if (manager == null) {
            return;
        }
        AdlibManagerCore.AdlibAnimationType animationType = manager.getAnimationType();
        // Slides in from one parent width to the left over 300 ms and stays at the end position.
        if (animationType == AdlibManagerCore.AdlibAnimationType.SLIDE_LEFT_TO_RIGHT) {
            TranslateAnimation animation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            animation.setDuration(300);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        } else if (animationType == AdlibManagerCore.AdlibAnimationType.SLIDE_RIGHT_TO_LEFT) {
            TranslateAnimation animation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            animation.setDuration(300);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        } else if (animationType == AdlibManagerCore.AdlibAnimationType.ROTATE) {
            // Squeezes the view horizontally about its centre from 1 to 0, back to 1, then to 0
            // again: three 200 ms runs from repeat count 2 in reverse mode. Without fill-after,
            // the view returns to full width.
            ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 1,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setRepeatCount(2);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setDuration(200);
            animation.setFillAfter(false);
            view.startAnimation(animation);
        }
    }

    /**
     * Ends a query successfully. For EXCHANGE_AD_TYPE it switches the manager to the half-banner
     * or banner viewability config before reporting success through gotAd.
     */
    public void onAdResult(int type) {
        querying = false;

        if (manager != null && type == EXCHANGE_AD_TYPE) {
            if (manager.getBannerSize() == SIZE_HALF) {
                manager.setViewAbilityConfig(manager.getViewAbilityConfig().getHalfBannerConfig());
            } else {
                manager.setViewAbilityConfig(manager.getViewAbilityConfig().getBannerConfig());
            }
        }
        gotAd();
    }

    @Override
    public void onPause() {
        try {
            if (currentAdRef != null && currentAdRef.get() != null) {
                currentAdRef.get().onPause();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        try {
            if (currentAdRef != null && currentAdRef.get() != null) {
                currentAdRef.get().onResume();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops both weak references and destroys the loader. Errors in each step are swallowed, so a
     * failure in one does not skip the other.
     */
    @Override
    public void onDestroy() {
        try {
            if (currentAdRef != null) {
                currentAdRef.clear();
                currentAdRef = null;
            }
            if (exchangeAdRef != null) {
                exchangeAdRef.clear();
                exchangeAdRef = null;
            }
        } catch (Exception e) {
        }
        try {
            if (loader != null) {
                loader.destroy();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Builds adList and the loader from manager, so manager must be non-null here. Test mode
     * selects DEMO_MODE.
     */
    public final void initLoader() {
        adIndex = 0;
        buildAdList();

        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        loader = new AdRequestBuilder(context);
        loader.setAdMode(manager.isTestMode() ? DEMO_MODE : LIVE_MODE);
        // showHouse is set for the "711" (house) banner.
        loader.setShowHouse(showHouse);
        loader.setRequestCallback(new AdRequestCallback() {

            @Override
            public void onStatusCode(int error) {
                AdLog.getInstance().info(getClass(), "EB-onError:" + error);

                // exchangeAdRef is null after a successful bind, so this removal may throw and the
                // error is ignored. The next candidate is tried either way.
                try {
                    AdlibAdBanner.this.removeView(exchangeAdRef.get());
                } catch (Exception e) {
                }
                showNextAd();
            }

            @Override
            public void onDataReceived(JSONObject data) {
                AdLog.getInstance().info(getClass(), "EB-onAdsLoaded:" + data);
                try {
                    // The pending view becomes the current one before binding. If it was already
                    // collected, get() returns null, the bind throws and the next candidate is
                    // tried.
                    currentAdRef = exchangeAdRef;
                    exchangeAdRef = null;
                    AdResponse response = new AdResponse(data);
                    currentAdRef.get().bindAdData(response);
                } catch (Exception e) {
                    AdLog.getInstance().logException(getClass(), e);
                    showNextAd();
                }
            }

        });

    }

    public final void tryLoadAd(int adIndex) {
        try {
            // Heights are in dp. The default is 50, or the explicit height if set. SIZE_HALF forces
            // 250 even over an explicit height: 320x100 at SIZE_HALF gives 250.
            int groupHeight = 50;
            if (this.width > 0 && this.height > 0) {
                groupHeight = this.height;
            }

            if (manager.getBannerSize() == SIZE_HALF) {
                groupHeight = 250;
            }

            // A non-numeric entry throws here and ends in failed through the catch below. Any code
            // other than REQ_BANNER_EXCHANGE_AD fails directly.
            int requestCode = Integer.parseInt(adList.get(adIndex));
            if (requestCode == REQ_BANNER_EXCHANGE_AD) {
                // The view's inventory follows the same precedence as the request below: explicit
                // size first, then half banner, then standard banner.
                if (this.width != 0 && this.height != 0) {
                    exchangeAdRef = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, context, queryAdlibKey, this.width, this.height));
                } else {
                    if (manager.getBannerSize() == SIZE_HALF) {
                        exchangeAdRef = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, context, queryAdlibKey, HALF_INVENTORY));
                    } else {
                        exchangeAdRef = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, context, queryAdlibKey, BANNER_INVENTORY));
                    }
                }

                if (exchangeAdRef.get() != null) {
                    // The view is added hidden, at the computed height converted to px, before the
                    // request is sent. onStatusCode removes it on error.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            AdPlatform.getInstance().dpToPx(context, groupHeight)
                    );
                    exchangeAdRef.get().setLayoutParams(params);
                    exchangeAdRef.get().setVisibility(View.INVISIBLE);
                    this.addView(exchangeAdRef.get());

                    if (width != 0 && height != 0) {
                        loader.requestSizedBanner(width, height);
                    } else {
                        if (manager.getBannerSize() == SIZE_HALF) {
                            loader.requestHalfBanner();
                        } else {
                            loader.requestBanner();
                        }
                    }
                } else {
                    failed();
                }
            } else {
                failed();
            }
        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
            failed();
        }
    }
}

/*
 * The setters collect the request options. request() packs them, with the url from AdPlatform's
 * RequestSettings, into a JSONObject and passes it to AdRequestManager.requestAd. The reply
 * reaches the caller through an inner AdRequestCallback that reads the callback field only when it
 * fires, so destroy() mutes later replies. Any failure while building or sending the request is
 * reported as AD_SDK_ERROR.
 */
package unnamed;

import static com.garrinia.adlib.platform.AdlibAdConstants.AD_SDK_ERROR;
import static com.garrinia.adlib.platform.AdlibAdConstants.BANNER_INVENTORY;
import static com.garrinia.adlib.platform.AdlibAdConstants.DEMO_MODE;
import static com.garrinia.adlib.platform.AdlibAdConstants.HALF_INVENTORY;
import static com.garrinia.adlib.platform.AdlibAdConstants.INTERSTITIAL_INVENTORY;
import static com.garrinia.adlib.platform.AdlibAdConstants.LIVE_MODE;
import static com.garrinia.adlib.platform.AdlibAdConstants.REQ_BANNER_EXCHANGE_AD;
import static com.garrinia.adlib.platform.AdlibAdConstants.REQ_INTERSTITIAL_EXCHANGE_AD;

import android.content.Context;

import org.json.JSONObject;

/**
 * Builds one ad request for AdRequestManager.requestAd. Live mode asks the config's request_url,
 * demo mode its demo_url. Results go to the request callback until destroy() is called.
 */
public class AdRequestBuilder {

    public final Context context;

    /**
     * By default a request is live, not test, not debug, and not for house ads.
     */
    public int adMode = LIVE_MODE;
    public boolean testMode = false;
    /**
     * Asks for house ("711") ads.
     */
    public boolean showHouse = false;
    public boolean debugMode = false;
    public String adKey = null;
    public AdRequestCallback callback = null;

    public AdRequestBuilder(Context context) {
        this.context = context;
    }

    /**
     * LIVE_MODE or DEMO_MODE.
     */
    public void setAdMode(int adMode) {
        this.adMode = adMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setShowHouse(boolean showHouse) {
        this.showHouse = showHouse;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setRequestCallback(AdRequestCallback callback) {
        this.callback = callback;
    }

    public void setAdKey(String adKey) {
        this.adKey = adKey;
    }

    // Sizes are in dp.
    public void requestBanner() {
        // A banner is 320x50 and a half banner 300x250; a sized banner keeps BANNER_INVENTORY with
        // the caller's size.
        request(BANNER_INVENTORY, 320, 50);
    }

    public void requestHalfBanner() {
        request(HALF_INVENTORY, 300, 250);
    }

    public void requestSizedBanner(int width, int height) {
        request(BANNER_INVENTORY, width, height);
    }

    /**
     * Asks for an interstitial the size of the screen.
     */
    public void requestAd() {
        AdPlatform platform = AdPlatform.getInstance();
        // The screen size is read in pixels and converted to dp, matching the dp sizes of the
        // other requests.
        request(INTERSTITIAL_INVENTORY, platform.pxToDp(context, platform.getScreenWidth(context)),
                platform.pxToDp(context, platform.getScreenHeight(context)));
    }

    public void requestWithSize(int width, int height) {
        request(INTERSTITIAL_INVENTORY, width, height);
    }

    /**
     * type is BANNER_INVENTORY, INTERSTITIAL_INVENTORY or HALF_INVENTORY; only the interstitial
     * asks with the interstitial product code.
     */
    public void request(int type, int width, int height) {
        try {
            RequestSettings config = AdPlatform.getInstance().getAdConfig();

            JSONObject json = new JSONObject();
            // A null url or key leaves the entry out, which AdRequestManager reports as 100.
            json.put("url", (adMode == DEMO_MODE) ? config.getDemoUrl() : config.getRequestUrl());
            json.put("mediaKey", adKey);
            json.put("type", type);
            // Banner and half banner share the banner product code.
            json.put("prod", (type == INTERSTITIAL_INVENTORY) ? REQ_INTERSTITIAL_EXCHANGE_AD : REQ_BANNER_EXCHANGE_AD);
            json.put("width", width);
            json.put("height", height);
            json.put("isHouseAd", showHouse);
            // testMode and debugMode travel as the strings "Y" or "N"; eAuto is always "N" here.
            json.put("eClient", testMode ? "Y" : "N");
            json.put("eLoad", debugMode ? "Y" : "N");
            json.put("eAuto", "N");
            // Reads the callback when the reply arrives, so nothing is told after destroy().
            json.put("adListener", new AdRequestCallback() {
                @Override
                public void onStatusCode(int code) {
                    if (callback != null)
                        callback.onStatusCode(code);
                }

                @Override
                public void onDataReceived(JSONObject data) {
                    if (callback != null)
                        callback.onDataReceived(data);
                }
            });

            // The context is set on the shared manager before each request, since a fresh manager
            // made after AdSessionManager.release has none.
            AdRequestManager.getInstance().setContext(context);
            AdRequestManager.getInstance().requestAd(json);
        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
            if (callback != null)
                callback.onStatusCode(AD_SDK_ERROR);
        }
    }

    public void destroy() {
        // Only the callback is dropped. A request already sent still completes, but the forwarding
        // callback discards its reply.
        callback = null;
    }
}

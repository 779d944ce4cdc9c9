/*
 * Wraps an AdRequestBuilder whose callback passes every status code to the listener's onError and
 * the ad data to onAdsLoaded. With no listener set, results are dropped.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

/**
 * Sends AdLoader's request through AdRequestBuilder and hands the result to an AdListener.
 */
public class AdRequester {

    /**
     * Named loader, but it is the request builder; its mode, test and debug flags keep their
     * defaults.
     */
    public final AdRequestBuilder loader;
    public AdListener listener = null;

    public AdRequester(Context context) {
        loader = new AdRequestBuilder(context);
        loader.setRequestCallback(new AdRequestCallback() {
            @Override
            public void onStatusCode(int code) {
                if (listener != null)
                    listener.onError(code);
            }

            @Override
            public void onDataReceived(JSONObject data) {
                if (listener != null)
                    listener.onAdsLoaded(data);
            }
        });
    }

    /**
     * AdLoader's last flag (true for a "711" entry, and in test mode): the request asks for house
     * ads.
     */
    public void setShowHouse(boolean showHouse) {
        loader.setShowHouse(showHouse);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdlibKey(String adlibKey) {
        loader.setAdKey(adlibKey);
    }

    /**
     * Passes type and size unchanged to AdRequestBuilder.request.
     */
    public void request(int type, int width, int height) {
        loader.request(type, width, height);
    }
}

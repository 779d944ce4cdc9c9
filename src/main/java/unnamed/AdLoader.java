/*
 * Loads one ad at a time and hands it either to a dynamic view built here or to a caller's
 * AdlibImageAdView. A request starts with requestWithHandler or requestWithImageView, which set
 * the loading guard. queryAd then reads the key, waits 500 ms if the platform config is not ready,
 * and has the AdRequester fetch the ad. The requester's callbacks lead to renderAd on success or
 * onAdFailed on error, and both clear loading so that the next request can run. Results reach the
 * caller as Handler messages or AdlibAdListener calls.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.garrinia.adlib.AdlibAdListener;
import com.garrinia.adlib.AdlibImageAdView;
import com.garrinia.adlib.AdlibManagerCore;
import com.garrinia.adlib.dynamicad.layout.AdlibDynamicView;

import org.json.JSONObject;

public class AdLoader {

    public final Context context;
    public AdlibManagerCore adlibManager;
    public String adlibKey;

    public AdRequester requester;

    public boolean showHouse;
    public int adType;
    public int adWidth;
    public int adHeight;
    /**
     * Guards against overlapping requests; the request methods set it, and only renderAd and
     * onAdFailed clear it.
     */
    public boolean loading = false;

    public Handler handler = null;
    public AdlibDynamicView dynamicView = null;
    public AdlibImageAdView imageView = null;
    public AdlibAdListener listener = null;

    public AdLoader(Context context, AdlibManagerCore adlibManager, int adType, int adWidth,
                    int adHeight, boolean showHouse) {
        this.context = context;
        this.adlibManager = adlibManager;
        this.adType = adType;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.showHouse = showHouse;

        initRequester();
    }

    public void initRequester() {
        requester = new AdRequester(context);
        requester.setShowHouse(showHouse);
        // Set once for the loader's lifetime; an exception while rendering takes the same failure
        // path as a server error.
        requester.setListener(new AdListener() {
            @Override
            public void onAdsLoaded(JSONObject response) {
                try {
                    AdLog.getInstance().info(getClass(), "DI-onAdsLoaded:" + response.toString());
                    renderAd(response);
                } catch (Exception e) {
                    AdLog.getInstance().logException(getClass(), e);
                    onAdFailed();
                }
            }

            @Override
            public void onError(int errorCode) {
                AdLog.getInstance().info(getClass(), "DI-onError:" + errorCode);
                onAdFailed();
            }
        });
    }

    /**
     * Clearing imageView sends the next result down the dynamic view path in renderAd; listener is
     * not cleared, so one kept from an earlier image request is still told of a failure.
     */
    public void requestWithHandler(Handler handler) {
        if (loading)
            return;

        loading = true;
        this.handler = handler;
        imageView = null;

        queryAd();
    }

    /**
     * handler is left as it is, so a handler kept from an earlier call still receives failure
     * messages.
     */
    public void requestWithImageView(AdlibImageAdView imageView, AdlibAdListener listener) {
        if (loading)
            return;

        loading = true;
        this.imageView = imageView;
        this.listener = listener;

        queryAd();
    }

    public void queryAd() {
        // Without a manager, adlibKey keeps whatever value the field already holds.
        if (adlibManager != null)
            adlibKey = adlibManager.getAdlibKey();
        if (adlibKey == null || context == null) {
            onAdFailed();
            return;
        }

        requester.setAdlibKey(adlibKey);
        AdLog.getInstance().debug(getClass(), "------------query (Dynamic View) -----------");
        if (AdPlatform.getInstance().isConfigInitialized(context, adlibKey)) {
            requestAd();
        } else {
            // new Handler() binds to the calling thread's Looper; after the 500 ms wait, requestAd
            // runs without checking the config again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestAd();
                }
            }, 500);
        }
    }

    public void requestAd() {
        try {
            // Re-applies showHouse in case the field changed after construction.
            requester.setShowHouse(showHouse);
            requester.request(adType, adWidth, adHeight);
        } catch(Exception e) {
            AdLog.getInstance().logException(getClass(), e);
            onAdFailed();
        }
    }

    public void renderAd(JSONObject json) {
        // Cleared before anything can throw, so the loader is ready for another request even if
        // rendering fails.
        loading = false;

        try {
            AdResponse adModel = new AdResponse(json);
            if (imageView == null) {
                dynamicView = new AdlibDynamicView(context, adlibKey, adWidth, adHeight, adType);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                dynamicView.setLayoutParams(lp);
                dynamicView.setBackgroundColor(Color.TRANSPARENT);
                dynamicView.setHandler(handler);
                dynamicView.render(adModel);
            } else {
                imageView.setBackgroundColor(Color.TRANSPARENT);
                imageView.setBgColor(adModel.getBackgroundColor());
                imageView.adlibKey = adlibKey;
                imageView.setAdData(json);

                // An image that is not yet loaded gets one more check after 500 ms; if it is still
                // not loaded then, that counts as a failure.
                if (imageView.isImageLoaded()) {
                    if (listener != null) {
                        listener.onReceiveAd();
                    }
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!imageView.isImageLoaded()) {
                                AdLog.getInstance().debug(getClass(), "Imageview loading time is delayed.");
                                if (listener != null) {
                                    listener.onFailedToReceiveAd();
                                }
                            } else {
                                if (listener != null) {
                                    listener.onReceiveAd();
                                }
                            }
                        }
                    }, 500);
                }
            }
        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
            // Failure is signalled with message what -1, here without an object, unlike in
            // onAdFailed.
            if (handler != null)
                handler.sendMessage(Message.obtain(handler, -1));
            if (listener != null) {
                listener.onFailedToReceiveAd();
            }
        }
    }

    /**
     * Frees the loader and reports failure through whichever channels are set: a what -1 message
     * to the handler and a callback to the listener.
     */
    public void onAdFailed() {
        loading = false;
        if (handler != null)
            handler.sendMessage(Message.obtain(handler, -1, "ADLIBr"));
        if (listener != null) {
            listener.onFailedToReceiveAd();
        }
    }
}

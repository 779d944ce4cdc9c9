/*
 * Shows a single ad inside a frame layout, as an image or as HTML in a web view depending on the
 * response's content type, and reports the outcome through messageHandler. render builds the child
 * view and starts loading. Success comes from the image loader callback or from
 * DynamicWebViewClient.onPageFinished, while notifyFailure runs on a load error or when the page
 * has not finished 500 ms later. The loaded flag is shared by these paths so that success is
 * reported once, and notifyFailure clears the handler so later callbacks send nothing. Clicks on
 * the frame, on links inside the HTML and inside popups all go through reportClick, and detaching
 * from the window releases the children.
 */
package com.garrinia.adlib.dynamicad.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrinia.adlib.AdlibManagerCore;
import com.garrinia.adlib.exad.view.NonLeakingWebView;
import com.garrinia.adlib.platform.AdlibAdConstants;
import com.garrinia.adlib.report.ReportManager;
import com.garrinia.adlib.viewability.AdlibViewAbilityUtils;

import org.json.JSONArray;

import unnamed.AdLog;
import unnamed.AdPlatform;
import unnamed.AdResponse;
import unnamed.FailReason;
import unnamed.HttpRequest;
import unnamed.ImageLoadListener;
import unnamed.ViewAbilityListener;
import unnamed.ViewVisibilityTracker;

/**
 * Shows one ad either as an image (content type 1) or as HTML in a web view. It reports to
 * messageHandler with DID_SUCCEED (with this view) on load, DID_ERROR on failure, and DID_CLICK
 * on the first click.
 */
public class AdlibDynamicView extends FrameLayout implements ViewAbilityListener {

    /**
     * Width and height arrive in dp and are stored in pixels; they size only the web view, since
     * the image child fills the whole frame.
     */
    public final String adUnitId;
    public final int widthPx;
    public final int heightPx;
    public final int adType;
    /**
     * Set by the image loader on a non-null bitmap or by onPageFinished; the delayed check in
     * render and onPageFinished both read it to choose between success and failure.
     */
    public boolean loaded = false;
    public ImageView imageView = null;
    public NonLeakingWebView webView = null;
    public Handler delayHandler = null;
    public AdResponse adInfo = null;
    /**
     * Receives DID_SUCCEED, DID_ERROR and DID_CLICK; notifyFailure sets it to null, and any
     * message produced while it is null is dropped.
     */
    public Handler messageHandler = null;
    /**
     * Set by the first reportClick so DID_CLICK goes out once, even though openUrl runs on every
     * click.
     */
    public boolean displayReported = false;

    public AdlibDynamicView(final Context context, String adUnitId, int width, int height, int adType) {
        super(context);
        this.adUnitId = adUnitId;
        this.widthPx = AdPlatform.getInstance().dpToPx(context, width);
        this.heightPx = AdPlatform.getInstance().dpToPx(context, height);
        this.adType = adType;
    }

    /**
     * Must be set before render for the load result to be delivered, because the result messages
     * are sent only when the handler is non-null.
     */
    public void setHandler(Handler handler) {
        messageHandler = handler;
    }

    @Override
    public void onAttachedToWindow() {
        try {
            // Sent only while the view holds its content: detach releases it, so a view that is
            // attached again sends no second impression. Errors are swallowed so the attach itself
            // always completes.
            if(adInfo != null && adInfo.getImpressionUrl() != null && getChildCount() > 0) {
                new HttpRequest().request(adInfo.getImpressionUrl(), null, HttpRequest.HttpMethod.GET);
            }
        } catch (Exception e) {
        }
        super.onAttachedToWindow();
    }

    public void render(final AdResponse adInfo) {
        this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The same colour is applied to the frame here and again to whichever child view is built
        // below.
        if(adInfo != null && adInfo.getBackgroundColor() != null) {
            this.setBackgroundColor(Color.parseColor(adInfo.getBackgroundColor()));
        }

        try {
            // Stored before the child is built because getImageView and getWebView read it for the
            // background colour, and onAttachedToWindow, onPageFinished and the click listener
            // read it later.
            this.adInfo = adInfo;
            // Content type 1 selects the image path; any other value, for example 0 or 2, takes
            // the HTML path.
            if (adInfo.getContentType() == 1) {
                imageView = getImageView();
                this.addView(imageView);

                // Only a non-null bitmap in onLoadingComplete counts as success; a null bitmap, a
                // failure or a cancellation all lead to notifyFailure.
                AdPlatform.getInstance().loadImage(adInfo.getImageUrl(), imageView, new ImageLoadListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        AdLog.getInstance().debug(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());
                        notifyFailure();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        AdLog.getInstance().debug(getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);

                        if (loadedImage != null) {
                            loaded = true;
                            if (messageHandler != null) {
                                messageHandler.sendMessage(Message.obtain(messageHandler, AdlibManagerCore.DID_SUCCEED, AdlibDynamicView.this));
                            }
                        } else {
                            notifyFailure();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        AdLog.getInstance().debug(getClass(), "onLoadingCancelled - imagUri : " + imageUri);
                        notifyFailure();
                    }
                });
            } else {
                // Reset so the delayed check below sees false until onPageFinished sets it.
                loaded = false;
                webView = getWebView();
                this.addView(webView);

                // The HTML comes inline from the response; completion is signalled by
                // onPageFinished in DynamicWebViewClient.
                webView.loadDataWithBaseURL("", adInfo.getHtml(), "text/html", "utf-8", null);

                // Treat the ad as failed if the page has not finished loading shortly after.
                webView.postDelayed(new Runnable() {
                    public void run() {
                        // If onPageFinished ran within the 500 ms, loaded is true and nothing
                        // happens; otherwise DID_ERROR is sent, the handler is cleared and the web
                        // view released, so a late onPageFinished sends no DID_SUCCEED.
                        if(!loaded) {
                            notifyFailure();
                        }
                    }}, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The frame listener is added only for a non-null, non-empty click URL, and it reads the
        // URL from the stored adInfo at click time.
        if(adInfo != null && adInfo.getClickUrl() != null && !adInfo.getClickUrl().equals("")) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdlibDynamicView.this.reportClick(AdlibDynamicView.this.adInfo.getClickUrl());
                }
            });
        }
    }
    /**
     * @return the visible percentage of this view.
     */
    @Override
    public int getViewAbilityPercent() {
        return AdlibViewAbilityUtils.getViewAbilityWithPercent(this);
    }

    /**
     * @return the visible pixels in this view.
     */
    @Override
    public int getViewAbilityPixel() {
        return AdlibViewAbilityUtils.getViewAbilityWithPixel(this);
    }

    /**
     * @return the view tree observer for this view.
     */
    @Override
    public ViewTreeObserver getContainerViewTreeObserver() {
        return this.getViewTreeObserver();
    }

    /**
     * Stops image loading or page loading before dropping the references and removing the
     * children; exceptions from the platform calls are ignored so the cleanup below still runs. It
     * is called from notifyFailure and onDetachedFromWindow, so it can run more than once, and the
     * null checks make repeat calls skip what is already gone.
     */
    public void release() {
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }

        try {
            if(imageView != null) {
                AdPlatform.getInstance().cancelImageLoad(imageView);
                AdPlatform.getInstance().destroyView(imageView);
            }

            if (webView != null) {
                webView.stopLoading();
                AdPlatform.getInstance().destroyView(webView);
            }
        } catch (Exception e) {

        }

        if (imageView != null) {
            imageView.clearFocus();
            imageView = null;
        }

        if (webView != null) {
            webView.clearFocus();
            webView = null;
        }

        // With no children left, onAttachedToWindow no longer sends the impression, because its
        // check needs getChildCount() > 0.
        this.removeAllViews();
    }

    public String getBgColor() {
        if(adInfo != null) {
            return adInfo.getBackgroundColor();
        }
        return null;
    }

    @Override
    public void onDetachedFromWindow() {
        // Every detach releases the content, so the ad has to be rendered again before it can be
        // shown.
        release();
        super.onDetachedFromWindow();
    }

    /**
     * Builds a full-size image child that scales the bitmap to fit inside the frame while keeping
     * its aspect ratio, with the ad's background colour behind it.
     */
    private ImageView getImageView() {
        ImageView imageView = new ImageView(getContext());

        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setVisibility(VISIBLE);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if(adInfo != null && adInfo.getBackgroundColor() != null) {
            imageView.setBackgroundColor(Color.parseColor(adInfo.getBackgroundColor()));
        }

        return imageView;
    }

    private NonLeakingWebView getWebView() {
        NonLeakingWebView webView = new NonLeakingWebView(getContext());
        // Fixed to the ad's pixel size and centred, so any extra frame space shows the frame's
        // background.
        FrameLayout.LayoutParams webParam = new FrameLayout.LayoutParams(widthPx, heightPx);
        webParam.gravity = Gravity.CENTER;

        webView.setLayoutParams(webParam);
        // Transparent by default and replaced by the ad colour when the response gives one.
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (adInfo != null && adInfo.getBackgroundColor() != null) {
            webView.setBackgroundColor(Color.parseColor(adInfo.getBackgroundColor()));
        }
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Overview mode together with a wide viewport fits the page's width into the view.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Multiple windows must be enabled for PopupChromeClient.onCreateWindow to be called when
        // the page opens a new window.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        webView.getSettings().setAllowFileAccess(false);
        // The two file-URL settings exist only from Jelly Bean onward, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }

        webView.setWebViewClient(new DynamicWebViewClient());
        webView.setWebChromeClient(new PopupChromeClient(this));

        return webView;
    }

    /**
     * Sends DID_ERROR at most once per handler, because the handler is cleared right after; the
     * view is released in every case.
     */
    public final void notifyFailure() {
        if(messageHandler != null) {
            messageHandler.sendMessage(Message.obtain(messageHandler, AdlibManagerCore.DID_ERROR));
        }

        messageHandler = null;
        release();
    }

    public class DynamicWebViewClient extends WebViewClient {
        /**
         * Collects every URL the page requests, in order, for the display report; the list object
         * itself is used as the lock.
         */
        public JSONArray requestUrls;

        public DynamicWebViewClient() {
            requestUrls = new JSONArray();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
            // Called on the web view's own thread; the list is read on the main thread.
            synchronized (requestUrls) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on the request exposes its URL; on older versions the
                    // request's toString is stored instead.
                    requestUrls.put(String.valueOf(request.getUrl()));
                } else {
                    requestUrls.put(request.toString());
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            AdLog.getInstance().debug(getClass(), "[onPageFinished] url:" + url);
            // A page finishes once per ad, though the callback may come again.
            if (loaded) {
                return;
            }

            // Converts the threshold from dp to pixels before the tracker is created with adInfo.
            adInfo.pixelThreshold = AdPlatform.getInstance().dpToPx(getContext(), adInfo.getViewabilityThreshold());

            // The callback runs once the tracker has a viewability measurement; it may send the
            // non-viewable URL and enqueue an adDisplayed report.
            ViewVisibilityTracker tracker = new ViewVisibilityTracker(adInfo, AdlibDynamicView.this, (isViewable, viewability) -> {
                // The non-viewable URL is sent only when checking is enabled and the measured
                // viewability is below the threshold.
                if (adInfo.isViewabilityCheckEnabled() && adInfo.getViewabilityThreshold() > viewability) {
                    new HttpRequest().request(adInfo.getNonViewableUrl(), null, HttpRequest.HttpMethod.GET);
                }

                if (AdPlatform.getInstance().getAdConfig().isReportEnabled()) {
                    Bundle logParam = new Bundle();
                    String adTypeName;
                    // Any other ad type is reported as banner.
                    if (adType == AdlibAdConstants.HALF_INVENTORY){
                        adTypeName = "half_banner";
                    } else if (adType == AdlibAdConstants.INTERSTITIAL_INVENTORY) {
                        adTypeName = "interstitial";
                    } else {
                        adTypeName = "banner";
                    }
                    logParam.putString("adType", adTypeName);
                    logParam.putBoolean("isDynamic", true);
                    // Locked because shouldInterceptRequest may still be appending from another
                    // thread.
                    synchronized (requestUrls) {
                        logParam.putString("adRequestUrlList", requestUrls.toString());
                    }
                    logParam.putString("viewHierarchy", AdlibViewAbilityUtils.getViewHierarchyJsonArrayString(AdlibDynamicView.this, getContext()));
                    logParam.putFloat("viewability", viewability);
                    logParam.putBoolean("isPixel", adInfo.isPixel());
                    logParam.putFloat("viewabilityThreshold", adInfo.getViewabilityThreshold());

                    ReportManager.getInstance().enqueueReportLog("adDisplayed", logParam);
                }
            });

            // Visibility checking starts before loaded is set and before DID_SUCCEED is sent.
            tracker.checkVisibility();

            // Setting the flag here both stops a repeated onPageFinished and makes the delayed
            // check in render skip the failure.
            loaded = true;

            if (messageHandler != null) {
                messageHandler.sendMessage(Message.obtain(messageHandler, AdlibManagerCore.DID_SUCCEED, AdlibDynamicView.this));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            AdLog.getInstance().info(getClass(), "[shouldOverrideUrlLoading] url:" + url);

            try {
                if (webview != null) {
                    webview.stopLoading();
                }
            } catch (Exception e) {
                return true;
            }

            try {
                reportClick(url);
            } catch (Exception e) {

            }

            return true;
        }
    }

    public final void reportClick(String url) {
        // Opens the URL on every call, passing the numeric arguments to openUrl as they are.
        AdPlatform.getInstance().openUrl(getContext(), url, adUnitId, 1, 2, 1);

        // Notify the handler once, on the first click.
        if (messageHandler != null && !displayReported) {
            displayReported = true;
            messageHandler.sendMessage(Message.obtain(messageHandler, AdlibManagerCore.DID_CLICK));
        }
    }

}

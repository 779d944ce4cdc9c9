/*
 * Shows one HTML banner ad from an AdResponse in a WebView inside this FrameLayout. bindAdData
 * must be called first: it checks the network, sets the click listener and background colour, adds
 * the web view hidden, posts a 4-second timeout and loads the HTML. On the first page finish, the
 * web view client starts visibility tracking and displayAd cancels the timeout, shows the web view
 * and notifies the banner. Each failure path destroys the web view and asks the banner for its
 * next ad. The clicked flag is shared by the layout's listener and both web view clients, so the
 * banner hears of only one successful open until onResume clears it.
 */
package com.garrinia.adlib.platform.banner.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrinia.adlib.exad.view.NonLeakingWebView;
import com.garrinia.adlib.platform.AdlibAdConstants;
import com.garrinia.adlib.platform.banner.AdlibAdBanner;
import com.garrinia.adlib.report.ReportManager;
import com.garrinia.adlib.viewability.AdlibViewAbilityUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

import unnamed.AdLog;
import unnamed.AdPlatform;
import unnamed.AdResponse;
import unnamed.FailReason;
import unnamed.HttpRequest;
import unnamed.ImageLoadListener;
import unnamed.ViewVisibilityTracker;

public class AdlibAdBannerExchange extends FrameLayout {
	/**
	 * Set by bindAdData and read by the web view client when the page finishes.
	 */
	private AdResponse adData;
	private final String placementId;
	private final AdlibAdBanner adBanner;
	/**
	 * After destroyWebView clears and nulls this, the timeout and displayAd treat the ad as
	 * failed.
	 */
	private WeakReference<NonLeakingWebView> webViewRef;
	/**
	 * Holds the pending 4-second timeout; displayAd and destroyWebView both cancel it.
	 */
	private Handler handler = null;
	private Context context = null;
	/**
	 * Set when the ad's colour parses, so a tiled image that loads later does not cover that
	 * colour.
	 */
	private boolean backgroundColorSet = false;
	private boolean clicked = false;
	/**
	 * Size in dp; 0 keeps the default size chosen in getWebView.
	 */
	private int customWidth = 0;
	private int customHeight = 0;
	private int adType = AdlibAdConstants.BANNER_INVENTORY;
 
	/**
	 * Records the URLs the page requests, and on the first page finish starts tracking and shows
	 * the ad.
	 */
	private class BannerWebViewClient extends WebViewClient {

        /**
         * Guarded by its own lock, because it is filled off the main thread and read by the
         * tracker callback.
         */
        private JSONArray requestUrls = new JSONArray();

		/** Set by the first onPageFinished, so a callback that comes again shows and reports nothing more. */
		private boolean finished = false;

        @Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Called on the web view's own thread; the list is read on the main thread.
            synchronized (requestUrls) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    requestUrls.put(String.valueOf(request.getUrl()));
                } else {
                    requestUrls.put(request.toString());
                }
            }

			return super.shouldInterceptRequest(view, request);
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (finished)
				return;
			finished = true;

			AdLog.getInstance().debug(getClass(), "[onPageFinished] url:" + url);

			// Start tracking ad view ability
			adData.pixelThreshold = AdPlatform.getInstance().dpToPx(context, adData.getViewabilityThreshold());
			// The callback hits the impression URL when there is one, then queues an adDisplayed
			// report with the recorded request URLs, view hierarchy and viewability when reporting
			// is enabled.
			ViewVisibilityTracker viewVisibilityTracker = new ViewVisibilityTracker(adData, adBanner, (isVisible, viewability) -> {
				if (adData.hasImpressionUrl()) {
					new HttpRequest().request(adData.getImpressionUrl(), null, HttpRequest.HttpMethod.GET);
				}

                if (AdPlatform.getInstance().getAdConfig().isReportEnabled()) {
                    Bundle paramAdDisplayed = new Bundle();
                    paramAdDisplayed.putString("adType", "banner");
                    paramAdDisplayed.putBoolean("isDynamic", false);
                    synchronized (requestUrls) {
                        paramAdDisplayed.putString("adRequestUrlList", requestUrls.toString());
                    }
                    paramAdDisplayed.putString("viewHierarchy", AdlibViewAbilityUtils.getViewHierarchyJsonArrayString((View) adBanner.getParent(), context));
                    paramAdDisplayed.putInt("viewability", viewability);
                    paramAdDisplayed.putFloat("viewabilityThreshold", adData.getViewabilityThreshold());
                    ReportManager.getInstance().enqueueReportLog("adDisplayed", paramAdDisplayed);
                }
			});
			viewVisibilityTracker.checkVisibility();

			// Called right after tracking starts, so the ad is shown even before the tracker
			// reports it visible.
			displayAd();

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String url) {

			AdLog.getInstance().debug(getClass(), "[shouldOverrideUrlLoading] url:" + url);

			try {
				// Keeps the banner's own web view from navigating; if stopping throws, the URL is
				// not opened either.
				if (webview != null) { try { webview.stopLoading(); } catch(Exception e2) { return true; } }
				// Only an open that returns true counts as a click, and only the first one reaches
				// the banner.
				if (AdPlatform.getInstance().openUrl(context, url, placementId, 1, adType, 1)) {
					if (!clicked) {
						clicked = true;
						adBanner.clicked();
					}
				}
			} catch (Exception e) {}

			// Do not open browser
			return true;
		}
	}

	/**
	 * Sized by the caller. No tiled background image is loaded, and adType stays BANNER_INVENTORY.
	 */
	public AdlibAdBannerExchange(AdlibAdBanner adBanner, Context context, String placementId, int width, int height) {
		super(context);
		this.context = context;
		this.adBanner = adBanner;
		this.placementId = placementId;
		this.customWidth = width;
		this.customHeight = height;
	}

	/**
	 * Has no custom size, so the web view uses 320x50 dp, or 300x250 dp for HALF_INVENTORY, and a
	 * tiled background image loads asynchronously.
	 */
	public AdlibAdBannerExchange(AdlibAdBanner adBanner, Context context, String placementId, int adType) {
		super(context);
		this.context = context;
		this.adBanner = adBanner;
		this.placementId = placementId;
		this.customWidth = 0;
		this.customHeight = 0;
		this.adType = adType;

		ImageView paddingBgView = new ImageView(context);
		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		paddingBgView.setLayoutParams(lParams);
		AdPlatform.getInstance().loadImage("assets://adlib/adlib_banner_bg.png", paddingBgView, new ImageLoadListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Skipped once the ad's own colour is set, for example "#FFFFFF", so the image
				// never covers it.
				if (!backgroundColorSet) {
					BitmapDrawable bDrawable = new BitmapDrawable(getResources(), loadedImage);
					bDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						setBackgroundDrawable(bDrawable);
					} else {
						setBackground(bDrawable);
					}
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) { 
			}
		});
	}

	@SuppressWarnings("deprecation")
	private NonLeakingWebView getWebView() {
		NonLeakingWebView webView = new NonLeakingWebView(context);
		// Sizes are in dp. The default is 320x50, and the custom size is used only when both sides
		// are positive. HALF_INVENTORY is always 300x250, even when a custom size is given.
		int w = 320;
		int h = 50;
		// Example: width 300 with height 0 keeps 320x50.
		if (customWidth > 0 && customHeight > 0) {
			w = customWidth; h = customHeight;
		}
		if (adType == AdlibAdConstants.HALF_INVENTORY) {
			w = 300; h = 250;
		}
		FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(AdPlatform.getInstance().dpToPx(context, w), AdPlatform.getInstance().dpToPx(context, h));
		webViewLayoutParams.gravity = Gravity.CENTER;
		webView.setLayoutParams(webViewLayoutParams);
		// Transparent, so this layout's background shows around the ad.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// Lets window.open in the ad reach NewWindowChromeClient.onCreateWindow.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Keeps pages loaded from file URLs from reading other files or origins.
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
		}
		webView.setWebViewClient(new BannerWebViewClient());
		webView.setWebChromeClient(new NewWindowChromeClient(this));
		return webView;
	}

	public void bindAdData(final AdResponse adData) {
		// Fails before adData is stored when there is no network.
		if (!AdPlatform.getInstance().isNetworkConnected(context)) {
			onAdFailed();
			return;
		}

		this.adData = adData;

		if (this.adData == null) {
			onAdFailed();
			return;
		}

		final String url = this.adData.getClickUrl();
		// Only a non-empty click URL makes the whole layout clickable.
		if (url != null && !url.equals("")) {
			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (AdPlatform.getInstance().openUrl(context, url, placementId, 1, adType, 1)) {
							if (!clicked) {
								clicked = true;
								adBanner.clicked();
							}
						}
					} catch (Exception e) {}
				}
			});
		}
		String bgColor = this.adData.getBackgroundColor();
		if (bgColor != null && !bgColor.equals("")) {
			// A colour string that fails to parse is ignored and the flag stays false, so the
			// tiled image may still apply.
			try { this.setBackgroundColor(Color.parseColor(bgColor)); backgroundColorSet = true; } catch (Exception e) {}
		}
		String html = this.adData.getHtml();

		// A new web view is built on every bind; after addView the layout holds the strong
		// reference.
		webViewRef = new WeakReference<NonLeakingWebView>(getWebView());

		if (webViewRef.get() != null && html != null) {
			addView(webViewRef.get());

			// Stays hidden until displayAd; the timeout checks this visibility.
			webViewRef.get().setVisibility(INVISIBLE);

			handler = new Handler();
			// If the page has not been shown within 4000 ms, the ad fails and the banner moves on.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (webViewRef == null || webViewRef.get() == null || webViewRef.get().getVisibility() != View.VISIBLE) {
						AdLog.getInstance().debug(getClass(), "Webview loading time is delayed.");

						onAdFailed();
					}
				}
			}, 4000);

			try {
				// Empty base URL; the HTML is read as UTF-8.
				webViewRef.get().loadDataWithBaseURL("", html, "text/html", "utf-8", null);
			} catch (Exception e) {
				onAdFailed();
				return;
			}
		} else {
			// Missing HTML fails the ad.
			onAdFailed();
			return;
		}
	}

	public void onPause() {
	}

	public void onResume() {
		// allow the user to click again, after resuming
		this.clicked = false;
	}

	/**
	 * Cancels the timeout first so it cannot fire afterwards, then stops and destroys the web
	 * view, drops the reference and removes the child views.
	 */
	public void destroyWebView() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		try { if (webViewRef != null && webViewRef.get() != null) { webViewRef.get().stopLoading(); AdPlatform.getInstance().destroyView(webViewRef.get()); } } catch(Exception e) {}
		try { if (webViewRef != null) { webViewRef.clear(); webViewRef = null; } } catch(Exception e) {}
		removeAllViews();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Leaving the window always releases the web view and cancels the timeout.
		destroyWebView();
		super.onDetachedFromWindow();
	}

	private void onAdFailed() {
		// Destroys this frame, then hands control to the banner's next ad.
		destroyWebView();
		adBanner.showNextAd();
	}

	private void displayAd() {
		// Cancelled first, so the timeout cannot fail an ad that is being shown.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		if (webViewRef == null || webViewRef.get() == null) {
			onAdFailed();
			return;
		}

		// Removes the banner's other frames and shows this one; a frame no longer in the banner fails.
		if (!AdPlatform.getInstance().destroyOtherViews(this, adBanner)) {
			onAdFailed();
			return;
		} 

		webViewRef.get().setVisibility(View.VISIBLE);

		// Tells the banner an exchange ad loaded, then animates this frame in.
		adBanner.onAdResult(AdlibAdConstants.EXCHANGE_AD_TYPE);
		adBanner.animateIn(this);

	}

	/**
	 * Package-private accessors that let NewWindowWebViewClient open URLs with this ad's placement
	 * and type and share its clicked flag.
	 */
	String getPlacementId() {
		return placementId;
	}

	int getAdType() {
		return adType;
	}

	boolean isClicked() {
		return clicked;
	}

	void setClicked(boolean clicked) {
		this.clicked = clicked;
	}

	AdlibAdBanner getAdBanner() {
		return adBanner;
	}

}

/*
 * Shows an exchange interstitial ad from a JSON response inside a FrameLayout. It uses a web view
 * for HTML content (content type 0), an image view otherwise, and a centered progress bar on top.
 * A caller picks a size mode, then calls loadAd to build the child views, then loadContent to run
 * relayout, apply the computed pixel size to the child and start loading. The sizing methods share
 * the screen, available, ad (dp) and layout (px) fields: each one sizes from screen or parent
 * limits, and applyAspectRatio fits the 320x480 base ratio and converts to pixels. Navigation in
 * the page or its popups, and taps on the image, open the URL through AdPlatform and notify
 * adClickListener, while the first page finish starts visibility tracking that sends the
 * impression.
 */
package com.garrinia.adlib.platform.interstitial.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garrinia.adlib.exad.view.AdlibExIntersImageView;
import com.garrinia.adlib.exad.view.NonLeakingWebView;
import com.garrinia.adlib.platform.AdlibAdConstants;
import com.garrinia.adlib.report.ReportManager;
import com.garrinia.adlib.viewability.AdlibViewAbilityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AdLog;
import unnamed.AdPlatform;
import unnamed.AdResponse;
import unnamed.FailReason;
import unnamed.HttpRequest;
import unnamed.ImageLoadListener;
import unnamed.ViewAbilityListener;
import unnamed.ViewVisibilityTracker;

/**
 * <pre>
 * 외부(Exchange) 팝업 광고에 대해 광고 보여주기
 *
 * 설명 :
 *      광고결과(JSON Object)를 받아서 WebView 또는 ImageView 로 보여준다.
 * </pre>
 */
public class AdlibAdInterstitialExchange extends FrameLayout implements ViewAbilityListener {


    //////////////////////////////////////////////////////////////////////////////////////////
    // Inner Web Client Class
    //////////////////////////////////////////////////////////////////////////////////////////
    // 메인 웹뷰 웹클라이언트 클래스
    private class WebClient extends WebViewClient {

        /**
         * Every URL the page requests, appended in request order. Access is guarded by
         * synchronizing on the array itself, and the whole array is serialized into the
         * adDisplayed report.
         */
        private JSONArray requestUrls = new JSONArray();

        // Set by the first onPageFinished, so a callback that comes again reports nothing more.
        private boolean finished = false;

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // 현재 웹뷰가 호출하는 URL 목록을 취득한다. Called on the web view's own thread; the list is
            // read on the main thread.
            synchronized (requestUrls) {
                // On Lollipop and later the request's URL is recorded; the other branch records
                // the request object's string form instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    requestUrls.put(String.valueOf(request.getUrl()));
                } else {
                    requestUrls.put(request.toString());
                }
            }
            // Returning the superclass result lets each request load normally, so this override
            // only observes.
            return super.shouldInterceptRequest(view, request);
        }

        // 페이지 로딩이 완료되면
        public void onPageFinished(WebView view, String url) {
            // Logged before the guard, so repeated finish callbacks still appear in the log.
            AdLog.getInstance().debug(this.getClass(), "[onPageFinished] url:" + url);
            if (finished) {
                return;
            }
            finished = true;

            // 노출 판정 기준값을 픽셀로 환산해 둔다.
            ad.pixelThreshold = AdPlatform.getInstance().dpToPx(context, ad.getViewabilityThreshold());
            // A tracker is built on the first onPageFinished call. Its callback sends the GET to
            // the ad's impression URL and, when reporting is enabled, queues an adDisplayed report.
            ViewVisibilityTracker visibilityTracker = new ViewVisibilityTracker(ad, AdlibAdInterstitialExchange.this, (isVisible, viewability) -> {
                // The impression GET carries the platform's common query parameters built from the
                // context.
                Uri.Builder params = AdPlatform.getInstance().buildCommonParams(context);
                new HttpRequest().request(ad.getImpressionUrl(), params, HttpRequest.HttpMethod.GET);

                if (AdPlatform.getInstance().getAdConfig().isReportEnabled()) {
                    // The report holds the fixed ad type, the requested URL list, a JSON dump of
                    // this view's hierarchy, the measured viewability and the pixel and threshold
                    // settings from the ad response.
                    Bundle reportData = new Bundle();
                    reportData.putString("adType", "interstitial");
                    reportData.putBoolean("isDynamic", false);
                    // Locks the same array the web view thread appends to, so the string is taken
                    // from an array that is not changing mid-copy.
                    synchronized (requestUrls) {
                        reportData.putString("adRequestUrlList", requestUrls.toString());
                    }
                    reportData.putString("viewHierarchy", AdlibViewAbilityUtils.getViewHierarchyJsonArrayString(AdlibAdInterstitialExchange.this, context));
                    reportData.putInt("viewability", viewability);
                    reportData.putBoolean("isPixel", ad.isPixel());
                    reportData.putFloat("viewabilityThreshold", ad.getViewabilityThreshold());

                    ReportManager.getInstance().enqueueReportLog("adDisplayed", reportData);
                }
            });

            // This view is passed to the tracker as its ViewAbilityListener, and the listener
            // methods below read this view's parent.
            visibilityTracker.checkVisibility();

            // 프로그래스 바가 사라지게 한다.
            if (progressBar != null) {
                // The bar is also hidden in onProgressChanged at 100 percent; whichever callback
                // comes first hides it.
                progressBar.setVisibility(View.GONE);
            }
        }

        // URL 변경이 발생하면
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AdLog.getInstance().info(this.getClass(), "[shouldOverrideUrlLoading] url:" + url);

            // Any exception from stopping, opening or the listener is swallowed, and true is still
            // returned.
            try {

                if (view != null) {
                    // Halts the navigation inside the ad's web view; the target URL goes to
                    // AdPlatform.openUrl instead.
                    view.stopLoading();
                }

                // The inventory constant and the two fixed numeric arguments are the same in the
                // popup client and the image click handler, so all three click paths open URLs
                // alike.
                AdPlatform.getInstance().openUrl(context, url, slotId, 1, AdlibAdConstants.INTERSTITIAL_INVENTORY, 1);

                if (adClickListener != null) {
                    adClickListener.onClick(AdlibAdInterstitialExchange.this);
                }

            } catch (Exception e) {
            }


            // Returning true tells the web view the URL was handled here, so the web view does not
            // load it itself.
            return true;
        }
    }

    /**
     * Hides the progress bar once loading reaches 100 percent, and answers the page's new-window
     * requests with a fresh popup web view.
     */
    public class ExchangeChromeClient extends WebChromeClient {
        /**
         * The exchange is kept explicitly so PopupWebViewClient can reach its context, slot id and
         * listener through this client.
         */
        private final AdlibAdInterstitialExchange exchange;

        public ExchangeChromeClient(AdlibAdInterstitialExchange exchange) {
            this.exchange = exchange;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100 && progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The page can only ask for this because getWebView enables multiple windows. The new
            // web view is not added to the layout; it only receives the popup's navigation.
            WebView newWebView = new WebView(AdlibAdInterstitialExchange.this.getContext());

            newWebView.setWebViewClient(new PopupWebViewClient(ExchangeChromeClient.this));

            // Under the WebView contract, the popup is handed over by placing it in the transport
            // carried by resultMsg and sending the message; returning true confirms that a window
            // was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            return true;
        }
    }

    /**
     * Catches a popup window's navigation so the URL goes to AdPlatform.openUrl, the same way as
     * links in the main page.
     */
    public class PopupWebViewClient extends WebViewClient {
        private final ExchangeChromeClient chromeClient;

        public PopupWebViewClient(ExchangeChromeClient chromeClient) {
            this.chromeClient = chromeClient;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AdLog.getInstance().debug(this.getClass(), "shouldOverrideUrlLoading - url:" + url);

            try {

                if (view != null) {
                    view.stopLoading();
                }

                // Outer fields are read through the chrome client's stored exchange, since this
                // client is built from ExchangeChromeClient.
                AdPlatform.getInstance().openUrl(chromeClient.exchange.context,
                        url,
                        chromeClient.exchange.slotId,
                        1,
                        AdlibAdConstants.INTERSTITIAL_INVENTORY,
                        1);

                if (chromeClient.exchange.adClickListener != null) {
                    chromeClient.exchange.adClickListener.onClick(chromeClient.exchange);
                }

            } catch (Exception e) {
                // do nothing.
            }

            return true;
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // Attribute
    //////////////////////////////////////////////////////////////////////////////////////////
    public AdResponse ad;
    /**
     * loadAd creates exactly one of webView and imageView, chosen by content type; releaseViews
     * nulls both.
     */
    public NonLeakingWebView webView;
    public AdlibExIntersImageView imageView;

    public final Context context;
    public final String slotId;
    public View.OnClickListener adClickListener;

    /**
     * Created in loadAd after the content view, so it is drawn above it. loadContent shows it, and
     * it is hidden when the page or image finishes.
     */
    public ProgressBar progressBar = null;

    // 광고내용
    public String html = null;

    // 기본 광고 가로 세로 크기 (320 x 480)
    // 비율 2:3 (가로:세로)
    public final int baseWidth = 320;
    /**
     * Base ad size in dp. applyAspectRatio scales to this 320:480 ratio, and several of its
     * branches use it as the upper bound.
     */
    public final int baseHeight = 480;

    // 디바이스 크기에 대한 정보
    public int orientation;
    /**
     * Screen size in px from AdPlatform. availWidth and availHeight are that size minus the
     * step-wise inset from updateAvailableSize, or with no inset in sizeToDevice.
     */
    public int screenWidth;
    public int screenHeight;
    public int availWidth;
    public int availHeight;

    // 광고 크기에 대한 정보
    public int sizeMode = AdlibAdConstants.FULL_MODE;
    // 광고 (전체 사이즈, 이미지일때와, 웹뷰 일때)
    public int adWidth;
    /**
     * Ad size in dp produced by the sizing methods; applyAspectRatio adjusts it and converts it to
     * layoutWidth and layoutHeight in px.
     */
    public int adHeight;
    // sizeToParent 크기 조절 부모 객체
    public ViewGroup parentView = null;

    /**
     * Requested size in dp for NORMAL_MODE, replayed by relayout; sizeWithMargins also overwrites
     * fixedWidth.
     */
    public int fixedWidth  = 0;
    public int fixedHeight = 0;

    /**
     * Set true only by the image's onLoadingComplete. It is reset at each loadContent and on
     * failure or cancel, and the web view path does not set it.
     */
    public boolean imageLoaded = false;

    //
    // SizeMode 에 따라 조절 되는 Width, Height
    //
    public int layoutWidth;
    /**
     * Pixel size written into the child view's layout params, except in MATCH_PARENT_MODE.
     */
    public int layoutHeight;

    // 여백
    public int marginX = 0;
    /**
     * Margins in dp that sizeWithMargins subtracts from the ad size; relayout passes them back in.
     */
    public int marginY = 0;

    // 전체 화면 또는 전체 화면이 아닐때
    public boolean expandMode = false;


    //////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////////////////////////////////////
    public AdlibAdInterstitialExchange(Context context, String slotId) {
        super(context);

        // The context is kept for AdPlatform calls and new views; slotId is passed to every
        // openUrl call here.
        this.context = context;
        this.slotId = slotId;
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // Method
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // 이벤트 관련..
    //
    @Override
    public ViewTreeObserver getContainerViewTreeObserver() {
        // Gives the parent's view tree observer, so tracking follows the container this ad sits in
        // rather than this view alone.
        return ((View) this.getParent()).getViewTreeObserver();
    }

    @Override
    public int getViewAbilityPixel() {
        // Visible pixels, and below the visible percent, are measured on the parent view, not on
        // this FrameLayout.
        View contentView = (View) this.getParent();
        return AdlibViewAbilityUtils.getViewVisibilityPixel(contentView);
    }

    @Override
    public int getViewAbilityPercent() {
        View contentView = (View) this.getParent();
        return AdlibViewAbilityUtils.getViewAbilityWithPercent(contentView);
    }

    @Override
    public void onDetachedFromWindow() {
        // Releasing before the superclass call frees the web view and stops image loading whenever
        // the ad leaves the window.
        releaseViews();

        super.onDetachedFromWindow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    //
    // 데이터 생성 및 불러 오기 위한 것
    //

    // 광고 데이터를 받아 웹뷰 또는 이미지뷰와 프로그래스 바를 생성한다.
    public boolean loadAd(Object data) {
        // Any exception makes the method return false, including a ClassCastException when data is
        // not a JSONObject.
        try {
            ad = new AdResponse((JSONObject) data);

            // Content type 0 selects the HTML web view; any other value selects the image view.
            if (ad.getContentType() == 0) {
                html = ad.getHtml();
                // The child's initial layout params come from sizeMode and
                // layoutWidth/layoutHeight, so MATCH_PARENT_MODE must be chosen before loadAd.
                // Otherwise the child starts at the 0 x 0 layout size that exists before relayout.
                webView = getWebView();
                this.addView(webView);
            } else {
                imageView = getImageView();
                this.addView(imageView);
            }


            // Added last, so it stacks above the content view in this FrameLayout; it stays
            // invisible until loadContent.
            progressBar = new ProgressBar(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(layoutParams);
            progressBar.setVisibility(View.INVISIBLE);
            this.addView(progressBar);

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private NonLeakingWebView getWebView() {
        NonLeakingWebView tmpWebView = new NonLeakingWebView(getContext());
        FrameLayout.LayoutParams layoutParams;

        if (sizeMode == AdlibAdConstants.MATCH_PARENT_MODE) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
        }

        layoutParams.gravity = Gravity.CENTER;
        tmpWebView.setLayoutParams(layoutParams);

        tmpWebView.setBackgroundColor(Color.BLACK);
        tmpWebView.setVerticalScrollBarEnabled(false);
        tmpWebView.setHorizontalScrollBarEnabled(false);

        // Overview mode together with a wide viewport fits the page's width into the web view.
        tmpWebView.getSettings().setLoadWithOverviewMode(true);
        tmpWebView.getSettings().setUseWideViewPort(true);
        // Multiple windows must be enabled for ExchangeChromeClient.onCreateWindow to be called.
        tmpWebView.getSettings().setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allows http resources inside an https page on Lollipop and later.
            tmpWebView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        tmpWebView.getSettings().setDefaultTextEncodingName("utf-8");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Stops scripts in file URLs from reaching other files or any origin, on Jelly Bean
            // and later where these settings exist.
            tmpWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            tmpWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        }

        tmpWebView.setWebViewClient(new WebClient());
        tmpWebView.setWebChromeClient(new ExchangeChromeClient(this));

        return tmpWebView;
    }

    private AdlibExIntersImageView getImageView() {
        AdlibExIntersImageView tmpImageView = new AdlibExIntersImageView(getContext(), ad);

        FrameLayout.LayoutParams layoutParams;
        if (sizeMode == AdlibAdConstants.MATCH_PARENT_MODE) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
        }

        layoutParams.gravity = Gravity.CENTER;
        tmpImageView.setLayoutParams(layoutParams);
        tmpImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tmpImageView.setBackgroundColor(Color.BLACK);

        // Black is kept unless the ad supplies a color string. Color.parseColor throws
        // IllegalArgumentException on an unknown format, which loadAd's catch turns into false.
        if (ad.getBackgroundColor() != null) {
            tmpImageView.setBackgroundColor(Color.parseColor(ad.getBackgroundColor()));
        }

        tmpImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String clickUrl = ad.getClickUrl();

                // A null or empty click URL makes the tap do nothing, and the listener is not
                // notified either.
                if (ad != null && clickUrl != null && !clickUrl.equals("")) {

                    AdPlatform.getInstance().openUrl(context, clickUrl, slotId, 1, AdlibAdConstants.INTERSTITIAL_INVENTORY, 1);

                    if (adClickListener != null) {
                        adClickListener.onClick(AdlibAdInterstitialExchange.this);
                    }
                }
            }
        });

        return tmpImageView;
    }


    //
    // 데이터 보여주기 관련
    //
    public void loadContent() {
        // Must follow loadAd, which creates the views. relayout recomputes sizes from the current
        // screen first, so calling this again after a rotation picks up the new orientation.
        imageLoaded = false;

        relayout();

        if (webView != null) {

            // In MATCH_PARENT_MODE the children keep MATCH_PARENT and the computed sizes are not
            // used.
            if (sizeMode != AdlibAdConstants.MATCH_PARENT_MODE) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
                layoutParams.width = layoutWidth;
                layoutParams.height = layoutHeight;
                layoutParams.gravity = Gravity.CENTER;

                webView.setLayoutParams(layoutParams);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // The HTML is loaded as an inline string in utf-8 with no history URL; WebClient
            // records the subresource requests it triggers.
            webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
        }

        if (imageView != null) {
            if (sizeMode != AdlibAdConstants.MATCH_PARENT_MODE) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                layoutParams.width = layoutWidth;
                layoutParams.height = layoutHeight;
                layoutParams.gravity = Gravity.CENTER;

                imageView.setLayoutParams(layoutParams);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // The listener keeps imageLoaded current, and only successful completion hides the
            // progress bar.
            imageView.loadAd(new ImageLoadListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    imageLoaded = false;
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imageLoaded = false;
                    AdLog.getInstance().debug(this.getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageLoaded = true;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    imageLoaded = false;
                }
            });
        }
    }

    public void releaseViews() {

        // WebView 메모리 해제

        try {
            // Each view is nulled after it is destroyed, so a second call skips it.
            if (webView != null) {
                // 웹뷰를 완전히 닫기 위해 먼저 로딩부터 중지한다.
                webView.stopLoading();

                // 그리고 웹뷰를 해제한다.
                AdPlatform.getInstance().destroyView(webView);
                webView = null;
            }

            if (imageView != null) {
                // Any pending image load is cancelled before the view is destroyed.
                AdPlatform.getInstance().cancelImageLoad(imageView);

                AdPlatform.getInstance().destroyView(imageView);
                imageView = null;
            }
        } catch (Exception e) {

        }

        AdPlatform.getInstance().destroyView(progressBar);

    }

    //
    // 사이즈 계산에 관련
    //
    public int dpToPx(int dp) {
        // Converts with the display density, truncating toward zero; for example, 320 dp at
        // density 2.0 gives 640 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        return (int) px;
    }

    public final void updateAvailableSize() {
        screenWidth = AdPlatform.getInstance().getScreenWidth(context);
        screenHeight = AdPlatform.getInstance().getScreenHeight(context);
        orientation = context.getResources().getConfiguration().orientation;

        // Insets step with the screen size in px. A width of 1080 leaves 80 px off, 720 leaves 50
        // and 480 leaves 25; a height of 1920 leaves 100, 800 leaves 70 and 640 leaves 40. So a
        // 1080x1920 screen gives 1000x1820 available.
        int px = screenWidth >= 1000 ? 80 : (screenWidth >= 700 ? 50 : 25);
        int py = screenHeight >= 1000 ? 100 : (screenHeight >= 700 ? 70 : 40);

        availWidth = screenWidth - px;
        availHeight = screenHeight - py;
    }

    //
    // 종횡비에 따른 사이즈 계산에 관련
    //
    public void applyAspectRatio() {
        // Portrait, non-dialog example: adWidth 360 dp gives height 360/320*480 = 540, which is
        // above 480, so the size is capped to 320x480. adWidth 300 gives 450, which is kept.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (sizeMode != AdlibAdConstants.NORMAL_DIALOG_MODE) {
                adHeight = (int) (((float) adWidth / baseWidth) * baseHeight);
                if (adHeight > baseHeight) {
                    adHeight = baseHeight;
                    adWidth = baseWidth;
                }
            } else {
                // In dialog mode the incoming adHeight is the limit. Example: 300x400 gives height
                // 450, above 400, so the width shrinks to 400/480*320 = 266 (truncated) and the
                // height stays 400.
                int maxHeight = adHeight;
                int height = (int) (((float) adWidth / baseWidth) * baseHeight);

                if (height > maxHeight) {
                    adWidth = (int) (((float) maxHeight / baseHeight) * baseWidth);
                    if (adWidth > baseWidth) {
                        adWidth = baseWidth;
                    }
                } else {
                    adHeight = height;
                }
            }
        } else {
            // In landscape, NORMAL_DIALOG_MODE gets no ratio change; only the dp-to-px step below
            // applies.
            if (sizeMode != AdlibAdConstants.NORMAL_DIALOG_MODE) {
                // Expanded landscape uses the same width-driven rule as portrait.
                if (expandMode) {
                    adHeight = (int) (((float) adWidth / baseWidth) * baseHeight);
                    if (adHeight > baseHeight) {
                        adHeight = baseHeight;
                        adWidth = baseWidth;
                    }
                } else {
                    // Non-expanded landscape derives the width from the height. Example: adHeight
                    // 300 gives 300/480*320 = 200, and the width is capped at 320.
                    adWidth = (int) (((float) adHeight / baseHeight) * baseWidth);
                    if (adWidth > baseWidth) {
                        adWidth = baseWidth;
                    }
                }
            }
        }

        // Every branch ends here, converting dp to px through this class's truncating dpToPx.
        layoutWidth = dpToPx(adWidth);
        layoutHeight = dpToPx(adHeight);
    }


    //
    // 사이즈 방식 + 사이즈 정의
    //
    public void relayout() {

        // Re-runs the sizing method for the current mode with the arguments stored by its last
        // call. An unrecognized mode leaves every size unchanged.
        switch (sizeMode) {
            case AdlibAdConstants.FULL_MODE:
                sizeToScreen(expandMode);
                break;

            case AdlibAdConstants.NORMAL_MODE:
                sizeToFixed(fixedWidth, fixedHeight);
                break;

            case AdlibAdConstants.NORMAL_DIALOG_MODE:
                sizeWithMargins(marginX, marginY);
                break;

            case AdlibAdConstants.NORMAL_VIEWGROUP_MODE:
                sizeToParent(parentView);
                break;

            case AdlibAdConstants.RTB_MODE:
                sizeToDevice(false);
                break;

            case AdlibAdConstants.MATCH_PARENT_MODE:
                sizeToMatchParent(expandMode);
                break;
        }
    }

    // 전체 화면
    public void sizeToScreen(boolean fullScreen) {
        // Example: 1000x1820 px available at density 3 is roughly 333x606 dp. Portrait then gives
        // 333/320*480 ≈ 500, which is above 480, so the size is capped to 320x480.
        expandMode = fullScreen;
        sizeMode = AdlibAdConstants.FULL_MODE;

        updateAvailableSize();

        adWidth = AdPlatform.getInstance().pxToDp(context, availWidth);
        adHeight = AdPlatform.getInstance().pxToDp(context, availHeight);

        applyAspectRatio();
    }

    // 기기에 따라 다르게 변할 수 있는 디바이스 계산
    public void sizeToDevice(boolean fullScreen) {
        // Uses the whole screen with no insets and skips applyAspectRatio, so the ad keeps the
        // screen's own proportions.
        expandMode = fullScreen;
        sizeMode = AdlibAdConstants.RTB_MODE;

        screenWidth = AdPlatform.getInstance().getScreenWidth(context);
        screenHeight = AdPlatform.getInstance().getScreenHeight(context);
        orientation = context.getResources().getConfiguration().orientation;

        availWidth = screenWidth;
        availHeight = screenHeight;

        adWidth = AdPlatform.getInstance().pxToDp(context, availWidth);
        adHeight = AdPlatform.getInstance().pxToDp(context, availHeight);

        layoutWidth = dpToPx(adWidth);
        layoutHeight = dpToPx(adHeight);
    }

    // 부모 크기를 가득 채우도록 설정
    public void sizeToMatchParent(boolean fullScreen) {
        expandMode = fullScreen;

        // Replaces this view's own layout params so it fills its parent. No sizes are computed,
        // and loadContent leaves the children's MATCH_PARENT params as they are.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        sizeMode = AdlibAdConstants.MATCH_PARENT_MODE;
    }

    // 부모 객체에 따라 크기 설정
    public void sizeToParent(ViewGroup parent) {
        sizeMode = AdlibAdConstants.NORMAL_VIEWGROUP_MODE;
        parentView = parent;
        // The parent's current size is 0 before the parent has been laid out; each side is capped
        // by the available screen area.
        int width = parent.getWidth();
        int height = parent.getHeight();

        updateAvailableSize();

        if (width > availWidth) {
            adWidth = AdPlatform.getInstance().pxToDp(context, availWidth);
        } else {
            adWidth = AdPlatform.getInstance().pxToDp(context, width);
        }

        if (height > availHeight) {
            adHeight = AdPlatform.getInstance().pxToDp(context, availHeight);
        } else {
            adHeight = AdPlatform.getInstance().pxToDp(context, height);
        }

        applyAspectRatio();
    }

    // 고정 크기
    public void sizeToFixed(int width, int height) {
        sizeMode = AdlibAdConstants.NORMAL_MODE;

        fixedWidth = width;
        fixedHeight = height;

        // The dp arguments are stored first so relayout can replay them, then converted to px only
        // for comparison. Example: 400 dp at density 3 is 1200 px, above 1000 available, so
        // adWidth becomes the available width back in dp.
        width = AdPlatform.getInstance().dpToPx(context, width);
        height = AdPlatform.getInstance().dpToPx(context, height);

        updateAvailableSize();

        if (width > availWidth) {
            adWidth = AdPlatform.getInstance().pxToDp(context, availWidth);
        } else {
            adWidth = AdPlatform.getInstance().pxToDp(context, width);
        }

        if (height > availHeight) {
            adHeight = AdPlatform.getInstance().pxToDp(context, availHeight);
        } else {
            adHeight = AdPlatform.getInstance().pxToDp(context, height);
        }

        applyAspectRatio();
    }

    public void sizeWithMargins(int marginX, int marginY) {
        sizeMode = AdlibAdConstants.NORMAL_DIALOG_MODE;

        this.marginX = marginX;
        this.marginY = marginY;

        updateAvailableSize();

        // The width is capped at 400 dp before marginX is subtracted. This overwrites fixedWidth,
        // which NORMAL_MODE also reads.
        if (AdPlatform.getInstance().pxToDp(context, availWidth) > 400) {
            fixedWidth = 400;
        } else {
            fixedWidth = AdPlatform.getInstance().pxToDp(context, availWidth);
        }

        // The capped dp width goes through px and back, so both sides pass through the same pxToDp
        // conversion before the margins are taken off.
        int width = AdPlatform.getInstance().dpToPx(context, fixedWidth);
        int height = availHeight;

        // calculation
        adWidth = AdPlatform.getInstance().pxToDp(context, width) - marginX;
        adHeight = AdPlatform.getInstance().pxToDp(context, height) - marginY;

        applyAspectRatio();
    }


    //
    // 이벤트 관련
    //
    public void setAdClickListener(View.OnClickListener listener) {
        // One listener is shared by the web view, popup and image click paths; null turns
        // notification off.
        this.adClickListener = listener;
    }


    //
    // 기기 정보 관련
    //
    public int getOrientation() {
        // Returns the value recorded by the last sizing call that read the configuration, not a
        // live query; it stays 0 until then.
        return orientation;
    }
}

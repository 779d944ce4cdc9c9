/*
 * The SDK's full-screen activity. It is set up entirely from Intent extras and picks one of two
 * paths by "type". The interstitial path checks the ad mode, the data and its expiry, and builds
 * an AdlibAdInterstitialExchange with a close button. It reports to the handler AdPlatform holds
 * under "amc": DID_ERROR on failure, INTERSTITIAL_SHOWED on a first show, and INTERSTITIAL_CLOSED
 * when the shown screen is finished. The dialog path puts the saved campaign HTML in a WebView
 * whose links open outside. onDestroy sends the close report, shuts the platform down after the
 * exit ad, and destroys the dialog WebView.
 */
package com.garrinia.adlib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrinia.adlib.exad.view.NonLeakingWebView;
import com.garrinia.adlib.platform.AdlibAdConstants;
import com.garrinia.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import unnamed.AdLog;
import unnamed.AdPlatform;

/**
 * The SDK's own screen. Extra "type" picks what it shows: "interstitial" shows an exchange
 * interstitial with a close button, "dialog" shows a downloaded campaign dialog ("did").
 */
public class AdlibDialogActivity extends Activity {

    /**
     * Copied from the Intent extras. Only type and mediaKey are read on the dialog path; the rest
     * stay at their defaults there.
     */
    public String type;
    public String mediaKey;
    public String position;
    public String amc;
    public boolean preload;
    public boolean isHouse;
    public int backSec;

    public AdlibAdInterstitialExchange interstitialView = null;
    public WebView dialogView = null;

    // Set once the interstitial is on screen; only then is its close reported.
    public boolean shown = false;
    /**
     * Uptime rather than wall-clock time, so changing the device clock does not shorten or
     * lengthen the back-button hold.
     */
    public long shownTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android allows window features only before content is set. Both paths set content later,
        // so the request is made here first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        type = getIntent().getStringExtra("type");
        mediaKey = getIntent().getStringExtra("mediaKey");

        if ("interstitial".equals(type)) {
            // savedInstanceState is null only on the first creation. A screen recreated after a
            // configuration change passes false and does not report a new show.
            showInterstitial(savedInstanceState == null);
        } else if ("dialog".equals(type)) {
            showDialog(getIntent().getStringExtra("did"));
        } else {
            // A missing or unknown type closes the screen without reporting anything.
            finish();
        }
    }

    public void showInterstitial(boolean firstShow) {
        // Each extra falls back to a default (0, null or false). A missing "data" therefore ends
        // on the error path.
        int adMode = getIntent().getIntExtra("adMode", 0);
        String data = getIntent().getStringExtra("data");
        boolean isFull = getIntent().getBooleanExtra("isFull", false);
        long expTime = getIntent().getLongExtra("expTime", 0);
        position = getIntent().getStringExtra("position");
        amc = getIntent().getStringExtra("amc");
        preload = getIntent().getBooleanExtra("preload", false);
        isHouse = getIntent().getBooleanExtra("isHouse", false);
        // Absent means back is never held back.
        backSec = getIntent().getIntExtra("backSec", 0);

        try {
            // expTime is when the ad data runs out (ms since the epoch); absent means never.
            if (adMode != AdlibAdConstants.REQ_INTERSTITIAL_EXCHANGE_AD || data == null || (expTime > 0 && new Date().getTime() > expTime)) {
                // All failures go through the catch below: DID_ERROR is reported and the screen
                // finishes. Example: with expTime one millisecond in the past, the ad is refused.
                // With expTime 0, it never expires.
                throw new Exception("cannot show adMode " + adMode);
            }

            if (isFull) {
                // Applied before setContentView, so the content is laid out full screen from the
                // start.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            interstitialView = new AdlibAdInterstitialExchange(this, mediaKey);
            interstitialView.sizeToScreen(isFull);
            // loadAd reporting false is treated like any other failure.
            if (!interstitialView.loadAd(new JSONObject(data))) {
                throw new Exception("loadAd failed");
            }
            interstitialView.setAdClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click opened the landing page, so the ad is done.
                    finish();
                }
            });

            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(0xCC000000);
            root.addView(interstitialView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            int size = AdPlatform.getInstance().dpToPx(this, 36);
            int margin = AdPlatform.getInstance().dpToPx(this, 8);
            ImageView closeButton = new ImageView(this);
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
            closeParams.setMargins(margin, margin, margin, margin);
            closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            closeButton.setContentDescription("close");
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing leads to onDestroy, which reports INTERSTITIAL_CLOSED because
                    // shown is true by then.
                    finish();
                }
            });
            root.addView(closeButton, closeParams);
            AdPlatform.getInstance().loadImage(AdlibAdConstants.INTERS_BTN_CLOSE_IMG, closeButton);

            setContentView(root);
            interstitialView.loadContent();
        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
            // shown is still false here, so onDestroy reports no close after this error.
            notifyHandler(AdlibManagerCore.DID_ERROR);
            finish();
            return;
        }

        // Reached only when every step above succeeded. Only from here on are the back-button hold
        // and the close report in effect.
        shown = true;
        shownTime = SystemClock.uptimeMillis();

        // A recreated screen shows the same ad again, which is not a new show.
        if (firstShow) {
            if ("@start".equals(position) || "@exit".equals(position)) {
                // Read by AdlibManager.isInterstitialDisplayAllowed: one start/exit ad a day.
                String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
                AdPlatform.getInstance().saveString(this, "inters_display_date", mediaKey, today);
            }
            notifyHandler(AdlibManagerCore.INTERSTITIAL_SHOWED);
        }
    }

    public void showDialog(String did) {
        String html = AdlibConfig.getInstance().readDialogContent(did);
        // With no saved content for the id, the screen closes without showing anything.
        if (html.isEmpty()) {
            finish();
            return;
        }

        dialogView = new NonLeakingWebView(this);
        dialogView.setBackgroundColor(Color.TRANSPARENT);
        dialogView.setWebViewClient(new DialogLinkClient());

        setContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialogView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
    }

    /**
     * A link tapped in a campaign dialog opens outside and closes the dialog.
     */
    public class DialogLinkClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView that the URL was handled, so the dialog page itself
            // never navigates.
            view.stopLoading();
            // A missing media key is passed on as an empty string instead of null.
            AdPlatform.getInstance().openUrl(AdlibDialogActivity.this, url, mediaKey == null ? "" : mediaKey,
                    1, AdlibAdConstants.INTERSTITIAL_INVENTORY, 1);
            finish();
            return true;
        }
    }

    /**
     * Tells the handler registered for this show: preloaded shows under amc + "_preload".
     */
    public void notifyHandler(int what) {
        // amc is set only on the interstitial path, so a dialog screen never notifies anyone.
        if (amc == null) {
            return;
        }
        // Example: amc "abc" with preload true looks up "abc_preload"; without preload it looks up
        // "abc". No handler registered under that name means no message.
        Handler handler = AdPlatform.getInstance().getHandler(preload ? amc + "_preload" : amc);
        if (handler != null) {
            // The message's obj tells the app where the ad came from: "HOUSE" for a house ad,
            // "ADLIBr" otherwise.
            handler.sendMessage(Message.obtain(handler, what, isHouse ? "HOUSE" : "ADLIBr"));
        }
    }

    @Override
    public void onBackPressed() {
        // For backSec ms after the ad shows, back does nothing.
        if (shown && backSec > 0 && SystemClock.uptimeMillis() - shownTime < backSec) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // isFinishing separates a real close from a recreation. Clearing shown keeps the close
        // from being reported twice.
        if (shown && isFinishing()) {
            shown = false;
            notifyHandler(AdlibManagerCore.INTERSTITIAL_CLOSED);
        }
        // The exit screen, shown or not, was the app's last; showEndInterstitial left the shutdown to it.
        if ("@exit".equals(position) && isFinishing()) {
            AdPlatform.getInstance().shutdown();
        }
        if (dialogView != null) {
            // The dialog's WebView is handed to AdPlatform for teardown and the reference is
            // dropped.
            AdPlatform.getInstance().destroyView(dialogView);
            dialogView = null;
        }
        super.onDestroy();
    }
}

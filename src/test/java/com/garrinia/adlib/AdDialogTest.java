/*
 * Robolectric tests of the dialog ad. Each test asks the manager for a dialog ad, waits for the
 * handler's reply, then shows the dialog and drives its buttons or its web view. requestAd records
 * every message's what code and asserts on the first: 1 means an ad loaded and -1 means none. show
 * checks that the dialog displays the texts it was given. setUp waits until the manager has
 * fetched the config from the stub server, so a request URL exists before any test runs.
 */
package com.garrinia.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.garrinia.adlib.dlg.AdlibDialogAd;
import com.garrinia.adlib.dlg.AdlibDialogAdListener;
import com.garrinia.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStub;
import unnamed.AdPlatform;

@RunWith(RobolectricTestRunner.class)
public class AdDialogTest extends StubServerTest {

    public AdDialogTest() {
        super("ad-dialog.json");
    }

    private AdlibManager manager;
    private final List<Integer> heard = new ArrayList<>();
    private final List<String> clicks = new ArrayList<>();
    private final AdlibDialogAdListener listener = new AdlibDialogAdListener() {
        @Override
        public void onLeftClicked() {
            clicks.add("left");
        }

        @Override
        public void onRightClicked() {
            clicks.add("right");
        }
    };

    @Before
    public void setUp() throws Exception {
        manager = new AdlibManager("key-1");
        manager.onCreate(activity);
        // idleUntil keeps the main looper running while the config fetch completes on its worker
        // thread.
        assertTrue(AdTestSupport.idleUntil(() -> AdPlatform.getInstance().getAdConfig().getRequestUrl() != null));
    }

    private void requestAd(int expected) {
        // heard is cleared for each request, so heard.get(0) is this request's reply and not an
        // earlier one.
        heard.clear();
        // A main-looper handler only delivers while the looper is being run, which the idleUntil
        // below does.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                heard.add(msg.what);
            }
        };
        manager.requestAdDialog(handler);
        assertTrue(AdTestSupport.idleUntil(() -> !heard.isEmpty()));
        assertEquals(expected, (int) heard.get(0));
    }

    private AdlibDialogAd show(AdlibDialogAdListener l) {
        return show("No", "Yes", "Leave now?", l);
    }

    /** Shows the dialog and checks that it shows this call's texts. */
    private AdlibDialogAd show(String left, String right, String message, AdlibDialogAdListener l) {
        manager.showAdDialog(left, right, message, null, l);
        // Idling runs anything showAdDialog posted to the main looper before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AdlibDialogAd dialog = (AdlibDialogAd) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, dialog.messageView.getText().toString());
        assertEquals(left, dialog.leftButton.getText().toString());
        assertEquals(right, dialog.rightButton.getText().toString());
        return dialog;
    }

    @Test
    public void loadedAdShowsAboveMessageAndButtonsReachListener() {
        requestAd(1);
        assertTrue(manager.isAvailableAdDialog());
        AdServerStub.Request request = stub.requests("/ad").get(0);
        assertEquals("key-1", request.params.get("key"));
        assertEquals("Y", request.params.get("house"));

        AdlibDialogAd dialog = show(listener);
        AdlibAdInterstitialExchange ad = (AdlibAdInterstitialExchange) dialog.adContainer.getChildAt(0);
        assertNotNull(ad.webView);
        assertTrue(shadowOf((WebView) ad.webView).getLastLoadDataWithBaseURL().data.contains("dialog ad"));
        assertEquals(3, ad.sizeMode);
        // The ad's layoutWidth must be positive and must equal the web view's layout width.
        assertTrue(ad.layoutWidth > 0 && ad.webView.getLayoutParams().width == ad.layoutWidth);
        assertEquals(View.VISIBLE, dialog.buttonDivider.getVisibility());
        // Showing consumes the loaded ad, so the manager reports none available until the next
        // request.
        assertFalse(manager.isAvailableAdDialog());

        dialog.leftButton.performClick();
        assertFalse(dialog.isShowing());
        // Closing the dialog also removes the ad view from its container.
        assertEquals(0, dialog.adContainer.getChildCount());

        requestAd(1);
        // A second request and show use new texts, checking that the dialog does not keep the
        // previous ones.
        dialog = show("Back", "Exit", "Close the planner now?", listener);
        dialog.rightButton.performClick();
        assertFalse(dialog.isShowing());
        // Both clicks reach the listener in order. With a listener set, the right button does not
        // finish the activity.
        assertEquals("[left, right]", clicks.toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tapOnAdOpensItAndClosesDialog() {
        requestAd(1);
        AdlibDialogAd dialog = show(listener);
        WebView webView = ((AdlibAdInterstitialExchange) dialog.adContainer.getChildAt(0)).webView;

        // Simulates a tap on the ad by calling the WebViewClient's shouldOverrideUrlLoading with
        // the landing URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, stub.url("/landing"));

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(stub.url("/landing"), opened.getDataString());
        assertFalse(dialog.isShowing());
        // A tap on the ad closes the dialog without calling either button callback.
        assertTrue(clicks.isEmpty());
    }

    @Test
    public void withoutFreshAdDialogShowsMessageOnlyAndRightFinishes() throws Exception {
        requestAd(1);
        // Backdating adDate by 11 minutes (660000 ms) makes the loaded ad count as stale.
        manager.dialogAdJson.put("adDate", System.currentTimeMillis() - 11 * 60 * 1000L);
        assertFalse(manager.isAvailableAdDialog());
        AdlibDialogAd dialog = show(null);
        assertEquals(0, dialog.adContainer.getChildCount());
        dialog.rightButton.performClick();
        // With a null listener, the right button finishes the activity.
        assertTrue(activity.isFinishing());

        // The served data's /ad key is renamed to /none, so the ad path no longer has an entry and
        // the next request reports -1.
        stub.setData(AdTestSupport.resource("ad-dialog.json").replace("\"/ad\"", "\"/none\""));
        requestAd(-1);
        assertFalse(manager.isAvailableAdDialog());
    }
}

/*
 * Tests dynamic banner and interstitial views built from dynamic-ads.json. The manager hands each
 * result to a Handler as a Message: what 1 with the view as obj on success, 2 after a click, and
 * -1 with a reason string on failure. Every test starts from a loaded key-1 manager and destroys
 * it afterwards. Messages are copied into a list on the main looper, and awaitMessage idles until
 * the list reaches an index, so results are read in arrival order. Impressions, clicks, image
 * caching, HTML views, the rate check, schedule walking, the refresh timer and AdlibImageAdView
 * are covered.
 */
package com.garrinia.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrinia.adlib.dynamicad.layout.AdlibDynamicView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStub;
import unnamed.AdImageLoader;
import unnamed.AdLoader;
import unnamed.ImageCache;

@RunWith(RobolectricTestRunner.class)
public class DynamicAdTest extends StubServerTest {

    public DynamicAdTest() {
        super("dynamic-ads.json");
    }

    private AdlibManager manager;
    private final List<Message> messages = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message is copied because the looper recycles the original once handleMessage
            // returns.
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        manager = new AdlibManager("key-1");
        manager.onCreate(activity);
        // Requests need the applied config, and bLoaded is what shows it.
        assertTrue(AdTestSupport.idleUntil(() -> manager.bLoaded));
    }

    @After
    public void tearDown() throws Exception {
        manager.onDestroy(activity);
    }

    private Message awaitMessage(int index) {
        // The index is zero-based, so waiting for index 1 means two messages have arrived.
        assertTrue(AdTestSupport.idleUntil(() -> messages.size() > index));
        return messages.get(index);
    }

    private static Bitmap shownBitmap(ImageView view) {
        // If the view holds no bitmap drawable, the cast throws and the test fails.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void dynamicBannerShowsImageCountsImpressionAndReportsOneClick() {
        manager.requestDynamicBannerView(320, 50, handler);

        Message msg = awaitMessage(0);
        assertEquals(1, msg.what);
        AdlibDynamicView view = (AdlibDynamicView) msg.obj;
        // The shown bitmap is 320 wide, the width that was requested.
        assertEquals(320, shownBitmap(view.imageView).getWidth());
        AdServerStub.Request request = stub.requests("/ad").get(0);
        assertEquals("1", request.params.get("type"));
        assertEquals("320", request.params.get("width"));
        assertEquals("50", request.params.get("height"));
        assertEquals("key-1", request.params.get("key"));

        activity.addContentView(view, view.getLayoutParams());
        // The impression is sent once the view is on screen.
        assertTrue(AdTestSupport.idleUntil(() -> stub.count("/imp") == 1));
        // taken off the screen, which empties it, and put back: no second impression
        ((ViewGroup) view.getParent()).removeView(view);
        // Re-adding the same view object after removal must not count again.
        activity.addContentView(view, view.getLayoutParams());
        AdTestSupport.idleFor(300);
        assertEquals(1, stub.count("/imp"));

        view.performClick();
        view.performClick();
        AdTestSupport.idleFor(100);
        // Two clicks give a single what-2 message and one opened /click URL: only the first click
        // is reported.
        assertEquals(2, messages.size());
        assertEquals(2, messages.get(1).what);
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertTrue(opened.getDataString().startsWith(stub.url("/click")));
        assertTrue(opened.getDataString().contains("landing"));
    }

    @Test
    public void sameImageAgainComesFromMemoryThenDiskCacheWithoutRequest() {
        manager.requestDynamicBannerView(320, 50, handler);
        Bitmap first = shownBitmap(((AdlibDynamicView) awaitMessage(0).obj).imageView);

        manager.requestDynamicBannerView(320, 50, handler);
        Message second = awaitMessage(1);
        assertEquals(1, second.what);
        // Identity, not equality: the second show uses the very bitmap already held in memory.
        assertTrue(first == shownBitmap(((AdlibDynamicView) second.obj).imageView));

        ImageCache memory = AdImageLoader.getInstance().config.memoryCache;
        // The keys are copied first so the cache is not changed while it is iterated.
        for (String key : new ArrayList<String>(memory.keys())) {
            memory.remove(key);
        }
        manager.requestDynamicBannerView(320, 50, handler);
        Message third = awaitMessage(2);
        assertEquals(1, third.what);
        assertEquals(320, shownBitmap(((AdlibDynamicView) third.obj).imageView).getWidth());
        // Each of the three shows asked /ad, but the image was fetched once, so the third came
        // from disk.
        assertEquals(3, stub.count("/ad"));
        assertEquals(1, stub.count("/img/ad.png"));
    }
    @Test
    public void htmlAdIsHandedOverOnceThePageHasLoaded() throws Exception {
        stub.setData(AdTestSupport.resource("dynamic-ads.json").replace("\"type\":1",
                "\"type\":0,\"html\":\"<html><body>dynamic ad</body></html>\""));
        // Built directly, so the test can watch its dynamicView field.
        AdLoader loader = new AdLoader(activity, manager, 1, 320, 50, false);
        loader.requestWithHandler(handler);
        assertTrue(AdTestSupport.idleUntil(() -> loader.dynamicView != null));
        AdlibDynamicView view = loader.dynamicView;
        // An HTML ad has no imageView, and nothing is posted until the page reports it has
        // finished.
        assertNull(view.imageView);
        assertTrue(messages.isEmpty());

        // onPageFinished is called by hand on the view's client to set off the hand-over.
        shadowOf(view.webView).getWebViewClient().onPageFinished(view.webView, "");
        Message msg = awaitMessage(0);
        assertEquals(1, msg.what);
        assertTrue(view == msg.obj);
        assertEquals("<html><body>dynamic ad</body></html>", shadowOf(view.webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void rateSkipsOutsideTestModeAndFailuresSendMinusOne() throws Exception {
        manager.requestDynamicIntersView(320, 480, handler);
        Message skipped = awaitMessage(0);
        // Outside test mode, the interstitial is refused before any request: what -1 with "ADLIBr"
        // and no /ad call.
        assertEquals(-1, skipped.what);
        assertEquals("ADLIBr", skipped.obj);
        assertEquals(0, stub.count("/ad"));

        manager.setAdlibTestMode(true);
        // The image path is changed to one the stub has no image for, so loading it fails after a
        // single request.
        stub.setData(AdTestSupport.resource("dynamic-ads.json").replace("/img/ad.png\",\"click", "/img/none.png\",\"click"));
        manager.requestDynamicIntersView(320, 480, handler);
        assertEquals(-1, awaitMessage(1).what);
        // An interstitial request sends type 2.
        assertEquals("2", stub.requests("/ad").get(0).params.get("type"));
        assertEquals(1, stub.count("/img/none.png"));
    }

    @Test
    public void scheduledLoadWalksStoredScheduleAndReportsFailAndErrorSchedule() throws Exception {
        AdlibManager unloaded = new AdlibManager("key-2");
        // The key-2 manager never ran onCreate, so it has no stored schedule to walk.
        unloaded.loadDynamicBannerView(320, 50, handler);
        assertEquals("Error Schdule", awaitMessage(0).obj);

        manager.loadDynamicBannerView(320, 50, handler);
        Message loaded = awaitMessage(1);
        assertEquals(1, loaded.what);
        assertTrue(loaded.obj instanceof AdlibDynamicView);

        // With an empty reply there is no ad, and the load reports "Fail Ad" with what -1.
        stub.setData("{}");
        manager.loadDynamicBannerView(320, 50, handler);
        Message failed = awaitMessage(2);
        assertEquals(-1, failed.what);
        assertEquals("Fail Ad", failed.obj);

        // an interstitial schedule whose last entry is "ADLIB", and inters_use 0: the roll always loses
        stub.setData(AdTestSupport.resource("dynamic-ads.json").replace("\"isetting\":[\"7\"]", "\"isetting\":[\"ADLIB\"]"));
        AdlibManager adlibLast = new AdlibManager("key-3");
        adlibLast.onCreate(activity);
        assertTrue(AdTestSupport.idleUntil(() -> adlibLast.bLoaded));
        adlibLast.loadDynamicIntersView(320, 480, handler);
        assertEquals("Fail Ad", awaitMessage(3).obj);
        // /ad still shows only the two banner requests: the ADLIB entry lost its roll, so no
        // request was sent.
        assertEquals(2, stub.count("/ad"));
        adlibLast.onDestroy(activity);
    }

    @Test
    public void refreshRequestsAtOnceAndStopsOnPause() {
        // The first request goes out at once, and the timer stays set for later rounds.
        manager.refreshDynamicBannerView(320, 50, 1, handler);
        assertEquals(1, awaitMessage(0).what);
        assertNotNull(manager.bannerTimer);

        manager.onPause(activity);
        // onPause clears the timer field.
        assertNull(manager.bannerTimer);
    }

    @Test
    public void imageAdViewIsFilledAndListenerToldOfTheAd() {
        AdlibImageAdView imageView = new AdlibImageAdView(activity);
        final List<String> heard = new ArrayList<String>();
        AdlibAdListener listener = new AdlibAdListener() {
            @Override
            public void onReceiveAd() {
                heard.add("received");
            }

            @Override
            public void onFailedToReceiveAd() {
                heard.add("failed");
            }
        };

        new AdLoader(activity, manager, 1, 320, 50, false).requestWithImageView(imageView, listener);
        assertTrue(AdTestSupport.idleUntil(imageView::isImageLoaded));
        // Half a second more of looper time passes before checking that the listener heard exactly
        // one "received" and no "failed".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("[received]", heard.toString());
        assertEquals(320, shownBitmap(imageView).getWidth());

        imageView.performClick();
        String opened = shadowOf(activity.getApplication()).getNextStartedActivity().getDataString();
        // The click URL has the key as its first parameter.
        assertTrue(opened, opened.startsWith(stub.url("/click") + "?key=key-1&"));
        assertTrue(opened.contains("landing"));
    }
}

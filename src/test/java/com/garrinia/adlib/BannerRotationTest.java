/*
 * Robolectric tests of banner rotation against the stub server, which serves banner-rotation.json.
 * startManager creates an AdlibManager for key-b and waits until the schedule is stored, then
 * installs a handler that records every message as what:obj in events. Each test then binds the
 * container, lets the exchange banner's web view appear and plays onPageFinished itself. It
 * asserts on events, on the container's children and on the stub's request counts for /ad and
 * /imp. serve rewrites the served JSON between steps to change one schedule list or the /ad reply.
 */
package com.garrinia.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import com.garrinia.adlib.platform.banner.AdlibAdBanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStub;
import unnamed.AdPlatform;

@RunWith(RobolectricTestRunner.class)
public class BannerRotationTest extends StubServerTest {

    public BannerRotationTest() {
        super("banner-rotation.json");
    }

    private AdlibManager manager;
    private AdlibAdViewContainer container;
    private final List<String> events = new ArrayList<String>();
    /**
     * Messages arrive on the main looper, so events only grows while a test runs that looper
     * through AdTestSupport.
     */
    private final Handler adsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            events.add(msg.what + ":" + msg.obj);
        }
    };

    @Before
    public void setUp() throws Exception {
        container = new AdlibAdViewContainer(activity);
        // The container gets a generated id and becomes the content view, so setAdsContainer,
        // which takes an id, can refer to it.
        container.setId(View.generateViewId());
        activity.setContentView(container);
    }

    @After
    public void tearDown() throws Exception {
        // onDestroy runs only for tests that got as far as creating a manager.
        if (manager != null) {
            manager.onDestroy(activity);
        }
    }

    /** Creates the manager and waits until the schedule from the stand-in is stored. */
    private void startManager() {
        manager = new AdlibManager("key-b");
        manager.onCreate(activity);
        // An empty string from loadString means the schedule for key-b has not been stored yet.
        // The handler is set only after this wait.
        assertTrue(AdTestSupport.idleUntil(() -> !AdPlatform.getInstance().loadString(activity, "sch", "key-b").isEmpty()));
        manager.setAdsHandler(adsHandler);
    }

    /** Serves the sample data with one schedule list (or the /ad reply) replaced. */
    private void serve(String scheduleKey, String schedule, String adReply) throws Exception {
        JSONObject data = new JSONObject(AdTestSupport.resource("banner-rotation.json"));
        if (scheduleKey != null) {
            // Example: serve("setting", list, null) replaces /config data.xschedule.setting with
            // the given array and leaves the file's other lists as they are.
            data.getJSONObject("/config").getJSONObject("data").getJSONObject("xschedule").put(scheduleKey, new JSONArray(schedule));
        }
        if (adReply != null) {
            data.put("/ad", new JSONObject(adReply));
        }
        stub.setData(data.toString());
    }

    /** Waits for the exchange banner's web view, plays the host's page-finished, waits for DID_SUCCEED. */
    private void finishBannerPage() {
        assertTrue(AdTestSupport.idleUntil(() -> AdTestSupport.findWebView(container) != null));
        WebView webView = AdTestSupport.findWebView(container);
        // The test plays onPageFinished itself, because the banner reports success only after its
        // page has finished.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertTrue(AdTestSupport.idleUntil(() -> events.contains(AdlibManagerCore.DID_SUCCEED + ":ADLIB")));
        assertTrue(webView.isShown());
    }

    /**
     * Covers the main path: a bound container loads the exchange banner, reports success after the
     * page finishes, sends an impression after a draw and opens a click through the stub's /click.
     */
    @Test
    public void boundContainerShowsExchangeBannerAndOpensItsClick() throws Exception {
        startManager();
        manager.setAnimationType(AdlibManagerCore.AdlibAnimationType.SLIDE_LEFT_TO_RIGHT);
        manager.setAdsContainer(container.getId());

        assertTrue(AdTestSupport.idleUntil(() -> AdTestSupport.findWebView(container) != null));
        WebView webView = AdTestSupport.findWebView(container);
        // The banner's HTML is loaded with loadDataWithBaseURL and contains the served banner
        // markup.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("banner ad"));
        // The default banner size asks /ad for type 1 at height 50.
        assertEquals("1", stub.requests("/ad").get(0).params.get("type"));
        assertEquals("50", stub.requests("/ad").get(0).params.get("height"));
        // No event has been sent yet, because success waits for the page to finish.
        assertTrue(events.isEmpty());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertTrue(AdTestSupport.idleUntil(() -> events.contains(AdlibManagerCore.DID_SUCCEED + ":ADLIB")));
        AdlibAdBanner banner = (AdlibAdBanner) container.getChildAt(0);
        assertEquals(1, container.getChildCount());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(webView.isShown());
        // SLIDE_LEFT_TO_RIGHT leaves an animation set on the web view's parent.
        assertNotNull(((View) webView.getParent()).getAnimation());
        // Dispatching one draw on the container's tree is followed by exactly one /imp request.
        container.getViewTreeObserver().dispatchOnDraw();
        assertTrue(AdTestSupport.idleUntil(() -> stub.count("/imp") == 1));

        String landing = stub.url("/landing");
        // A true return means the SDK handles the tap itself: it reports DID_CLICK and opens an
        // ACTION_VIEW intent.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, landing));
        assertTrue(AdTestSupport.idleUntil(() -> events.contains(AdlibManagerCore.DID_CLICK + ":ADLIB")));
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        String url = opened.getDataString();
        // The opened URL starts with /click and key=key-b, and ends with the landing URL,
        // URL-encoded as UTF-8, as its last parameter.
        assertTrue(url, url.startsWith(stub.url("/click") + "?key=key-b&"));
        assertTrue(url, url.endsWith("&landing=" + URLEncoder.encode(landing, "utf-8")));
    }

    /**
     * When no platform or exchange has a banner, the backfill view is shown and the next request
     * waits for the fail delay instead of the schedule's time.
     */
    @Test
    public void everyPlatformFailingShowsBackfillAndPausesForFailDelay() throws Exception {
        // An /ad reply with result 0 and count 0 leaves the exchange without a banner.
        serve(null, null, "{\"result\":\"0\",\"data\":{\"interval\":60,\"count\":0}}");
        startManager();
        View backfill = new View(activity);
        manager.setBannerBackfillView(backfill);
        manager.setBannerFailDelayTime(2);
        manager.setAdsContainer(container.getId());

        assertTrue(AdTestSupport.idleUntil(() -> events.contains(AdlibManagerCore.BANNER_FAILED + ":null")));
        long failedAt = System.currentTimeMillis();
        // The exchange's DID_ERROR is the first event, and BANNER_FAILED follows with a null obj.
        assertEquals(AdlibManagerCore.DID_ERROR + ":ADLIB", events.get(0));
        assertEquals(1, container.getChildCount());
        // The backfill is the container's only child.
        assertSame(backfill, container.getChildAt(0));

        // The schedule says 20 s; the next request comes after the 2 s fail delay, and its banner
        // replaces the backfill.
        serve(null, null, null);
        assertTrue(AdTestSupport.idleUntil(() -> stub.count("/ad") == 2));
        // The 1500 ms lower bound leaves 500 ms of slack under the 2 s delay for the time between
        // the failure and failedAt.
        assertTrue(System.currentTimeMillis() - failedAt >= 1500);
        finishBannerPage();
        // The new banner takes the backfill out of the container.
        assertNull(backfill.getParent());
    }

    /**
     * Offline ticks show the backfill but leave the loop running; a successful load between them
     * resets the run of offline ticks.
     */
    @Test
    public void offlineTicksShowTheBackfillAndOnlyThreeInARowEndTheLoop() throws Exception {
        startManager();
        View backfill = new View(activity);
        manager.setBannerBackfillView(backfill);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the SDK see the device as offline. The original info is kept
        // so the device can be put back online.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.setAdsContainer(container.getId());

        // the loop thread's offline tick: the backfill is shown and the loop goes on
        assertTrue(AdTestSupport.idleUntil(() -> backfill.getParent() == container));
        // This is a second offline tick in a row, still fewer than the three that end the loop.
        awaitOfflineTick(2);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, the next tick comes at once and loads a banner.
        manager.nextRequestTime = 0;
        finishBannerPage();

        // a third offline tick, but not the third in a row: the loop still asks for the next ad
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The Network Error total reaches 3, but the successful load in between broke the run, so
        // the loop goes on.
        awaitOfflineTick(3);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        manager.nextRequestTime = 0;
        // A second /ad request shows that the loop is still running.
        assertTrue(AdTestSupport.idleUntil(() -> stub.count("/ad") == 2));
    }

    /** Lets the loop's next tick come at once, and waits for the count-th "Network Error". */
    private void awaitOfflineTick(int count) {
        manager.nextRequestTime = 0;
        String networkError = AdlibManagerCore.DID_ERROR + ":Network Error";
        // Only exact matches with DID_ERROR:Network Error are counted, so other errors do not
        // advance the count.
        assertTrue(AdTestSupport.idleUntil(() -> events.stream().filter(networkError::equals).count() == count));
    }

    /** A network the app binds; it has an ad as soon as it is asked. */
    public static class AppNetwork extends SubAdlibAdViewCore {
        public AppNetwork(Context context) {
            super(context);
        }

        @Override
        public void query() {
            // Calls queryAd and then gotAd straight away, with no network call, so binding this
            // class gives a platform that always succeeds.
            queryAd();
            gotAd();
        }
    }

    @Test
    public void unboundPlatformIsSkippedAndBoundNetworkIsCreatedAndShown() throws Exception {
        // The schedule lists platform 3 and then platform 2, each for 20 s. Only platform 2 is
        // bound, to AppNetwork.
        serve("setting", "[{\"aid\":\"3\",\"sec\":20},{\"aid\":\"2\",\"sec\":20}]", null);
        // The binding is made by class name before the manager starts, so the first schedule pass
        // sees it.
        AdlibConfig.getInstance().bindPlatform("2", AppNetwork.class.getName());
        startManager();
        manager.setAdsContainer(container.getId());

        assertTrue(AdTestSupport.idleUntil(() -> events.contains(AdlibManagerCore.DID_SUCCEED + ":ADMOB")));
        // The unbound platform 3 is reported first as a BindPlatform Error naming it, and is then
        // skipped.
        assertEquals(AdlibManagerCore.DID_ERROR + ":[SubAdlibAdView BindPlatform Error] CAULY", events.get(0));
        assertEquals(1, container.getChildCount());
        // The bound class is created by the SDK and shown as the container's only child.
        assertTrue(container.getChildAt(0) instanceof AppNetwork);
        assertEquals(View.VISIBLE, container.getChildAt(0).getVisibility());
        // There is no /ad request, because the scheduled network succeeded before the exchange was
        // asked.
        assertEquals(0, stub.count("/ad"));
    }

    @Test
    public void halfSizeReadsHalfScheduleAndAsksHouseForHalfBanner() throws Exception {
        // hsetting holds the list used for the half size, here only platform 711.
        serve("hsetting", "[{\"aid\":\"711\",\"sec\":20}]", null);
        startManager();
        manager.setBannerSize(2);
        manager.setAdsContainer(container.getId());

        assertTrue(AdTestSupport.idleUntil(() -> AdTestSupport.findWebView(container) != null));
        AdServerStub.Request request = stub.requests("/ad").get(0);
        // The half size asks /ad for type 3 at 300 x 250 with house=Y. The web view's height is
        // 250 dp converted to pixels.
        assertEquals("3", request.params.get("type"));
        assertEquals("300", request.params.get("width"));
        assertEquals("250", request.params.get("height"));
        assertEquals("Y", request.params.get("house"));
        assertEquals(AdPlatform.getInstance().dpToPx(activity, 250), AdTestSupport.findWebView(container).getLayoutParams().height);
    }

    @Test
    public void sizedContainerAsksForItsSizeAndSendsItsImpression() throws Exception {
        startManager();
        // Explicit sizes are sent as width 320 and height 100, and the web view is sized to 100
        // dp.
        manager.bindAdsContainer(container, 320, 100);

        assertTrue(AdTestSupport.idleUntil(() -> AdTestSupport.findWebView(container) != null));
        AdServerStub.Request request = stub.requests("/ad").get(0);
        assertEquals("320", request.params.get("width"));
        assertEquals("100", request.params.get("height"));
        assertEquals(AdPlatform.getInstance().dpToPx(activity, 100), AdTestSupport.findWebView(container).getLayoutParams().height);
        finishBannerPage();
        container.getViewTreeObserver().dispatchOnDraw();
        assertTrue(AdTestSupport.idleUntil(() -> stub.count("/imp") == 1));

        // the page finishes again, as after a click stops its loading: nothing is shown or sent again
        WebView webView = AdTestSupport.findWebView(container);
        // A second onPageFinished on the same web view must send no second impression and no
        // second DID_SUCCEED. idleFor(300) gives any repeat time to appear.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        AdTestSupport.idleFor(300);
        assertEquals(1, stub.count("/imp"));
        // This counts DID_SUCCEED events from every platform, not only the exchange.
        assertEquals(1, events.stream().filter(e -> e.startsWith(AdlibManagerCore.DID_SUCCEED + ":")).count());
    }

    @Test
    public void refreshDisabledStopsAfterOnePass() throws Exception {
        // A single platform, 7, is shown for 1 s, so a refresh would come well inside the wait
        // below.
        serve("setting", "[{\"aid\":\"7\",\"sec\":1}]", null);
        startManager();
        manager.enableBannerRefresh(false);
        manager.setAdsContainer(container.getId());

        finishBannerPage();
        // 2.5 s is more than twice the 1 s slot, so a refresh would have made a second /ad request
        // by now.
        AdTestSupport.idleFor(2500);
        assertEquals(1, stub.count("/ad"));
    }

    @Test
    public void refreshShowsTheNewFrameInPlaceOfTheOld() throws Exception {
        serve("setting", "[{\"aid\":\"7\",\"sec\":1}]", null);
        startManager();
        manager.setAdsContainer(container.getId());
        finishBannerPage();

        AdlibAdBanner banner = (AdlibAdBanner) container.getChildAt(0);
        // After the 1 s slot the banner holds two children, the old frame and the new one. The new
        // frame's web view is in the second child.
        assertTrue(AdTestSupport.idleUntil(() -> banner.getChildCount() == 2 && AdTestSupport.findWebView(banner.getChildAt(1)) != null));
        WebView next = AdTestSupport.findWebView(banner.getChildAt(1));
        shadowOf(next).getWebViewClient().onPageFinished(next, "about:blank");
        // Once the new page finishes, the old frame is removed. The one child left is the new
        // frame, and it is shown.
        assertTrue(AdTestSupport.idleUntil(() -> banner.getChildCount() == 1));
        assertTrue(banner.getChildAt(0).isShown());
        assertTrue(next.isShown());
    }

    @Test
    public void pauseAndResumeKeepTheShownBannersTime() throws Exception {
        startManager();
        manager.setAdsContainer(container.getId());
        finishBannerPage();

        // Pausing and resuming straight away must not start a new request. Only the first /ad is
        // counted over the next 1.5 s.
        manager.onPause(activity);
        manager.onResume(activity);
        AdTestSupport.idleFor(1500);
        assertEquals(1, stub.count("/ad"));
    }
}

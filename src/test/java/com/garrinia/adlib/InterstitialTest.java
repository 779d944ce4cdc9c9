/*
 * Tests interstitials served from interstitial-config.json. Covered are full loads that open
 * AdlibDialogActivity, preload-then-show, timer reloads, views handed to the app and the walk
 * through bound networks. The @start and @exit positions are tested with their daily limit and SDK
 * shutdown. Results arrive on a main-looper Handler whose what values are recorded in order in
 * heard. serve rewrites the served data by string pairs, so each variant depends on exact
 * substrings of the resource. Shutdown is detected by AdPlatform.getInstance() returning a
 * different object than before.
 */
package com.garrinia.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.garrinia.adlib.platform.AdlibAdConstants;
import com.garrinia.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.garrinia.adlib.platform.interstitial.match.AdlibIntersMatchParentSmart;

import adserver.AdServerStub;
import unnamed.AdPlatform;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends StubServerTest {

    public InterstitialTest() {
        super("interstitial-config.json");
    }

    /**
     * Every handler in a test adds to this one list, so its order is the order in which the
     * manager reported.
     */
    private final List<Integer> heard = new ArrayList<Integer>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                heard.add(msg.what);
            }
        };
    }

    /** The data file with each pair of strings replaced, for a variant of the schedule or the ad reply. */
    private void serve(String... replacements) throws Exception {
        // Every variant starts again from the unmodified resource, not from the last data served.
        String data = AdTestSupport.resource("interstitial-config.json");
        // Pairs apply in order, each to the result of the one before; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing second string.
        for (int i = 0; i < replacements.length; i += 2) {
            data = data.replace(replacements[i], replacements[i + 1]);
        }
        stub.setData(data);
    }

    private AdlibManager startManager() {
        AdlibManager manager = new AdlibManager("key-i");
        manager.onCreate(activity);
        // Interstitial loads walk the saved "isch" schedule, so the test waits until it is stored.
        assertTrue(AdTestSupport.idleUntil(() -> !AdPlatform.getInstance().loadString(activity, "isch", "key-i").isEmpty()));
        return manager;
    }

    private Intent awaitStartedActivity() {
        Intent[] started = new Intent[1];
        // The intent is kept inside the poll, because getNextStartedActivity removes what it
        // returns.
        assertTrue(AdTestSupport.idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        return started[0];
    }

    @Test
    public void loadFullInterstitialOpensScreenThatShowsAdAndReportsShowAndClose() throws Exception {
        AdlibManager manager = startManager();

        manager.loadFullInterstitialAd(activity, handler);
        Intent intent = awaitStartedActivity();

        assertEquals(AdlibDialogActivity.class.getName(), intent.getComponent().getClassName());
        // A full interstitial asks /ad with type 2, and the handler has heard what 1 by the time
        // the screen is started.
        assertEquals("2", stub.requests("/ad").get(0).params.get("type"));
        assertTrue(heard.contains(1));

        ActivityController<AdlibDialogActivity> controller = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup();
        AdlibDialogActivity screen = controller.get();
        assertTrue(shadowOf(screen.interstitialView.webView).getLastLoadDataWithBaseURL().data.contains("interstitial ad"));
        // INTERSTITIAL_SHOWED only comes once the screen has been set up.
        assertTrue(AdTestSupport.idleUntil(() -> heard.contains(AdlibManagerCore.INTERSTITIAL_SHOWED)));

        // Back is held back for backSec ms after the show.
        screen.onBackPressed();
        // Back pressed too early is ignored, so the screen keeps running.
        assertFalse(screen.isFinishing());
        // backSec comes from the intent, and moving the clock exactly that far lets the second
        // Back through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(intent.getIntExtra("backSec", 0)));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // INTERSTITIAL_CLOSED is heard once the screen has gone through pause, stop and destroy.
        assertTrue(AdTestSupport.idleUntil(() -> heard.contains(AdlibManagerCore.INTERSTITIAL_CLOSED)));
    }

    /** A network the app binds for the walk; it never has an ad. */
    public static class NoFillNetwork {
        /**
         * Records the key passed in so the test can check it afterwards; it is static like the
         * method, since no instance is made here.
         */
        static String askedKey;

        public static void loadInterstitial(Context context, Handler handler, String key) {
            askedKey = key;
            // Replies at once with what -1 and a reason, so there is never an ad from this
            // network.
            handler.sendMessage(Message.obtain(handler, -1, "no fill"));
        }
    }

    @Test
    public void walkGoesFromBoundNetworkToOwnAdAndReportsWhenAllFail() throws Exception {
        // The schedule becomes "2" then "7", and the own ad's reply gets count 0, so neither entry
        // has an ad.
        serve("\"isetting\":[\"7\"]", "\"isetting\":[\"2\",\"7\"]", "\"count\":1,\"type\":0", "\"count\":0,\"type\":0");
        AdlibManager manager = startManager();
        // Binds the network name to NoFillNetwork's class name, after the config is loaded.
        AdlibConfig.getInstance().bindPlatform("ADMOB", NoFillNetwork.class.getName());

        manager.loadFullInterstitialAd(activity, handler);
        assertTrue(AdTestSupport.idleUntil(() -> heard.contains(AdlibManagerCore.INTERSTITIAL_FAILED)));

        assertEquals("key-i", NoFillNetwork.askedKey);
        assertEquals(1, stub.count("/ad"));
        // One /ad call for entry 7, then two -1 reports, one per entry, and INTERSTITIAL_FAILED
        // once every entry has failed.
        assertEquals(Arrays.asList(-1, -1, AdlibManagerCore.INTERSTITIAL_FAILED), heard);
    }

    @Test
    public void preloadedInterstitialShowsOnceAndTellsPreloadHandler() throws Exception {
        AdlibManager manager = startManager();

        manager.requestInterstitial(handler);
        assertTrue(AdTestSupport.idleUntil(() -> heard.contains(1)));
        // requestInterstitial with a handler preloads, and showInterstitial uses that ad up, so
        // the flag is false right after.
        assertTrue(manager.isLoadedInterstitial());

        manager.showInterstitial(handler);
        assertFalse(manager.isLoadedInterstitial());
        Intent intent = awaitStartedActivity();
        // The preload extra marks the screen as showing a preloaded ad.
        assertTrue(intent.getBooleanExtra("preload", false));

        Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup();
        assertTrue(AdTestSupport.idleUntil(() -> heard.contains(AdlibManagerCore.INTERSTITIAL_SHOWED)));
    }

    @Test
    public void timerModeLoadsAgainAfterShow() throws Exception {
        AdlibManager manager = startManager();

        manager.requestInterstitial();
        assertTrue(AdTestSupport.idleUntil(manager::isLoadedInterstitial));
        assertTrue(manager.showInterstitial());
        assertFalse(manager.isLoadedInterstitial());
        // Without a handler, the manager loads again by itself after a show, which makes the
        // second /ad call.
        assertTrue(AdTestSupport.idleUntil(manager::isLoadedInterstitial));
        assertEquals(2, stub.count("/ad"));

        manager.onDestroy(activity);
    }

    @Test
    public void interstitialManagerPreloadsAndShows() throws Exception {
        AdlibInterstitialManager manager = new AdlibInterstitialManager("key-i");
        manager.onCreate(activity);
        // The interstitial manager is waited on through its saved config_data, not "isch".
        assertTrue(AdTestSupport.idleUntil(() -> !AdPlatform.getInstance().loadString(activity, "config_data", "key-i").isEmpty()));

        manager.requestInterstitial(handler);
        assertTrue(AdTestSupport.idleUntil(() -> heard.contains(1)));
        // Like AdlibManager, it reports what 1 when the preload is ready and drops the flag after
        // a show.
        assertTrue(manager.isLoadedInterstitial());

        manager.showInterstitial();
        assertFalse(manager.isLoadedInterstitial());
        assertEquals(AdlibDialogActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
    }

    @Test
    public void interstitialViewsAreHandedToAppWithContent() throws Exception {
        AdlibManager manager = startManager();
        List<Object> views = new ArrayList<Object>();
        Handler viewHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                heard.add(msg.what);
                views.add(msg.obj);
            }
        };

        manager.requestInterstitialView(viewHandler);
        assertTrue(AdTestSupport.idleUntil(() -> views.size() == 1));
        AdlibAdInterstitialExchange exchange = (AdlibAdInterstitialExchange) views.get(0);
        // The first view is an AdlibAdInterstitialExchange whose WebView already holds the ad
        // page.
        assertTrue(shadowOf(exchange.webView).getLastLoadDataWithBaseURL().data.contains("interstitial ad"));

        manager.requestIntersMatchParent(true, viewHandler, Configuration.ORIENTATION_PORTRAIT, AdlibAdConstants.MATCH_PARENT_MODE);
        assertTrue(AdTestSupport.idleUntil(() -> views.size() == 2));
        // The orientation and the mode are no size: the request asks for the screen's, in dp.
        AdPlatform platform = AdPlatform.getInstance();
        AdServerStub.Request request = stub.requests("/ad").get(1);
        // The width and height sent are pxToDp of the screen size in px, written as strings.
        assertEquals(String.valueOf(platform.pxToDp(activity, platform.getScreenWidth(activity))), request.params.get("width"));
        assertEquals(String.valueOf(platform.pxToDp(activity, platform.getScreenHeight(activity))), request.params.get("height"));
        AdlibIntersMatchParentSmart smart = (AdlibIntersMatchParentSmart) views.get(1);
        // The view goes on screen before INTERSTITIAL_SHOWED is expected.
        activity.setContentView(smart);
        assertTrue(shadowOf(smart.webView).getLastLoadDataWithBaseURL().data.contains("interstitial ad"));
        assertTrue(AdTestSupport.idleUntil(() -> heard.contains(AdlibManagerCore.INTERSTITIAL_SHOWED)));
    }

    @Test
    public void startInterstitialShowsOncePerDayWithLimitOn() throws Exception {
        // Turns on the @start and @exit positions and the daily limit, by replacing the empty
        // inters value and the N flag.
        serve("\"inters\":\"\"", "\"inters\":\"@start,@exit\"", "\"inters_daily_freq\":\"N\"", "\"inters_daily_freq\":\"Y\"");
        // The first launch fetches the schedule; the next one shows "@start" from it.
        startManager().onDestroy(activity);

        AdlibManager manager = new AdlibManager("key-i");
        manager.onCreate(activity);
        // The start interstitial is posted 500 ms ahead; the paused looper's clock moves only when told.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent intent = awaitStartedActivity();
        // The screen intent names the position it was opened for.
        assertEquals("@start", intent.getStringExtra("position"));
        Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup();

        // Leaving shows no "@exit" ad (refused today), so the SDK shuts down at once.
        AdPlatform platform = AdPlatform.getInstance();
        // finish before onPause, so the manager treats this as leaving the app.
        activity.finish();
        manager.onPause(activity);
        // A new AdPlatform instance means the SDK shut down inside onPause.
        assertNotSame(platform, AdPlatform.getInstance());
        manager.onDestroy(activity);

        AdlibManager again = new AdlibManager("key-i");
        // Set before onCreate so that the @start result reaches heard; the -1 is the daily limit
        // refusing a second start ad.
        again.fullInterstitialHandler = handler;
        Activity relaunched = Robolectric.buildActivity(Activity.class).setup().get();
        again.onCreate(relaunched);
        assertTrue(AdTestSupport.idleUntil(() -> heard.contains(-1)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AdTestSupport.idleFor(500);
        // Half a second of clock plus half a second of idling covers the posted start, and still
        // nothing opens.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        again.onDestroy(relaunched);
    }

    /** Serves a schedule naming "@exit", preloads, finishes the app's Activity: the "@exit" screen's Intent, the SDK still up. */
    private Intent leaveWithPreloadedExitAd(String... replacements) throws Exception {
        serve(replacements);
        AdlibManager manager = startManager();
        manager.requestInterstitial(handler);
        assertTrue(AdTestSupport.idleUntil(() -> heard.contains(1)));

        AdPlatform platform = AdPlatform.getInstance();
        activity.finish();
        manager.onPause(activity);
        Intent intent = awaitStartedActivity();
        assertEquals("@exit", intent.getStringExtra("position"));
        // The same instance means the SDK stays up while the exit screen is pending.
        assertSame(platform, AdPlatform.getInstance());
        return intent;
    }

    @Test
    public void exitInterstitialShutsDownOnlyAfterItCloses() throws Exception {
        Intent intent = leaveWithPreloadedExitAd("\"inters\":\"\"", "\"inters\":\"@exit\"");
        AdPlatform platform = AdPlatform.getInstance();

        ActivityController<AdlibDialogActivity> controller = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup();
        ArrayList<View> close = new ArrayList<View>();
        // The close control is found through its content description "close".
        controller.get().getWindow().getDecorView().findViewsWithText(close, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Only after the exit screen is destroyed does the platform instance change.
        assertNotSame(platform, AdPlatform.getInstance());
    }

    @Test
    public void exitScreenThatCannotShowItsAdStillShutsDown() throws Exception {
        // An image ad whose bg is no colour: the screen cannot show it.
        Intent intent = leaveWithPreloadedExitAd("\"inters\":\"\"", "\"inters\":\"@exit\"",
                "\"type\":0", "\"type\":1", "\"bg\":\"#000000\"", "\"bg\":\"no colour\"");
        AdPlatform platform = AdPlatform.getInstance();

        ActivityController<AdlibDialogActivity> controller = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup();
        // A screen that cannot show its ad finishes during setup, and once it is destroyed the SDK
        // still shuts down.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertNotSame(platform, AdPlatform.getInstance());
    }
}

/*
 * Checks reporting end to end against AdServerStub serving report-on.json. start() creates an
 * AdlibManager and blocks until the platform has stored a non-empty "sch" string for the key,
 * which is taken as the sign that the config reply arrived. loadDynamicAd then requests an ad and
 * waits for its dynamicView. Each test attaches that view and fires the WebView client's
 * onPageFinished, in that order or not, and inspects what the server recorded at "/report". The
 * server records every request before it looks up a reply, so even a 404 is counted.
 */
package com.garrinia.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.garrinia.adlib.report.ReportManager;

import adserver.AdServerStub;
import unnamed.AdLoader;
import unnamed.AdPlatform;

@RunWith(RobolectricTestRunner.class)
public class ReportTest extends StubServerTest {

    public ReportTest() {
        super("report-on.json");
    }

    @Test
    public void displayedAdIsReportedOnlyWhileReportingIsEnabled() throws Exception {
        showDynamicAd(start("key-on"));
        // One report for key-on arrives only once the view is on screen and its page has finished.
        assertTrue(AdTestSupport.idleUntil(() -> stub.count("/report") == 1));

        AdServerStub.Request sent = stub.requests("/report").get(0);
        assertEquals("key-on", sent.params.get("key"));
        JSONArray reports = new JSONArray(sent.params.get("reports"));
        assertEquals(1, reports.length());
        assertEquals("adDisplayed", reports.getJSONObject(0).getString("event"));
        JSONObject params = reports.getJSONObject(0).getJSONObject("params");
        assertEquals("banner", params.getString("adType"));
        assertTrue(params.getBoolean("isDynamic"));
        assertEquals(50, params.getInt("viewabilityThreshold"));

        // a key whose config turns reporting off
        stub.setData(AdTestSupport.resource("report-on.json").replace("\"enable\":true", "\"enable\":false"));
        showDynamicAd(start("key-off"));
        AdTestSupport.idleFor(500);
        // After half a second of idling the count is still 1, so nothing was pushed for key-off.
        assertEquals(1, stub.count("/report"));
    }

    @Test
    public void failedPushKeepsTheReportForTheNextPush() throws Exception {
        // Renames the data file's "/report" entry, so the server still records report posts but
        // has no reply for that path and answers 404.
        stub.setData(AdTestSupport.resource("report-on.json").replace("\"/report\"", "\"/gone\""));
        showDynamicAd(start("key-1"));
        assertTrue(AdTestSupport.idleUntil(() -> stub.count("/report") == 1));

        // the report url answers 404; a later push must send the same report again
        assertTrue(AdTestSupport.idleUntil(() -> {
            // The condition is retried until it holds, so each retry triggers another push of
            // whatever is still queued.
            ReportManager.getInstance().pushQueuedReportsToServer();
            return stub.count("/report") == 2;
        }));
        // Both pushes carry identical reports, showing that the failed report stayed queued
        // unchanged.
        assertEquals(stub.requests("/report").get(0).params.get("reports"), stub.requests("/report").get(1).params.get("reports"));
    }

    @Test
    public void adOutOfViewIsReportedOnceDrawnInViewWithEachViewsOwnResourceName() throws Exception {
        AdLoader loader = loadDynamicAd(start("key-on"));
        finishPage(loader);
        AdTestSupport.idleFor(300);
        // With the page finished but the view not yet attached to any window, no report is sent.
        assertEquals(0, stub.count("/report"));

        // the app's screen: a plain root holding a named container, which holds the ad
        FrameLayout root = new FrameLayout(activity);
        FrameLayout holder = new FrameLayout(activity);
        // Gives the holder a framework id, so its resource name appears as "android:id/list" in
        // the reported hierarchy.
        holder.setId(android.R.id.list);
        holder.addView(loader.dynamicView);
        root.addView(holder);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        // The report waits for a draw, and here a draw never happens on its own, so the draw
        // callback is dispatched by hand after the layout is attached.
        root.getViewTreeObserver().dispatchOnDraw();
        assertTrue(AdTestSupport.idleUntil(() -> stub.count("/report") == 1));

        JSONObject params = new JSONArray(stub.requests("/report").get(0).params.get("reports")).getJSONObject(0).getJSONObject("params");
        JSONArray hierarchy = new JSONArray(params.getString("viewHierarchy"));
        // Entries read as a class name, then "&", then a resource name, so index 1 (the named
        // holder) ends with its id.
        assertTrue(hierarchy.getString(1), hierarchy.getString(1).endsWith("&android:id/list"));
        // The root has no id, so its entry ends with "FrameLayout&" and an empty name.
        assertTrue(hierarchy.getString(2), hierarchy.getString(2).endsWith("FrameLayout&"));
    }

    /** onCreate, then waits for the config reply. */
    private AdlibManager start(String key) {
        AdlibManager manager = new AdlibManager(key);
        manager.onCreate(activity);
        assertTrue(AdTestSupport.idleUntil(() -> !AdPlatform.getInstance().loadString(activity, "sch", key).isEmpty()));
        return manager;
    }

    private AdLoader loadDynamicAd(AdlibManager manager) {
        AdLoader loader = new AdLoader(activity, manager, 1, 320, 50, false);
        // The handler is on the main looper, so the loader's callbacks run only when the tests
        // idle that looper.
        loader.requestWithHandler(new Handler(Looper.getMainLooper()));
        assertTrue(AdTestSupport.idleUntil(() -> loader.dynamicView != null));
        return loader;
    }

    /** Loads a dynamic ad into the app's screen and plays the host's part: its page finishes loading. */
    private void showDynamicAd(AdlibManager manager) {
        AdLoader loader = loadDynamicAd(manager);
        // Reuses the view's own layout params so it keeps the size the loader gave it.
        activity.addContentView(loader.dynamicView, loader.dynamicView.getLayoutParams());
        shadowOf(Looper.getMainLooper()).idle();
        finishPage(loader);
    }

    private static void finishPage(AdLoader loader) {
        WebView webView = (WebView) loader.dynamicView.getChildAt(0);
        // Calls the client the loader installed on its WebView directly, since no real page load
        // takes place here.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
    }
}

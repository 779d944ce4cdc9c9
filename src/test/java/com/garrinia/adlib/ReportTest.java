package com.garrinia.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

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
        assertEquals(1, stub.count("/report"));
    }

    @Test
    public void failedPushKeepsTheReportForTheNextPush() throws Exception {
        stub.setData(AdTestSupport.resource("report-on.json").replace("\"/report\"", "\"/gone\""));
        showDynamicAd(start("key-1"));
        assertTrue(AdTestSupport.idleUntil(() -> stub.count("/report") == 1));

        // the report url answers 404; a later push must send the same report again
        assertTrue(AdTestSupport.idleUntil(() -> {
            ReportManager.getInstance().pushQueuedReportsToServer();
            return stub.count("/report") == 2;
        }));
        assertEquals(stub.requests("/report").get(0).params.get("reports"), stub.requests("/report").get(1).params.get("reports"));
    }

    /** onCreate, then waits for the config reply. */
    private AdlibManager start(String key) {
        AdlibManager manager = new AdlibManager(key);
        manager.onCreate(activity);
        assertTrue(AdTestSupport.idleUntil(() -> !AdPlatform.getInstance().loadString(activity, "sch", key).isEmpty()));
        return manager;
    }

    /** Loads a dynamic ad and plays the host's part: its page finishes loading. */
    private void showDynamicAd(AdlibManager manager) {
        AdLoader loader = new AdLoader(activity, manager, 1, 320, 50, false);
        loader.requestWithHandler(new Handler(Looper.getMainLooper()));
        assertTrue(AdTestSupport.idleUntil(() -> loader.dynamicView != null));
        WebView webView = (WebView) loader.dynamicView.getChildAt(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
    }
}

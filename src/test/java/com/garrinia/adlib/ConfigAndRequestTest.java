/*
 * Checks that a manager fetches its key's config from the stub and saves it with its schedules in
 * per-key storage. AdRequestBuilder then asks the config's request URL for a banner and reports
 * through AdRequestCallback. StubServerTest supplies activity and stub, and startManager must run
 * before a live request, or there is no request URL. The tests tie each status code to a case: 100
 * with no URL, 200 for a reply without an ad, 300 when the server is down and 400 for an
 * unreadable reply. A 300 or a 400 is cached, so the next request is answered without a call.
 */
package com.garrinia.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static com.garrinia.adlib.platform.AdlibAdConstants.DEMO_MODE;
import static com.garrinia.adlib.platform.AdlibAdConstants.LIVE_MODE;
import static com.garrinia.adlib.platform.AdlibAdConstants.REQ_BANNER_EXCHANGE_AD;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStub;
import unnamed.AdPlatform;
import unnamed.AdRequestBuilder;
import unnamed.AdRequestCallback;
import unnamed.AdResponse;
import unnamed.UdidProvider;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndRequestTest extends StubServerTest {

    public ConfigAndRequestTest() {
        // Every test starts with config-banner.json being served.
        super("config-banner.json");
    }

    @Test
    public void onCreateFetchesAndSavesConfigAndScheduleThenReusesIt() throws Exception {
        AdlibManager manager = new AdlibManager("key-1");
        manager.onCreate(activity);
        // The test waits on the saved "sch" schedule, not on the request, because the assertions
        // below read saved data.
        assertTrue(AdTestSupport.idleUntil(() -> !AdPlatform.getInstance().loadString(activity, "sch", "key-1").isEmpty()));

        assertEquals("key-1", stub.requests("/config").get(0).params.get("key"));
        assertTrue(AdPlatform.getInstance().loadString(activity, "config_data", "key-1").contains("xschedule"));
        // The interstitial schedule is saved under "isch" as a JSON array string.
        assertEquals("[\"7\"]", AdPlatform.getInstance().loadString(activity, "isch", "key-1"));
        // Applying the config points the platform's request URL at the stub's /ad.
        assertEquals(stub.url("/ad"), AdPlatform.getInstance().getAdConfig().getRequestUrl());

        new AdlibManager("key-1").onCreate(activity);
        AdTestSupport.idleFor(300);
        // A second manager with the same key reuses the saved config: after idling, /config has
        // still been asked only once.
        assertEquals(1, stub.count("/config"));

        // the interstitial manager's refreshConfig path fetches and saves its own key's config
        new AdlibInterstitialManager("key-2").onCreate(activity);
        assertTrue(AdTestSupport.idleUntil(() -> !AdPlatform.getInstance().loadString(activity, "config_data", "key-2").isEmpty()));
        // key-1's saved config does not serve key-2, so a second /config request goes out with
        // key-2.
        assertEquals("key-2", stub.requests("/config").get(1).params.get("key"));
    }

    @Test
    public void adLoaderGetsTheAdFromRequestUrlAndDemoUrl() throws Exception {
        startManager();
        Recorder live = request(LIVE_MODE);
        assertTrue(AdTestSupport.idleUntil(() -> !live.data.isEmpty()));

        AdServerStub.Request sent = stub.requests("/ad").get(0);
        assertEquals("key-1", sent.params.get("key"));
        // A banner request sends type 1 and REQ_BANNER_EXCHANGE_AD as prod.
        assertEquals("1", sent.params.get("type"));
        assertEquals(String.valueOf(REQ_BANNER_EXCHANGE_AD), sent.params.get("prod"));
        assertEquals(UdidProvider.getInstance().getUdid(), sent.params.get("udid"));
        AdResponse ad = new AdResponse(live.data.get(0));
        assertEquals("<html><body>banner ad</body></html>", ad.getHtml());
        assertEquals(stub.url("/landing"), ad.getClickUrl());
        // The live reply has content type 0 and the demo reply below has 1, which tells the two
        // sources apart.
        assertEquals(0, ad.getContentType());

        Recorder demo = request(DEMO_MODE);
        assertTrue(AdTestSupport.idleUntil(() -> !demo.data.isEmpty()));
        assertEquals(1, new AdResponse(demo.data.get(0)).getContentType());
        // DEMO_MODE goes to /demo, not to the config's request URL.
        assertEquals(1, stub.count("/demo"));
    }

    @Test
    public void stoppedServerGives300ThenTheCachedAnswerWithoutACall() throws Exception {
        startManager();
        // Stopped after the config is applied, so the request URL is known but unreachable.
        stub.stop();
        Recorder first = request(LIVE_MODE);
        assertTrue(AdTestSupport.idleUntil(() -> !first.codes.isEmpty()));
        assertEquals(List.of(300), first.codes);

        // answered at once from the cache: no HTTP call, no looper turn
        Recorder second = request(LIVE_MODE);
        assertEquals(List.of(300), second.codes);
    }

    @Test
    public void statusCodesForNoUrlNoAdAndUnreadableReply() throws Exception {
        // no config applied yet: no request url, nothing is sent
        assertEquals(List.of(100), request(LIVE_MODE).codes);
        // With no URL, the 100 arrives inside requestBanner, so no wait is needed.
        assertEquals(0, stub.count("/ad"));

        startManager();
        // A result of "0" whose data has count 0 is a reply that carries no ad.
        stub.setData("{\"/ad\":{\"result\":\"0\",\"data\":{\"interval\":60,\"count\":0}}}");
        Recorder noAd = request(LIVE_MODE);
        assertTrue(AdTestSupport.idleUntil(() -> !noAd.codes.isEmpty()));
        assertEquals(List.of(200), noAd.codes);

        stub.setData("{\"/ad\":\"not json\"}");
        Recorder unreadable = request(LIVE_MODE);
        assertTrue(AdTestSupport.idleUntil(() -> !unreadable.codes.isEmpty()));
        assertEquals(List.of(400), unreadable.codes);
        // the 400 is cached: the next request is answered without a call
        assertEquals(List.of(400), request(LIVE_MODE).codes);
        // Only two calls reached /ad, the no-ad one and the unreadable one; the cached 400 made
        // none.
        assertEquals(2, stub.count("/ad"));
    }

    /** Runs onCreate and waits for the config, and for the UDID the ad requests carry. */
    private void startManager() {
        new AdlibManager("key-1").onCreate(activity);
        assertTrue(AdTestSupport.idleUntil(() -> AdPlatform.getInstance().getAdConfig().getRequestUrl() != null
                && AdPlatform.getInstance().getUdid() != null));
    }

    private Recorder request(int mode) {
        // Each call builds a fresh loader and recorder, so the codes and data belong to this
        // request alone.
        Recorder recorder = new Recorder();
        AdRequestBuilder loader = new AdRequestBuilder(activity);
        loader.setAdMode(mode);
        loader.setAdKey("key-1");
        loader.setRequestCallback(recorder);
        loader.requestBanner();
        return recorder;
    }

    /**
     * Lists, not single fields, so a repeated callback shows up as an extra element and fails the
     * List.of checks.
     */
    private static class Recorder implements AdRequestCallback {
        final List<Integer> codes = new ArrayList<Integer>();
        final List<JSONObject> data = new ArrayList<JSONObject>();

        @Override
        public void onStatusCode(int code) {
            codes.add(code);
        }

        @Override
        public void onDataReceived(JSONObject json) {
            data.add(json);
        }
    }
}

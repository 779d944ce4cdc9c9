package com.garrinia.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStub;
import unnamed.AdLoader2;
import unnamed.AdPlatform;
import unnamed.AdRequestCallback;
import unnamed.AdResponse;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndRequestTest {

    private AdServerStub stub;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AdTestSupport.resetSingletons();
        stub = AdTestSupport.startStub("config-banner.json");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        stub.stop();
        AdTestSupport.resetSingletons();
    }

    @Test
    public void onCreateFetchesAndSavesConfigAndScheduleThenReusesIt() throws Exception {
        AdlibManager manager = new AdlibManager("key-1");
        manager.onCreate(activity);
        assertTrue(AdTestSupport.idleUntil(() -> !AdPlatform.getInstance().loadString(activity, "sch", "key-1").isEmpty()));

        assertEquals("key-1", stub.requests("/config").get(0).params.get("key"));
        assertTrue(AdPlatform.getInstance().loadString(activity, "config_data", "key-1").contains("xschedule"));
        assertEquals("[\"7\"]", AdPlatform.getInstance().loadString(activity, "isch", "key-1"));
        assertEquals(stub.url("/ad"), AdPlatform.getInstance().getAdConfig().getDeviceId());

        new AdlibManager("key-1").onCreate(activity);
        AdTestSupport.idleFor(300);
        assertEquals(1, stub.count("/config"));
    }
}

/*
 * Gives each subclass test cleared singletons, a fresh AdServerStub serving the data file the
 * subclass names, and a fully set-up Activity. Afterwards the server stops and the singletons are
 * cleared again, so one test's config or queued reports cannot reach the next.
 */
package com.garrinia.adlib;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import adserver.AdServerStub;

/** Base of the tests run against the stand-in: fresh singletons, the server on a data file, an Activity. */
public abstract class StubServerTest {

    private final String dataFile;
    protected AdServerStub stub;
    protected Activity activity;

    protected StubServerTest(String dataFile) {
        this.dataFile = dataFile;
    }

    @Before
    public void startStandIn() throws Exception {
        AdTestSupport.resetSingletons();
        stub = AdTestSupport.startStub(dataFile);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopStandIn() throws Exception {
        stub.stop();
        AdTestSupport.resetSingletons();
    }
}

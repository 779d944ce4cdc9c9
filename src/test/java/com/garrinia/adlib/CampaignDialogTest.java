/*
 * Tests the campaign dialog path against a local stub server, simulating whole app starts. An app
 * start asks /config, then asks /dlg twice: first with type 1 naming the campaign, then with type
 * 2. It saves the dialog page under the cache dir and launches AdlibDialogActivity. Each start
 * resets the singletons, so only what was written to disk carries over between starts; the
 * repeat-start checks depend on this. A second test moves the rule to "@exit" and expects the
 * dialog on onPause of a finishing activity, and a third checks the API-level comparisons in rule
 * conditions.
 */
package com.garrinia.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import adserver.AdServerStub;
import unnamed.AdDialogManager;
import unnamed.AdPlatform;

@RunWith(RobolectricTestRunner.class)
public class CampaignDialogTest {

    /**
     * Every manager here is built with this key, and it also appears in the /go link and /click
     * URL the test rebuilds, so changing it changes those expected strings.
     */
    private static final String KEY = "key-c";

    /**
     * Started by each test with its own data; tearDown stops it only if the test got as far as
     * starting it.
     */
    private AdServerStub stub;

    @Before
    public void setUp() throws Exception {
        AdTestSupport.resetSingletons();
    }

    @After
    public void tearDown() throws Exception {
        if (stub != null)
            stub.stop();
        // Reset after as well as before, so a test that fails midway leaves no singleton state
        // behind.
        AdTestSupport.resetSingletons();
    }

    /** One app start: a new process (fresh singletons), a new activity and a manager for it. */
    private Activity startApp(AdlibManager[] manager) throws Exception {
        // Resetting here, not only in setUp, is what makes a later call a new process: in-memory
        // state is dropped and only saved files and preferences survive.
        AdTestSupport.resetSingletons();
        // Must come before onCreate, which fetches the config from this URL.
        AdPlatform.getInstance().setConfigUrl(stub.url("/config"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The array is an out-parameter, so the caller keeps the manager of the latest start; the
        // exit test needs it for onPause.
        manager[0] = new AdlibManager(KEY);
        manager[0].onCreate(activity);
        return activity;
    }

    private Intent awaitStartedActivity() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda stores it the moment
        // it is non-null instead of reading it a second time.
        assertTrue(AdTestSupport.idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        return started[0];
    }

    private File okFile(Activity activity) {
        // The saved, rewritten page of dialog d1; the exit test waits for this file to exist
        // before leaving.
        return new File(activity.getCacheDir(), "Adlib-data/dlg/d1/ok");
    }

    @Test
    public void startDownloadsCampaignDialogShowsItAtStartUntilMaxCount() throws Exception {
        stub = AdServerStub.start(AdTestSupport.resource("campaign-dialog.json"));
        AdlibManager[] manager = new AdlibManager[1];
        Activity activity = startApp(manager);

        Intent intent = awaitStartedActivity();
        assertEquals(AdlibDialogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dialog", intent.getStringExtra("type"));
        assertEquals("d1", intent.getStringExtra("did"));
        // The first /dlg request carries type 1 and the campaign id cmp-1; the second carries type
        // 2.
        assertEquals("1", stub.requests("/dlg").get(0).params.get("type"));
        assertEquals("cmp-1", stub.requests("/dlg").get(0).params.get("dlg"));
        assertEquals("2", stub.requests("/dlg").get(1).params.get("type"));
        // Show counts are kept per dialog id and go up by one on each show.
        assertEquals(1, AdDialogManager.getInstance().getShowCount(activity, "d1"));

        String page = new String(Files.readAllBytes(okFile(activity).toPath()), StandardCharsets.UTF_8);
        // The saved page is not the served page as-is: the image source points at the stub and the
        // link becomes a /go URL carrying the key twice, the UDID and the dialog id d1.
        String link = stub.url("/go?app=" + KEY + "&key=" + KEY + "&udid=" + AdPlatform.getInstance().getUdid()
                + "&cc=en&dlg=d1&ver=1.0.2");
        assertEquals("<html><body><img src=\"" + stub.url("/img/logo.png") + "\"><a href=\"" + link + "\">go</a></body></html>", page);

        // The dialog screen shows the page; its link opens through the click URL of the config.
        ActivityController<AdlibDialogActivity> controller = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup();
        // dialogView is read straight from the activity's field.
        WebView view = controller.get().dialogView;
        assertEquals(AdlibConfig.getInstance().readDialogContent("d1"), shadowOf(view).getLastLoadDataWithBaseURL().data);
        // A true return means the WebView does not follow the link itself; instead an ACTION_VIEW
        // intent to the config's /click URL is started with the link as landing, and the dialog
        // finishes.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().startsWith(stub.url("/click?key=" + KEY)));
        assertEquals(link, Uri.parse(open.getDataString()).getQueryParameter("landing"));
        assertTrue(controller.get().isFinishing());

        // Next start, same campaign: the saved dialog is shown again without asking the server.
        activity = startApp(manager);
        // Second start: the count goes from 1 to 2 while /dlg stays at two requests, so the page
        // comes from disk.
        awaitStartedActivity();
        assertEquals(2, AdDialogManager.getInstance().getShowCount(activity, "d1"));
        assertEquals(2, stub.count("/dlg"));

        // Its max count is 2: a third start shows nothing.
        activity = startApp(manager);
        // Third start: with a max count of 2, nothing opens and the count stays at 2; the 500 ms
        // idle gives any launch time to happen before asserting none did.
        AdTestSupport.idleFor(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(2, AdDialogManager.getInstance().getShowCount(activity, "d1"));
    }

    @Test
    public void finishingActivityGetsExitDialog() throws Exception {
        // Replacing "@start" with "@exit" in the served data moves the dialog to the leaving
        // position, so nothing may open on start.
        stub = AdServerStub.start(AdTestSupport.resource("campaign-dialog.json").replace("@start", "@exit"));
        AdlibManager[] manager = new AdlibManager[1];
        Activity activity = startApp(manager);
        // Both the saved page and the @exit rules must be there; an onPause before then would have
        // nothing to show.
        assertTrue(AdTestSupport.idleUntil(() -> okFile(activity).exists() && AdDialogManager.getInstance().getRules("@exit") != null));
        AdTestSupport.idleFor(300);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // finish comes before onPause so the manager sees a finishing activity; the dialog intent
        // is started inside onPause, so no idling is needed before reading it.
        activity.finish();
        manager[0].onPause(activity);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("dialog", intent.getStringExtra("type"));
        assertEquals("d1", intent.getStringExtra("did"));
        assertEquals(1, AdDialogManager.getInstance().getShowCount(activity, "d1"));
    }

    @Test
    public void ruleConditionsCompareApiLevel() {
        AdlibManager manager = new AdlibManager(KEY);
        // The checks step one below and one above the config's apiLevel, so each operator is tried
        // on both sides of its boundary.
        int api = AdlibConfig.getInstance().apiLevel;
        // A condition without a <=, >= or = prefix, such as "x", holds.
        assertTrue(manager.containsCoordinates("x"));
        assertTrue(manager.containsCoordinates("<=" + api));
        assertFalse(manager.containsCoordinates("<=" + (api - 1)));
        assertTrue(manager.containsCoordinates(">=" + api));
        assertFalse(manager.containsCoordinates(">=" + (api + 1)));
        assertTrue(manager.containsCoordinates("=" + api));
        assertFalse(manager.containsCoordinates("=" + (api - 1)));
    }
}

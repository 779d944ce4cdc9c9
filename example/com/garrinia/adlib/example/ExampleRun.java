/*
 * Drives ExampleActivity through its three ad paths under Robolectric, against an AdServerStub
 * loaded from a JSON file. Before the activity is built, AdPlatform's config URL is pointed at
 * that server. The run then waits for a banner WebView and fires its page-finished callback by
 * hand. Next it catches the Intent the interstitial starts and builds AdlibDialogActivity from it,
 * then finishes it. Last it waits until a dialog is showing. Each wait asserts, so a missing step
 * fails the run.
 */
package com.garrinia.adlib.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.garrinia.adlib.AdTestSupport;
import com.garrinia.adlib.AdlibDialogActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import adserver.AdServerStub;
import unnamed.AdPlatform;

/**
 * Runs the example app with Robolectric as its host, against the ad-server stand-in serving
 * stubs/example-data.json. It plays the host's part where Robolectric has none (a web page
 * finishing, a started screen being opened) and prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServerStub server = AdServerStub.start(new File("stubs/example-data.json"));
        System.out.println("[host] ad server stand-in at " + server.base());
        // This must be set before the activity is built, because building it runs onCreate and
        // with it the manager's start-up.
        AdPlatform.getInstance().setConfigUrl(server.url("/config"));
        try {
            ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            View ads = app.findViewById(ExampleActivity.ADS_CONTAINER_ID);

            // Fails the run if no WebView appears inside the ad container.
            assertTrue("banner page", AdTestSupport.idleUntil(() -> AdTestSupport.findWebView(ads) != null));
            WebView banner = AdTestSupport.findWebView(ads);
            System.out.println("[host] banner page loaded; the page finishes");
            // Robolectric does not load pages, so the WebViewClient the SDK installed is told by
            // hand that the page finished.
            shadowOf(banner).getWebViewClient().onPageFinished(banner, "about:blank");
            AdTestSupport.idleFor(300);

            app.showInterstitial();
            Intent[] started = new Intent[1];
            // getNextStartedActivity removes the Intent it returns, so it is kept in the one-slot
            // array the lambda can write to.
            assertTrue("interstitial screen", AdTestSupport.idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
            System.out.println("[host] screen started: " + started[0].getComponent().getShortClassName() + " type=" + started[0].getStringExtra("type"));
            // Robolectric does not open started activities, so the screen is built from the
            // captured Intent, and its extras decide what it shows.
            ActivityController<AdlibDialogActivity> screen = Robolectric.buildActivity(AdlibDialogActivity.class, started[0]).setup();
            AdTestSupport.idleFor(300);
            System.out.println("[host] the screen is closed");
            // finish comes before destroy so that isFinishing is true in
            // AdlibDialogActivity.onDestroy, which is what makes it report INTERSTITIAL_CLOSED.
            screen.get().finish();
            screen.pause().stop().destroy();
            AdTestSupport.idleFor(300);

            app.showExitDialog();
            assertTrue("exit dialog", AdTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("[host] dialog shown: " + dialog.getClass().getSimpleName());
        } finally {
            // These run even after a failed assertion, so the server's socket is closed and the
            // shared AdPlatform is shut down.
            server.stop();
            AdPlatform.getInstance().shutdown();
        }
    }
}

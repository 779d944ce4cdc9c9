package com.garrinia.adlib.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garrinia.adlib.AdlibDialogActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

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
        AdPlatform.getInstance().setConfigUrl(server.url("/config"));
        try {
            ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            View ads = app.findViewById(ExampleActivity.ADS_CONTAINER_ID);

            assertTrue("banner page", waitFor(() -> findWebView(ads) != null));
            WebView banner = findWebView(ads);
            System.out.println("[host] banner page loaded; the page finishes");
            shadowOf(banner).getWebViewClient().onPageFinished(banner, "about:blank");
            waitFor(() -> false, 300);

            app.showInterstitial();
            Intent[] started = new Intent[1];
            assertTrue("interstitial screen", waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
            System.out.println("[host] screen started: " + started[0].getComponent().getShortClassName() + " type=" + started[0].getStringExtra("type"));
            ActivityController<AdlibDialogActivity> screen = Robolectric.buildActivity(AdlibDialogActivity.class, started[0]).setup();
            waitFor(() -> false, 300);
            System.out.println("[host] the screen is closed");
            screen.get().finish();
            screen.pause().stop().destroy();
            waitFor(() -> false, 300);

            app.showExitDialog();
            assertTrue("exit dialog", waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("[host] dialog shown: " + dialog.getClass().getSimpleName());
        } finally {
            server.stop();
            AdPlatform.getInstance().shutdown();
        }
    }

    private static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10000);
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

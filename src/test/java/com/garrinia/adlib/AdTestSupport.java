/*
 * Static helpers shared by the Robolectric tests. They serve JSON from test resources through
 * AdServerStub, run the main looper while background threads work, and clear the SDK's singleton
 * fields between tests.
 */
package com.garrinia.adlib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import adserver.AdServerStub;
import unnamed.AdPlatform;

/** Shared by the tests: the stand-in server, waiting on the main looper, and singleton resets. */
public final class AdTestSupport {

    private AdTestSupport() {
    }

    /** Starts the stand-in on a file of src/test/resources/data and points the SDK at it. */
    public static AdServerStub startStub(String name) throws Exception {
        AdServerStub stub = AdServerStub.start(resource(name));
        // The SDK reads its config from the stub's /config path.
        AdPlatform.getInstance().setConfigUrl(stub.url("/config"));
        return stub;
    }

    public static String resource(String name) throws Exception {
        // getResourceAsStream returns null for a missing file, so readAllBytes then throws a
        // NullPointerException. try-with-resources closes the stream otherwise.
        try (InputStream in = AdTestSupport.class.getResourceAsStream("/data/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds or 10 s pass; worker threads go on meanwhile. */
    public static boolean idleUntil(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the awaited work runs on real threads, not on
        // the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each pass runs every message due on the main looper before testing the condition, so
            // replies posted by worker threads get delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The 10 ms sleep gives worker threads time to run. An interrupt ends the wait
                // early with false.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs the main looper for the given time, for checks that something does not happen. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition stays false until the time has passed, so the looper keeps running for the
        // whole span. idleUntil's 10 s cap limits it, so idleFor(15000) returns after about 10 s.
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Drops the SDK's process-wide singletons, which outlive one test inside Robolectric. */
    public static void resetSingletons() throws Exception {
        // AdPlatform is shut down through its instance; it is not among the fields cleared below.
        AdPlatform.getInstance().shutdown();
        for (String name : new String[] {"com.garrinia.adlib.AdlibConfig", "com.garrinia.adlib.report.ReportManager",
                "unnamed.AdDialogManager", "unnamed.AdScheduleManager", "unnamed.AdRequestManager",
                "unnamed.AdImageLoader", "unnamed.UdidProvider"}) {
            // Each listed class must declare a static field named instance, or getDeclaredField
            // throws. Setting it to null drops the object; for UdidProvider, getInstance then
            // builds a new one.
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The static error count is reset too, so errors counted in one test do not carry into the
        // next.
        AdlibManagerCore.platformErrorCount = 0;
    }

    /** The first WebView in a view tree, or null. */
    public static WebView findWebView(View view) {
        // The search is depth-first in child order, so the first WebView found in a preorder walk
        // is returned.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

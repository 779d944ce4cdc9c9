/*
 * Builds a screen holding an AdlibAdViewContainer and wires it to an AdlibManager, which serves
 * the banner, a preloaded interstitial and an exit dialog ad. The manager needs the activity
 * first, then a banner handler and the container's id. Every result comes back as a Message on a
 * main-looper Handler and is printed. Each activity lifecycle step is passed to the manager.
 */
package com.garrinia.adlib.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.garrinia.adlib.AdlibAdViewContainer;
import com.garrinia.adlib.AdlibManager;

/**
 * The example app's one screen: a banner in an AdlibAdViewContainer, a preloaded interstitial
 * and the exit dialog ad. It only does an app's part and prints what the SDK tells it.
 */
public class ExampleActivity extends Activity {

    /**
     * ExampleRun looks the container up by this same id. That only works because onCreate puts it
     * on the container.
     */
    public static final int ADS_CONTAINER_ID = 0x7f0a0001;

    private final AdlibManager adlib = new AdlibManager("example-media-key");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        AdlibAdViewContainer ads = new AdlibAdViewContainer(this);
        // setAdsContainer is given only this id, so the view must already carry it and be in the
        // content view before the manager is told.
        ads.setId(ADS_CONTAINER_ID);
        root.addView(ads, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        adlib.onCreate(this);
        adlib.setAdsHandler(printer("banner"));
        adlib.setAdsContainer(ADS_CONTAINER_ID);
    }

    /** Preloads an interstitial and shows it as soon as it is loaded. */
    public void showInterstitial() {
        // Only a message with what 1 goes on to show the interstitial. Any other code is printed
        // and nothing is shown.
        adlib.requestInterstitial(new Handler(Looper.getMainLooper(), msg -> {
            System.out.println("[example] interstitial preload: " + msg.what + " " + msg.obj);
            if (msg.what == 1) {
                adlib.showInterstitial(printer("interstitial"));
            }
            // Returning true tells Handler that the callback consumed the message, so
            // Handler.handleMessage is not called for it.
            return true;
        }));
    }

    /** Loads the exit dialog ad and shows the dialog. */
    public void showExitDialog() {
        adlib.requestAdDialog(new Handler(Looper.getMainLooper(), msg -> {
            System.out.println("[example] exit dialog ad: " + msg.what);
            // The dialog is shown whatever code the request reported.
            adlib.showAdDialog("Stay", "Exit", "Leave the example?");
            return true;
        }));
    }

    /**
     * Every handler built here prints the message's what, and obj only when it is not null.
     */
    private Handler printer(String what) {
        return new Handler(Looper.getMainLooper(), msg -> {
            System.out.println("[example] " + what + ": " + msg.what + (msg.obj != null ? " " + msg.obj : ""));
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        adlib.onResume(this);
    }

    @Override
    protected void onPause() {
        // The manager pauses before the activity's own onPause; on resume it runs after super.
        adlib.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The manager is destroyed before the activity finishes its own teardown.
        adlib.onDestroy(this);
        super.onDestroy();
    }
}

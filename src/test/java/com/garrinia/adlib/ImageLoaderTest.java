/*
 * Checks that two loads into the same ImageView leave only the later one: the earlier network load
 * is cancelled, while the asset load completes and fills the view. Each listener tags its events
 * with a name, so the shared list shows which load ended in which way.
 */
package com.garrinia.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdPlatform;
import unnamed.FailReason;
import unnamed.ImageLoadListener;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest extends StubServerTest {

    public ImageLoaderTest() {
        super("dynamic-ads.json");
    }

    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Sets up the platform with the test activity before any image is loaded.
        AdPlatform.getInstance().initSdk(activity);
    }

    private ImageLoadListener recorder(final String name) {
        return new ImageLoadListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                events.add(name + " failed");
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                events.add(name + " complete");
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                events.add(name + " cancelled");
            }
        };
    }

    @Test
    public void newerLoadIntoAViewCancelsTheOlderAndAssetsAreServed() {
        ImageView view = new ImageView(activity);
        AdPlatform.getInstance().loadImage(stub.url("/img/ad.png"), view, recorder("network"));
        AdPlatform.getInstance().loadImage("assets://adlib/adlib_banner_bg.png", view, recorder("asset"));

        // The test waits for two events of any kind, since cancel and complete are checked with
        // contains and may come in either order.
        assertTrue(AdTestSupport.idleUntil(() -> events.size() == 2));
        assertTrue(events.contains("network cancelled"));
        assertTrue(events.contains("asset complete"));
        // A width above zero shows that the asset's bitmap was decoded and set on the view.
        assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() > 0);
    }
}

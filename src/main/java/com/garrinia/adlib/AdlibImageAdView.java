/*
 * An ImageView that shows one ad from JSON data: setAdData wraps the JSON in an AdResponse, starts
 * the image load and sets a click listener. The load callbacks keep imageLoaded, which
 * isImageLoaded reports, so a caller can tell whether the current ad's image is on screen. A tap
 * opens the click URL through AdPlatform, tracked under adlibKey.
 */
package com.garrinia.adlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;

import unnamed.AdLog;
import unnamed.AdPlatform;
import unnamed.AdResponse;
import unnamed.FailReason;
import unnamed.ImageLoadListener;

/**
 * Image ad view for the app's layout. setAdData shows the ad's image; a tap opens the ad's click
 * URL.
 */
public class AdlibImageAdView extends ImageView {

    /**
     * Replaced by every setAdData. The click listener reads it at tap time, so a tap always uses
     * the latest ad.
     */
    public AdResponse adData;

    /**
     * The media key the ad was requested with; its click is tracked under it.
     */
    public String adlibKey = "";

    /**
     * True once the current ad's image is shown.
     */
    public boolean imageLoaded = false;

    public AdlibImageAdView(Context context) {
        super(context);
    }

    public AdlibImageAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A colour such as "#rrggbb"; null or empty leaves the background as it is.
     */
    public void setBgColor(String color) {
        // Color.parseColor throws IllegalArgumentException for text it cannot read; that is not
        // caught here.
        if (color != null && !color.equals("")) {
            setBackgroundColor(Color.parseColor(color));
        }
    }

    public void setAdData(JSONObject data) {
        adData = new AdResponse(data);
        // Cleared before the new load starts, so the previous ad's image never counts for the new
        // one.
        imageLoaded = false;

        AdPlatform.getInstance().loadImage(adData.getImageUrl(), this, new ImageLoadListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed load is only logged, and imageLoaded stays false.
                AdLog.getInstance().debug(AdlibImageAdView.class, "onLoadingFailed - imageUri : " + imageUri + ", failReason : " + failReason.getType());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A completed load with a null bitmap also counts as not loaded.
                imageLoaded = loadedImage != null;
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String clickUrl = adData.getClickUrl();
                // A null or empty click URL makes the tap do nothing.
                if (clickUrl != null && !clickUrl.equals("")) {
                    AdPlatform.getInstance().openUrl(getContext(), clickUrl, adlibKey, 1, 2, 1);
                }
            }
        });
    }

    public boolean isImageLoaded() {
        return imageLoaded;
    }
}

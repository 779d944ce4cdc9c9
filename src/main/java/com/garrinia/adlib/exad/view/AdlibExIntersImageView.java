/*
 * An ImageView for an interstitial ad. loadAd passes the ad's image URL to AdPlatform's image
 * loader along with the caller's listener. Each attach to a window sends a GET to the impression
 * URL. Both steps do nothing when adData is null.
 */
package com.garrinia.adlib.exad.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import unnamed.AdPlatform;
import unnamed.AdResponse;
import unnamed.HttpRequest;
import unnamed.ImageLoadListener;

/**
 * 전면 광고 이미지를 표시하는 이미지뷰입니다.
 * 화면에 붙을 때 광고 데이터의 URL로 GET 요청을 보냅니다.
 */

@SuppressLint("NewApi")
public class AdlibExIntersImageView extends ImageView {

    public AdResponse adData;


    public AdlibExIntersImageView(Context context, AdResponse adData) {
        super(context);
        this.adData = adData;
    }

    public void loadAd(ImageLoadListener l) {
        if (adData != null) {
            AdPlatform.getInstance().loadImage(adData.getImageUrl(), this, l);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Any failure of the impression request is swallowed, so attaching always reaches
        // super.onAttachedToWindow.
        try {
            if (adData != null && adData.getImpressionUrl() != null) {
                new HttpRequest().request(adData.getImpressionUrl(), null, HttpRequest.HttpMethod.GET);
            }
        } catch (Exception e) {
        }
        super.onAttachedToWindow();
    }


}

/*
 * Two callbacks for an image ad view: an ad arrived, or none did.
 */
package com.garrinia.adlib;

/**
 * Tells the app whether an ad for its AdlibImageAdView arrived.
 */
public interface AdlibAdListener {

    void onReceiveAd();

    void onFailedToReceiveAd();
}

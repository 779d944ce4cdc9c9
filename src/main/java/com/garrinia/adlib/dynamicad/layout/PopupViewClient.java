/*
 * Handles navigation inside a popup window by stopping it and passing the URL to the owning ad
 * view's reportClick.
 */
package com.garrinia.adlib.dynamicad.layout;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.AdLog;

public class PopupViewClient extends WebViewClient {
    public final PopupChromeClient chromeClient;

    public PopupViewClient(PopupChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        AdLog.getInstance().debug(getClass(), "shouldOverrideUrlLoading - url:" + url);

        // Returning true on every path keeps the popup from loading the URL; if stopLoading
        // throws, the click is not reported, while an exception from reportClick is ignored.
        try {
            if (webview != null) {
                webview.stopLoading();
            }
        } catch (Exception e) {
            return true;
        }

        try {
            chromeClient.adView.reportClick(url);
        } catch (Exception e) {

        }

        return true;
    }
}

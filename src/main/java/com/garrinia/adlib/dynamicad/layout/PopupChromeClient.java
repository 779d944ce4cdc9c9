/*
 * Supplies a new web view whenever the ad page asks for a new window, so that navigation in the
 * popup reaches PopupViewClient and is handled as a click on the ad.
 */
package com.garrinia.adlib.dynamicad.layout;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class PopupChromeClient extends WebChromeClient {
    public final AdlibDynamicView adView;

    public PopupChromeClient(AdlibDynamicView adView) {
        this.adView = adView;
    }

    @Override
    public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {

        // The popup view is only handed back through the transport and is never added to a layout.
        final WebView popupWindow = new WebView(adView.getContext());
        popupWindow.setWebViewClient(new PopupViewClient(this));

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popupWindow);
        // Sent only after setWebView so the page receives the new view; returning true reports
        // that the window was created.
        resultMsg.sendToTarget();
        return true;
    }
}

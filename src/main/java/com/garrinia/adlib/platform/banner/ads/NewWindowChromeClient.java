/*
 * Answers a page's request for a new window with a fresh, unattached WebView whose
 * NewWindowWebViewClient turns that window's navigation into clicks on the same exchange.
 */
package com.garrinia.adlib.platform.banner.ads;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Opens the WebView in a new Window
 */
class NewWindowChromeClient extends WebChromeClient {
	public final AdlibAdBannerExchange exchange;

	public NewWindowChromeClient(AdlibAdBannerExchange exchange) {
		this.exchange = exchange;
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog,
			boolean isUserGesture, Message resultMsg) {
		WebView newWindowView = new WebView(exchange.getContext());
		newWindowView.setWebViewClient(new NewWindowWebViewClient(this));
		// Handing back the new WebView through the transport and sending the message completes
		// window creation.
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(newWindowView);
		resultMsg.sendToTarget();
		return true;
	}
}

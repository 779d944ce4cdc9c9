/*
 * Handles navigation inside windows the banner's page opens. Each URL is stopped in the window and
 * passed to openUrl with the exchange's context, placement and ad type. Only the first successful
 * open notifies the banner of a click, because the exchange's clicked flag is shared with its own
 * click paths until onResume clears it.
 */
package com.garrinia.adlib.platform.banner.ads;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.AdLog;
import unnamed.AdPlatform;

/**
 * WebViewClient for windows opened by the banner's web content.
 */
class NewWindowWebViewClient extends WebViewClient {
	private final NewWindowChromeClient chromeClient;

	public NewWindowWebViewClient(NewWindowChromeClient chromeClient) {		
		this.chromeClient = chromeClient;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webview, String url) {

		AdLog.getInstance().debug(getClass(), "shouldOverrideUrlLoading - url:" + url);

		try {
			// If stopping throws, nothing opens and true is still returned.
			if (webview != null) { try { webview.stopLoading(); } catch(Exception e2) { return true; } }

			if (AdPlatform.getInstance().openUrl(chromeClient.exchange.getContext(), url, chromeClient.exchange.getPlacementId(),
					1, chromeClient.exchange.getAdType(), 1)) {
				// Checks the flag shared with the exchange's listener and web view client.
				if (!chromeClient.exchange.isClicked()) {
					chromeClient.exchange.setClicked(true);
					chromeClient.exchange.getAdBanner().clicked();
				}
			}


		} catch (Exception e) {}

		// Do not open browser
		return true;
	}

}

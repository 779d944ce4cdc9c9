/*
 * Callback pair for one ad request: onAdsLoaded receives the ad JSON, onError receives a status
 * code.
 */
package unnamed;

import org.json.JSONObject;

/**
 * AdRequester's result: the reply's ad data, or AdRequestManager's status code (100, 200, 300,
 * 400).
 */
public interface AdListener {
    public void onAdsLoaded(JSONObject response);
    public void onError(int errorCode);
}

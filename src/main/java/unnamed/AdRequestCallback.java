/*
 * Receives an ad request's outcome: a status code, or the ad's data object.
 */
package unnamed;

import org.json.JSONObject;

public interface AdRequestCallback {
    public void onStatusCode(int code);
    public void onDataReceived(JSONObject json);
}

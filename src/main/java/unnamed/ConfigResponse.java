/*
 * A plain holder: result keeps the reply's status text, and getSetting() returns the data object
 * as is.
 */
package unnamed;

import org.json.JSONObject;

/**
 * The config reply {"result":"0","data":{…}}, filled by JsonConverter.
 */
public class ConfigResponse {

    public String result;
    public JSONObject data;

    // The config's settings (the reply's "data").
    public JSONObject getSetting() {
        return data;
    }
}

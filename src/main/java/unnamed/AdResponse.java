/*
 * Parses one ad object from the reply's "data" into final fields, once, in the constructor;
 * pixelThreshold is the only mutable field.
 */
package unnamed;

import org.json.JSONObject;

// Reply keys (in "data"): html, img, click, imp, nonview, bg, type (1 image, else HTML), vt, pixel, vcheck

/**
 * One ad from the ad server's reply. Absent text fields read as null. pixelThreshold is the
 * viewability threshold in pixels; the view showing the ad sets it before ViewVisibilityTracker
 * reads it.
 */
public class AdResponse {

    public final String html;
    public final String imageUrl;
    public final String clickUrl;
    public final String impressionUrl;
    public final String nonViewableUrl;
    public final String backgroundColor;
    public final int contentType;
    public final int viewabilityThreshold;
    public final boolean pixel;
    public final boolean viewabilityCheckEnabled;

    public int pixelThreshold = 0;

    public AdResponse(JSONObject data) {
        html = readString(data, "html");
        imageUrl = readString(data, "img");
        clickUrl = readString(data, "click");
        impressionUrl = readString(data, "imp");
        nonViewableUrl = readString(data, "nonview");
        backgroundColor = readString(data, "bg");
        // A missing or non-numeric type reads as 0, which counts as HTML.
        contentType = data.optInt("type", 0);
        // Also 0 when absent; whether it is dp or percent depends on pixel.
        viewabilityThreshold = data.optInt("vt", 0);
        // optBoolean also accepts the strings "true" and "false"; anything else gives false.
        pixel = data.optBoolean("pixel", false);
        viewabilityCheckEnabled = data.optBoolean("vcheck", false);
    }

    private static String readString(JSONObject data, String key) {
        // isNull is true both for a missing key and for JSON null, so neither becomes the text
        // "null" that optString gives for JSON null.
        if (data.isNull(key))
            return null;
        return data.optString(key);
    }

    public String getHtml() {
        return html;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public boolean hasImpressionUrl() {
        // An empty string counts as no impression url.
        return impressionUrl != null && !impressionUrl.equals("");
    }

    public String getNonViewableUrl() {
        return nonViewableUrl;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * 1 is an image ad; any other value is HTML.
     */
    public int getContentType() {
        return contentType;
    }

    /**
     * In dp when isPixel(), else in percent.
     */
    public int getViewabilityThreshold() {
        return viewabilityThreshold;
    }

    public boolean isPixel() {
        return pixel;
    }

    public boolean isViewabilityCheckEnabled() {
        return viewabilityCheckEnabled;
    }
}

package unnamed;

import org.json.JSONObject;

/**
 * Public-field holder for request and ad settings. The defaults below apply until callers
 * overwrite the fields.
 */
public class RequestSettings {
    public JSONObject configJson;
    public JSONObject metadataJson;
    public JSONObject bodyJson;
    public JSONObject extraJson;

    public String adId;
    public String adKey;

    public int visiblePercent = 100;
    public int visiblePixel = 100;
    public int visibleThreshold = 100;
    public boolean autoRefresh;
    /**
     * Default bounds; nothing here enforces minInterval <= maxInterval.
     */
    public int minInterval = 600;
    public int maxInterval = 7200;
    public int cacheExpiry = 604800;


    public String clickUrl;
    public String imageUrl;
    public String title;

    public String deviceId;
    public String userAgent;

    public long timestamp;

    public int retryCount;
    public int timeoutMillis;
    /**
     * Starts disabled; isEnabled reports this field.
     */
    public boolean enabled = false;

    public RequestSettings() {
        // -1 marks a timestamp that has not been set yet.
        timestamp = -1;
    }

    public boolean isEnabled() {
        return enabled;
    }
    public String getAdId() {
        return adId;
    }
    public String getAdKey() {
        return adKey;
    }
    public int getVisiblePercent() {
        return visiblePercent;
    }
    public int getVisiblePixel() {
        return visiblePixel;
    }
    public int getVisibleThreshold() {
        return visibleThreshold;
    }
    public boolean isAutoRefresh() {
        return autoRefresh;
    }
    public int getMinInterval() {
        return minInterval;
    }
    public int getMaxInterval() {
        return maxInterval;
    }
    public int getCacheExpiry() {
        return cacheExpiry;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public String getUserAgent() {
        return userAgent;
    }
    public int getRetryCount() {
        return retryCount;
    }
    public int getTimeoutMillis() {
        return timeoutMillis;
    }
    public RequestSettings getBannerConfig() {
        return this;
    }
    public RequestSettings getHalfBannerConfig() {
        return this;
    }
}

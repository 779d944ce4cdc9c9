/*
 * Holds the ad request settings as public fields with defaults, read back through plain getters;
 * nothing here parses or checks the values.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Public-field holder for the settings that the ad server's config gives. The defaults below apply
 * until callers overwrite the fields.
 */
public class RequestSettings {
    public JSONObject scheduleJson;
    public JSONObject smartJson;
    public JSONObject commonJson;
    public JSONObject reportJson;

    public String reportUrl;
    public String configUrl;

    /**
     * The three rates default to 100 and keep that value until a caller writes them.
     */
    public int intersRate = 100;
    public int bannerRate = 100;
    public int halfRate = 100;
    public boolean dailyLimitEnabled;
    /**
     * Defaults in seconds, until the config's xpreload section sets them.
     */
    public int interstitialRefreshInterval = 600;
    public int showTerm = 7200;
    public int interstitialResumeTerm = 604800;


    public String clickUrl;
    public String pkgUrl;
    public String adDate;

    public String requestUrl;
    public String demoUrl;

    public long timestamp;

    public int bannerTime;
    public int halfTime;
    /**
     * Starts disabled; isReportEnabled reports this field.
     */
    public boolean reportEnabled = false;

    public RequestSettings() {
        // timestamp starts at -1 rather than 0; every other field without an initializer keeps the
        // Java default of null, 0 or false.
        timestamp = -1;
    }

    public boolean isReportEnabled() {
        return reportEnabled;
    }
    public String getReportUrl() {
        return reportUrl;
    }
    public String getConfigUrl() {
        return configUrl;
    }
    public int getIntersRate() {
        return intersRate;
    }
    public int getBannerRate() {
        return bannerRate;
    }
    public int getHalfRate() {
        return halfRate;
    }
    public boolean isDailyLimitEnabled() {
        return dailyLimitEnabled;
    }
    public int getInterstitialRefreshInterval() {
        return interstitialRefreshInterval;
    }
    public int getShowTerm() {
        return showTerm;
    }
    public int getInterstitialResumeTerm() {
        return interstitialResumeTerm;
    }
    public String getRequestUrl() {
        return requestUrl;
    }
    public String getDemoUrl() {
        return demoUrl;
    }
    public int getBannerTime() {
        return bannerTime;
    }
    public int getHalfTime() {
        return halfTime;
    }
    /**
     * Both config getters return this same instance, so banner and half-banner callers share one
     * object and see each other's changes.
     */
    public RequestSettings getBannerConfig() {
        return this;
    }
    public RequestSettings getHalfBannerConfig() {
        return this;
    }
}

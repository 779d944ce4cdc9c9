/*
 * Holds only interval. JsonConverter sets it from the reply, and apply() writes it to the debug
 * log without changing any setting.
 */
package unnamed;

/**
 * The config's "data" as AdlibManager.initPlatform receives it, filled by JsonConverter.
 * AdPlatform.applyConfig has applied that config before the reply arrives, so apply() only logs
 * the refresh period it carries.
 */
public class ConfigModel {

    public int interval;

    public void apply() {
        AdLog.getInstance().debug(getClass(), "config interval : " + interval);
    }
}

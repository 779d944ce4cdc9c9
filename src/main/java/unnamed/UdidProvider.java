/*
 * A singleton that holds the install identifier in memory once init has read it from the
 * preferences through AdPlatform, or first written it there.
 */
package unnamed;

import android.content.Context;

import java.util.UUID;

/**
 * A per-install identifier: a random UUID made on first use and kept in the SDK's preferences
 * under the plain key "udid".
 */
public class UdidProvider {

    private static UdidProvider instance;
    /**
     * volatile lets getUdid, which is not synchronized, see the value that init sets on another
     * thread.
     */
    private volatile String udid = null;

    public static synchronized UdidProvider getInstance() {
        if (instance == null) {
            instance = new UdidProvider();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        // Later calls return at once, so the preferences are read at most once per instance.
        if (udid != null) return;
        String saved = AdPlatform.getInstance().loadPlainString(context, "udid");
        // An empty saved value counts as missing and is replaced by a new UUID.
        if (saved == null || saved.isEmpty()) {
            saved = UUID.randomUUID().toString();
            AdPlatform.getInstance().savePlainString(context, "udid", saved);
        }
        udid = saved;
    }

    // null until init has run.
    public String getUdid() {
        return udid;
    }
}

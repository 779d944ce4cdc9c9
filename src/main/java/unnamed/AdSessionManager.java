/*
 * Holds no state of its own. release() only writes null to AdRequestManager.instance, so the next
 * user starts from an empty manager.
 */
package unnamed;

/**
 * Ends the SDK's run state kept outside AdPlatform when AdPlatform.shutdown runs.
 */
public class AdSessionManager {

    private static AdSessionManager instance;

    public static synchronized AdSessionManager getInstance() {
        if (instance == null) {
            instance = new AdSessionManager();
        }
        return instance;
    }

    // Drops the shared AdRequestManager (its context and cached results); the next getInstance
    // builds a fresh one, which needs setContext again.
    public void release() {
        AdRequestManager.instance = null;
    }
}

/*
 * Static checks of ad platform codes against the two lookup maps in AdNetworkCodes; both return
 * false for null input.
 */
package unnamed;

public class AdUtils {

    /**
     * true for a platform code or name listed in AdNetworkCodes, and for the house ad "711".
     */
    public static boolean isValid(String code) {
        if (code == null) return false;
        return AdNetworkCodes.nameByCode.containsKey(code)
                || AdNetworkCodes.codeByName.containsKey(code)
                || code.equals("711");
    }

    /**
     * true when code is name itself or its code, so "7" and "ADLIB" are the same platform.
     */
    public static boolean isSame(String code, String name) {
        if (code == null || name == null) return false;
        // Only code-to-name is looked up, so isSame("7", "ADLIB") is true while isSame("ADLIB",
        // "7") is false.
        return code.equals(name) || name.equals(AdNetworkCodes.nameByCode.get(code));
    }
}

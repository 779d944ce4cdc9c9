/*
 * A lazily created singleton that looks up the advertising identifier through reflection. The call
 * therefore compiles and runs whether or not the ads identifier library is on the classpath.
 */
package unnamed;

import android.content.Context;

/**
 * Google Play services' advertising ID, read through reflection so the SDK does not need the
 * library. Blocks: call it off the main thread.
 */
public class GaidProvider {

    private static GaidProvider instance;

    public static synchronized GaidProvider getInstance() {
        if (instance == null) {
            instance = new GaidProvider();
        }
        return instance;
    }

    // null when the app lacks Play services' ads identifier or the lookup fails.
    public String getAdvertisingId(Context context) {
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // getAdvertisingIdInfo is static, hence the null receiver. Any failure, including a
            // missing class or method, lands in the catch and yields null.
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            return (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Exception e) {
            AdLog.getInstance().debug(getClass(), "advertising id unavailable : " + e);
            return null;
        }
    }
}

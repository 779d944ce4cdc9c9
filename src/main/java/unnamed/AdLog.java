/*
 * Writes Android log lines only while a process-wide debug flag is on, each tagged with the fixed
 * tag plus the caller's class name in angle brackets. The flag starts off and can only be switched
 * on, either directly or by enableDebugFromSettings reading a secure system setting; nothing here
 * turns it back off. Every logging method does nothing when the flag is off or the class is null.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class AdLog {

    public static AdLog instance;
    /**
     * Static, so it is shared by every instance, not only the singleton.
     */
    public static boolean debugEnabled = false;

    public final String tag = "ADLIB_SDK";

    public static AdLog getInstance() {
        if (instance == null) {
            instance = new AdLog();
        }
        return instance;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void enableDebugFromSettings(Context context) {
        try {
            // A missing setting yields the default 0, so the flag stays as it was; a read failure
            // is swallowed below.
            int anrShowBackground = Settings.Secure.getInt(context.getContentResolver(), "anr_show_background", 0);
            if (anrShowBackground > 0) {
                debugEnabled = true;
            }
        } catch (Exception e) {
            // Ignored: debug flag defaults to disabled.
        }
    }

    public void info(Class<?> clazz, String msg) {
        if (debugEnabled && clazz != null) {
            try {
                // For a caller class com.example.Foo the tag becomes the fixed tag followed by
                // <com.example.Foo>.
                Log.i(tag + "<" + clazz.getName() + ">", msg);
            } catch (Exception e) {
                Log.e(tag, "error : " + e.getMessage());
            }
        }
    }

    public void debug(Class<?> clazz, String msg) {
        if (debugEnabled && clazz != null) {
            try {
                Log.d(tag + "<" + clazz.getName() + ">", msg);
            } catch (Exception e) {
                Log.e(tag, "error : " + e.getMessage());
            }
        }
    }

    public void error(Class<?> clazz, String msg) {
        if (debugEnabled && clazz != null) {
            try {
                Log.e(tag + "<" + clazz.getName() + ">", msg);
            } catch (Exception e) {
                Log.e(tag, "error : " + e.getMessage());
            }
        }
    }

    public void logException(Class<?> clazz, Exception e) {
        if (debugEnabled && clazz != null) {
            try {
                Log.e(tag + "<" + clazz.getName() + ">", "e:" + e.toString() + ", msg:" + e.getMessage());
            } catch (Exception ex) {
                Log.e(tag, "error : " + ex.getMessage());
            }
        }
    }

    /**
     * Produces exactly the same output as logException.
     */
    public void reportException(Class<?> clazz, Exception e) {
        if (debugEnabled && clazz != null) {
            try {
                Log.e(tag + "<" + clazz.getName() + ">", "e:" + e.toString() + ", msg:" + e.getMessage());
            } catch (Exception ex) {
                Log.e(tag, "error : " + ex.getMessage());
            }
        }
    }
}

package app.phone;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendador.cablemobile.dial3.HomeApplication;

/**
 * The app's settings, in one preference file of the application.
 */
public abstract class Preferences {
    private static SharedPreferences preferences() {
        return HomeApplication.getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return preferences().getString(key, "");
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static String getPrefix() {
        return getString("prefix");
    }

    /**
     * Automatic prefixing is on until the settings switch turns it off.
     */
    public static boolean isAutomatePrefix() {
        return preferences().getBoolean("automate_prefix", true);
    }

    public static boolean getCrashReportingConsent() {
        return getBoolean("crash_reporting_consent");
    }
}

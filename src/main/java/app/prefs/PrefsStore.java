/*
 * Keeps two values in separate SharedPreferences files, each file named the same as its key: a
 * missed-call count and an update status string. One lazily created instance keeps the first
 * context it was given, and later getInstance calls ignore their context. The setters use apply,
 * so writes are queued rather than finished before returning.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    private static PrefsStore instance;

    private Context context;

    private PrefsStore(Context context) {
        this.context = context;
    }

    public static PrefsStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }

        return instance;
    }

    public final int getCountBeforeReboot() {
        SharedPreferences preferences = context.getSharedPreferences("CountBeforeReboot", Context.MODE_PRIVATE);
        // An unset count reads as -2 rather than 0, so it differs from a stored count of zero.
        return preferences.getInt("CountBeforeReboot", -2);
    }

    public final String getUpdateStatus() {
        SharedPreferences preferences = context.getSharedPreferences("updateStatus", Context.MODE_PRIVATE);
        // An unset status reads as an empty string, which is also the value clearMissedCalls
        // writes.
        return preferences.getString("updateStatus", "");
    }

    public final void setCountBeforeReboot(int number) {
        SharedPreferences preferences = context.getSharedPreferences("CountBeforeReboot", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("CountBeforeReboot", number);
        e.apply();
    }

    public final void setUpdateStatus(String status) {
        SharedPreferences preferences = context.getSharedPreferences("updateStatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = preferences.edit();
        e.putString("updateStatus", status);
        e.apply();
    }
}

/*
 * Wraps the API 26 NotificationChannel constructor in one static method; callers must check the
 * API level before calling it.
 */
package app.phone;

import android.annotation.TargetApi;
import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    @TargetApi(26)
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}

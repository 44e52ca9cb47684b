/*
 * Wraps the API 26 channel-id Notification.Builder constructor in one static method; callers must
 * check the API level first.
 */
package app.phone;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderFactory {
    @TargetApi(26)
    public static Notification.Builder newNotificationBuilder(Context context, String id) {
        return new Notification.Builder(context, id);
    }
}

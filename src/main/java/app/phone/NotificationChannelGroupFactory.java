/*
 * Wraps the API 26 NotificationChannelGroup constructor in one static method; callers must check
 * the API level before calling it.
 */
package app.phone;

import android.annotation.TargetApi;
import android.app.NotificationChannelGroup;

public abstract class NotificationChannelGroupFactory {
    @TargetApi(26)
    public static NotificationChannelGroup newNotificationChannelGroup(String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }
}

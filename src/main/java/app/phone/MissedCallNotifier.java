/*
 * Shows and clears call notifications and counts unseen missed calls in the system call log.
 * getInstance lazily creates one notifier. Its constructor registers the missed-call channel and,
 * on API 26 and up, a channel group. The show methods pick a platform builder or a compat builder
 * by API level and post under one fixed tag and id, so each new notification replaces the one
 * before it. clearMissedCalls and getMissedCallCount work on call log rows marked new and missed,
 * and each checks permissions first. The caller name comes from a contacts lookup and falls back
 * to a formatted number.
 */
package app.phone;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fendador.cablemobile.dial3.R;
import com.fendador.cablemobile.dial3.activity.BasePermissionActivity;
import com.fendador.cablemobile.dial3.activity.MainActivity;

import app.prefs.PrefsStore;

public class MissedCallNotifier {
    private static final String MISSED_CALL_GROUP_CHANNEL_ID = "missed_call_group_id";
    private static final String MISSED_CALL_CHANNEL_ID = "com.fendador.cablemobile.missed_call_channel";
    private static final String NOTIFICATIONS_TAG = "MissedCallNotifier";
    /**
     * Both notification kinds share this id and the tag, so a caller notification and a
     * missed-call notification replace each other, and cancelMissedCallNotification removes
     * whichever one is showing.
     */
    private static final int MISSED_CALL_NOTIFICATION_ID = 1;
    private Context context;
    private static MissedCallNotifier instance;

    private MissedCallNotifier(Context context) {
        this.context = context;

        // createMissedCallChannel does its own API-level check, so it can be called here
        // unconditionally, while the group creation below needs the explicit guard.
        createMissedCallChannel();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelGroup group = NotificationChannelGroupFactory.
                    newNotificationChannelGroup(MISSED_CALL_GROUP_CHANNEL_ID, "Missed Call Group Channel");

            getNotificationManager().createNotificationChannelGroup(group);
        }
    }

    /**
     * Not synchronized. The context from the first call is kept for the notifier's whole lifetime,
     * and contexts passed by later callers are ignored.
     */
    public static MissedCallNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new MissedCallNotifier(context);
        }

        return instance;
    }

    public void showCallerNotification(String phoneNumber) {

        final String incomingTitle = context.getString(R.string.notification_incoming_title);

        String title;

        String message = context.getString(R.string.notification_incoming_message);

        // Without contacts permission the raw number comes back unformatted, and an empty number
        // gives an empty string, so the title is just the incoming title plus a space.
        String callerID = resolveCallerName(context, phoneNumber);

        // The title is the incoming title plus the contact name, or the formatted number if no
        // name is found.
        title = incomingTitle + " " + callerID;

        // The channel-id Notification.Builder exists only from API 26, so older devices go through
        // NotificationCompat; both paths post with the same tag and id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = buildNotification(title, message);

            getNotificationManager().notify(NOTIFICATIONS_TAG, MISSED_CALL_NOTIFICATION_ID, builder.build());
        } else {
            NotificationCompat.Builder builder = buildCompatNotification(title, message);

            getNotificationManager().notify(NOTIFICATIONS_TAG, MISSED_CALL_NOTIFICATION_ID, builder.build());
        }

    }

    public void showMissedCallNotification() {

        String title = context.getString(R.string.notification_missed_title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder notificationBuilder = buildMissedCallNotification(title);

            getNotificationManager().notify(NOTIFICATIONS_TAG, MISSED_CALL_NOTIFICATION_ID, notificationBuilder.build());
        } else {
            NotificationCompat.Builder notificationBuilder = buildCompatMissedCallNotification(title);

            getNotificationManager().notify(NOTIFICATIONS_TAG, MISSED_CALL_NOTIFICATION_ID, notificationBuilder.build());
        }

    }

    private NotificationCompat.Builder buildCompatNotification(String title, String message) {
        return new NotificationCompat.Builder(context, MISSED_CALL_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(createContentIntent())
                .setSmallIcon(R.drawable.notification_logo).setAutoCancel(true);
    }

    /**
     * Unlike the caller notification, this one has no body text and no auto-cancel, so tapping it
     * leaves it in place until it is cancelled or replaced.
     */
    private NotificationCompat.Builder buildCompatMissedCallNotification(String title) {
        return new NotificationCompat.Builder(context, MISSED_CALL_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(null)
                .setContentIntent(createContentIntent())
                .setSmallIcon(R.drawable.notification_logo);
    }

    @TargetApi(26)
    private Notification.Builder buildNotification(String title, String message) {

        NotificationSetup.prepare();

        return NotificationBuilderFactory.
                newNotificationBuilder(context, MISSED_CALL_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(createContentIntent())
                .setSmallIcon(R.drawable.notification_logo)
                .setAutoCancel(true);
    }

    /**
     * Adds high priority and the call category, neither of which the caller notification sets.
     */
    @TargetApi(26)
    private Notification.Builder buildMissedCallNotification(String title) {

        NotificationSetup.prepare();

        return NotificationBuilderFactory.
                newNotificationBuilder(context, MISSED_CALL_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(null)
                .setContentIntent(createContentIntent())
                .setSmallIcon(R.drawable.notification_logo)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_CALL);
    }

    /**
     * Every notification uses request code 0 and FLAG_UPDATE_CURRENT, so they all share one
     * PendingIntent to MainActivity whose extras are refreshed on each call; FLAG_IMMUTABLE stops
     * other apps from filling in or changing the intent.
     */
    private PendingIntent createContentIntent() {
        Intent view = new Intent(context, MainActivity.class);
        view.putExtra("pushCarry", 1);
        view.putExtra("EXTRA_SHOW_TAB", 1);
        return PendingIntent.getActivity(context, 0, view, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Marks every new missed call in the log as seen by setting NEW to 0, which makes
     * getMissedCallCount return 0 afterwards. The permission check uses the argument context,
     * while the update runs through the notifier's stored context.
     */
    public void clearMissedCalls(Context context) {

        if (hasPermissions(context, BasePermissionActivity.callLogPermissions)) {
            try {

                ContentValues updatedCallLogEntries = new ContentValues();
                updatedCallLogEntries.put(CallLog.Calls.NEW, 0);

                // On API 24 and up, the update status is cleared and the stored count reset to 0
                // before the log update runs; the PrefsStore instance is requested with a
                // device-protected storage context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Context deviceStorageContext = this.context.createDeviceProtectedStorageContext();
                    PrefsStore.getInstance(deviceStorageContext).setUpdateStatus("");
                    PrefsStore.getInstance(deviceStorageContext).setCountBeforeReboot(0);
                }

                this.context.getContentResolver().update(CallLog.Calls.CONTENT_URI,
                        updatedCallLogEntries,
                        CallLog.Calls.NEW + " = 1 AND " +
                                CallLog.Calls.TYPE + " = " + CallLog.Calls.MISSED_TYPE, null);

            } catch (Exception e) {
                // Any failure of the provider update is logged and swallowed, so callers get no
                // sign that rows were not cleared.
                Log.w("cablemobile", "ContactsProvider update command failed", e);
            }
        }
    }

    /**
     * Returns 0 without permission or when the query gives no cursor. Otherwise it counts the rows
     * that are both new and missed, so three unseen missed calls give 3, and saves that count
     * through PrefsStore before returning it.
     */
    public int getMissedCallCount(Context context) {
        if (!hasPermissions(context, BasePermissionActivity.callLogPermissions))
            return 0;

        Cursor c = this.context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                CallLog.Calls.NEW + " = 1 AND " +
                        CallLog.Calls.TYPE + " = " + CallLog.Calls.MISSED_TYPE, null, null);

        if (c == null)
            return 0;

        try {
            //  Total missed calls
            int countBeforeReboot = c.getCount();

            PrefsStore.getInstance(this.context).setCountBeforeReboot(countBeforeReboot);
            return countBeforeReboot;
        } finally {
            c.close();
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Looks up the raw number through the PhoneLookup filter URI and reads only the display name
     * of the first match. A missing, unreadable or empty name keeps the PhoneNumberFormatter
     * result. A null cursor also returns the formatted number.
     */
    private String resolveCallerName(Context context, String phoneNumber) {
        if (!hasPermissions(context, BasePermissionActivity.contactsPermissions))
            return phoneNumber;

        if (phoneNumber.isEmpty())
            return "";

        String formattedNumber = PhoneNumberFormatter.formatPhoneNumber(phoneNumber, false);

        // A filter Uri which allows searching for phone numbers
        Uri phoneLookupFilterUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)
        );

        Cursor cursor = context.getContentResolver().query(phoneLookupFilterUri, new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME
        }, null, null, null);

        if (cursor == null) {
            return formattedNumber;
        }

        try {
            if (cursor.moveToFirst()) {
                String result = null;
                try {
                    result = cursor.getString(
                            cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)
                    );
                } catch (Exception ignored) {

                }

                if (result != null && !result.isEmpty()) {
                    formattedNumber = result;
                }
            }
        } finally {
            cursor.close();
        }

        return formattedNumber;
    }

    @TargetApi(26)
    private void createMissedCallChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = NotificationChannelFactory.newNotificationChannel(
                    MISSED_CALL_CHANNEL_ID, "missed call channel",
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(Color.GREEN);
            // Private visibility hides notification content on a secure lock screen; the channel
            // also has badge, lights and vibration turned on.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            getNotificationManager().createNotificationChannel(channel);
        }
    }

    /**
     * Returns false for a null context and true on exempt devices without checking anything.
     * Otherwise a single denied permission fails the whole set, and an empty array passes.
     */
    private static boolean hasPermissions(Context context, String[] permissions) {
        if (context == null)
            return false;

        if (DeviceCheck.isExemptDevice())
            return true;

        for (String permission : permissions) {
            int res = ContextCompat.checkSelfPermission(context, permission);
            if (res == PackageManager.PERMISSION_DENIED)
                return false;
        }

        return true;
    }

    /**
     * Cancels by the shared tag and id, so it removes a caller notification as well as a
     * missed-call one.
     */
    public void cancelMissedCallNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATIONS_TAG, MISSED_CALL_NOTIFICATION_ID);
    }
}

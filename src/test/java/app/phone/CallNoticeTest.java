/*
 * Exercises incoming-call handling end to end by broadcasting PHONE_STATE_CHANGED intents and
 * reading the posted notifications and the call log. The phone helper sends one state and settles,
 * so RINGING followed by IDLE with no OFFHOOK in between is the missed-call sequence. setUp stores
 * the 0037 station prefix and the caller-notice title prefix that titles are compared against.
 * Tests without grantAll cover missing permissions, and the last test removes the providers so
 * queries get no cursor.
 */
package app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import app.prefs.PrefsStore;

import com.fendador.cablemobile.dial3.R;
import com.fendador.cablemobile.dial3.TestHost;
import com.fendador.cablemobile.dial3.activity.MainActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** CallStateReceiver (through the PHONE_STATE broadcast) and MissedCallNotifier. */
@RunWith(RobolectricTestRunner.class)
public class CallNoticeTest {
    private Context app;
    private String callerTitle;

    @Before
    public void setUp() {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        // This station prefix feeds the number formatting behind the caller notice.
        Preferences.putString("prefix", "0037");
        // A caller title is this string, a space, then the name or number, so an empty number
        // leaves just the prefix and the space.
        callerTitle = app.getString(R.string.notification_incoming_title) + " ";
    }

    private void phone(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
        // A null number leaves the extra out entirely, as for the idle and offhook states.
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        app.sendBroadcast(intent);
        TestHost.settle();
    }

    private List<Notification> notices() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String title() {
        List<Notification> notices = notices();
        // Requires exactly one notification, so a later caller notice must replace an earlier one
        // rather than add another.
        assertEquals(1, notices.size());
        return notices.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Each call-log row as type:new, oldest first. */
    private String callFlags() {
        StringBuilder flags = new StringBuilder();
        try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] {CallLog.Calls.TYPE, CallLog.Calls.NEW}, null, null, "_id")) {
            while (c.moveToNext()) {
                // Each row renders as type:new, for example "3:1" for a missed call still flagged
                // new.
                flags.append(c.getInt(0)).append(':').append(c.getInt(1)).append(' ');
            }
        }
        return flags.toString().trim();
    }

    @Test
    public void ringingThenIdlePostsMissedCallNotice() {
        TestHost.grantAll();
        phone(TelephonyManager.EXTRA_STATE_RINGING, "0312345678");
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // No OFFHOOK came between RINGING and IDLE, so the call counts as missed.
        assertEquals(app.getString(R.string.notification_missed_title), title());
    }

    @Test
    public void ringingPostsCallerNoticeWithContactNameOrFormattedNumber() {
        TestHost.grantAll();
        TestHost.addContact("山田太郎", "ヤマダタロウ", "090-1234-5678");
        // A contact with an empty name and reading, used to show that a blank name falls back to
        // the number.
        TestHost.addContact("", "", "0451234567");
        phone(TelephonyManager.EXTRA_STATE_RINGING, "09012345678");
        // The undashed incoming number matches the dashed contact number, so the contact name is
        // shown.
        assertEquals(callerTitle + "山田太郎", title());
        phone(TelephonyManager.EXTRA_STATE_RINGING, "0312345678");
        // No contact matches, so the title shows the number grouped as 03-1234-5678.
        assertEquals(callerTitle + "03-1234-5678", title());
        // a contact with an empty name keeps the formatted number
        phone(TelephonyManager.EXTRA_STATE_RINGING, "0451234567");
        assertEquals(callerTitle + "045-123-4567", title());
        // an empty number is not looked up
        phone(TelephonyManager.EXTRA_STATE_RINGING, "");
        assertEquals(callerTitle, title());
    }

    @Test
    public void answeredCallPostsNoMissedCallNotice() {
        TestHost.grantAll();
        phone(TelephonyManager.EXTRA_STATE_RINGING, null);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(notices().isEmpty());
    }

    @Test
    public void openingTheNoticeClearsMissedCallsAndCancelsIt() {
        TestHost.grantAll();
        // Seeds one missed call and one incoming call, both flagged new.
        TestHost.addCall("0312345678", CallLog.Calls.MISSED_TYPE, null);
        TestHost.addCall("0451234567", CallLog.Calls.INCOMING_TYPE, null);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "0312345678");
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        MissedCallNotifier notifier = MissedCallNotifier.getInstance(app);
        // Only the missed entry is counted.
        assertEquals(1, notifier.getMissedCallCount(app));
        // getSavedIntent exposes the intent wrapped in the notification's PendingIntent; it asks
        // MainActivity for tab 1.
        Intent opened = shadowOf(notices().get(0).contentIntent).getSavedIntent();
        assertEquals(1, opened.getIntExtra("EXTRA_SHOW_TAB", 0));

        // Creating MainActivity with that intent should cancel the notice and clear the new flag
        // on the missed row only, giving "3:0 1:1".
        Robolectric.buildActivity(MainActivity.class, opened).create();
        TestHost.settle();

        assertTrue(notices().isEmpty());
        assertEquals("3:0 1:1", callFlags());
        assertEquals(0, notifier.getMissedCallCount(app));
        assertEquals("", PrefsStore.getInstance(app).getUpdateStatus());
    }

    @Test
    public void withoutPermissionsNumberIsRawAndCallLogUntouched() {
        // No grantAll here, so the contacts and the call log cannot be read.
        TestHost.addCall("0312345678", CallLog.Calls.MISSED_TYPE, null);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "0312345678");
        // Without the contacts permission, the number is neither looked up nor formatted.
        assertEquals(callerTitle + "0312345678", title());
        MissedCallNotifier notifier = MissedCallNotifier.getInstance(app);
        assertEquals(0, notifier.getMissedCallCount(app));
        notifier.clearMissedCalls(app);
        // clearMissedCalls leaves the missed row flagged new when the call log cannot be written.
        assertEquals("3:1", callFlags());
    }

    @Test
    public void withoutCursorNumberIsFormattedAndCountIsZero() {
        TestHost.grantAll();
        TestHost.addContact("山田太郎", "ヤマダタロウ", "0312345678");
        TestHost.addCall("0312345678", CallLog.Calls.MISSED_TYPE, null);
        // Registering null providers for both authorities makes queries return no cursor.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, null);
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, null);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "0312345678");
        // The failed lookup falls back quietly, and the number is still formatted.
        assertEquals(callerTitle + "03-1234-5678", title());
        MissedCallNotifier notifier = MissedCallNotifier.getInstance(app);
        assertEquals(0, notifier.getMissedCallCount(app));
        // Clearing with no provider must not throw; nothing is asserted after it.
        notifier.clearMissedCalls(app);
    }
}

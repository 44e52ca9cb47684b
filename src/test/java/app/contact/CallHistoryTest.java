package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.phone.Preferences;

import com.fendador.cablemobile.dial3.R;
import com.fendador.cablemobile.dial3.TestHost;
import com.fendador.cablemobile.dial3.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The call history: MainActivity's first tab, TabbedFragment's two CallLogFragment lists. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    private MainActivity main;

    @Before
    public void setUp() {
        TestHost.start();
    }

    private void startMain() {
        main = TestHost.startMain().get();
    }

    private ListView list() {
        return main.findViewById(android.R.id.list);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.primary_text)).getText().toString());
        }
        Collections.sort(titles);
        return titles;
    }

    private View row(String title) {
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            if (((TextView) row.findViewById(R.id.primary_text)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + titles());
    }

    private int button(String title) {
        ImageView button = row(title).findViewById(R.id.history_button);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tabsListAllAndMissedCallsWithAddOrEditButton() {
        TestHost.grantAll();
        TestHost.addContact("山田太郎", "ヤマダタロウ", "090-1234-5678");
        TestHost.addCall("09012345678", CallLog.Calls.INCOMING_TYPE, null);
        TestHost.addCall("0451234567", CallLog.Calls.MISSED_TYPE, null);
        TestHost.addCall("0312345678", CallLog.Calls.OUTGOING_TYPE, "Bob");
        startMain();

        assertEquals(List.of("045-123-4567", "090-1234-5678", "Bob"), titles());
        assertEquals(R.drawable.ic_update_contact, button("090-1234-5678"));
        assertEquals(R.drawable.ic_add_contact, button("045-123-4567"));
        assertEquals(View.GONE, main.findViewById(R.id.linkCallFromDialState).getVisibility());

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        TestHost.settle();
        assertEquals(List.of("045-123-4567"), titles());
    }

    @Test
    public void contactAddedFromTheHistoryTurnsTheRowsButtonToEdit() {
        TestHost.grantAll();
        TestHost.addCall("0669998888", CallLog.Calls.MISSED_TYPE, null);
        startMain();

        row("06-6999-8888").findViewById(R.id.history_button).performClick();
        Intent editor = shadowOf(main).getNextStartedActivity();
        TestHost.addContact("大阪花子", "オオサカハナコ", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK, null);
        TestHost.settle();

        assertEquals(R.drawable.ic_update_contact, button("06-6999-8888"));
    }

    @Test
    public void tapCallsTheNumberWithTheStationPrefix() {
        TestHost.grantAll();
        TestHost.addCall("0312345678", CallLog.Calls.INCOMING_TYPE, "Bob");
        startMain();

        row("Bob").performClick();

        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:00370312345678"), call.getData());
    }

    @Test
    public void withCallDialogOnTapAsksFirstAndOkCalls() {
        TestHost.grantAll();
        Preferences.putBoolean("call_dialog", true);
        TestHost.addCall("0312345678", CallLog.Calls.INCOMING_TYPE, "Bob");
        startMain();

        row("Bob").performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bob（0037-0312345678）に発信しますか？", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        assertEquals(Uri.parse("tel:00370312345678"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void deleteModeRemovesTheRowWhenItsAnimationEnds() {
        TestHost.grantAll();
        TestHost.addCall("0312345678", CallLog.Calls.INCOMING_TYPE, "Bob");
        TestHost.addCall("0451234567", CallLog.Calls.MISSED_TYPE, null);
        startMain();

        shadowOf(main).clickMenuItem(R.id.action_delete_mode);
        TestHost.settle();
        assertEquals(R.drawable.ic_delete_contact, button("Bob"));
        row("Bob").findViewById(R.id.history_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.settle();

        assertEquals(List.of("045-123-4567"), titles());
        try (Cursor calls = RuntimeEnvironment.getApplication().getContentResolver()
                .query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, calls.getCount());
        }
        shadowOf(main).clickMenuItem(R.id.action_delete_mode);
        TestHost.settle();
        assertEquals(R.drawable.ic_add_contact, button("045-123-4567"));
    }

    @Test
    public void historyShowsAtMost100Calls() {
        TestHost.grantAll();
        for (int i = 0; i < 101; i++) {
            TestHost.addCall("03123456" + (10 + i), CallLog.Calls.INCOMING_TYPE, null);
        }
        startMain();

        assertEquals(100, list().getCount());
    }

    @Test
    public void emptyHistoryShowsTheNoHistoryLine() {
        TestHost.grantAll();
        startMain();

        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linkCallFromDialState).getVisibility());
    }

    @Test
    public void tapWithoutPhonePermissionAsksInsteadOfCalling() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CALL_LOG",
                "android.permission.WRITE_CALL_LOG");
        TestHost.addCall("0312345678", CallLog.Calls.INCOMING_TYPE, "Bob");
        startMain();
        shadowOf(main).clearNextStartedActivities();

        row("Bob").performClick();

        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.confirm_permission_title), shadowOf(dialog).getTitle().toString());
    }
}

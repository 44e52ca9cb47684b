/*
 * Runs MainActivity with some or all permissions missing. Each test resets the host in setUp, then
 * startMain stores a chosen station and builds the activity. Behaviour is read from what the
 * shadow activity recorded: the permission requests with their request codes, and the activities
 * started. Startup asks with request code 2, while a tap on a hint asks with code 1 or, without a
 * rationale, opens the app's settings page instead.
 */
package com.fendador.cablemobile.dial3.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;


import com.fendador.cablemobile.dial3.R;
import com.fendador.cablemobile.dial3.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** MainActivity without the permissions: the hints, the requests and a permission result. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Order matters, because assertArrayEquals compares the requested permissions position by
     * position.
     */
    private static final String[] CALL_LOG = {"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG"};
    private static final String[] CONTACTS = {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        TestHost.start();
    }

    private void startMain() {
        controller = TestHost.startMain();
        main = controller.get();
    }

    @Test
    public void withoutPermissionsTheHintsShowAndATapAsks() {
        startMain();
        // The request MainActivity makes at startup uses code 2, and the result test below feeds
        // that same code back.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.linkEmptyCallLog).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.contact_hint).getVisibility());
        // Only the READ permission of each pair is marked as needing a rationale, and that is
        // enough for both taps below to ask again instead of opening settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.READ_CALL_LOG", true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.READ_CONTACTS", true);

        main.findViewById(R.id.linkEmptyCallLog).performClick();
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(CALL_LOG, request.requestedPermissions);

        main.findViewById(R.id.contact_hint).performClick();
        request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(CONTACTS, request.requestedPermissions);
    }

    /** After "don't ask again" the system shows no rationale: a tap opens the app's settings. */
    @Test
    public void withoutARationaleATapOpensTheAppSettings() {
        startMain();
        // This drops anything started during startup, so the next read returns the tap's own
        // intent.
        shadowOf(main).clearNextStartedActivities();

        main.findViewById(R.id.linkEmptyCallLog).performClick();
        // getNextStartedActivity also removes the intent it returns, so the second read below gets
        // the second tap's intent.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.contact_hint).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void aResultWithContactsGrantedTurnsTheAddButtonToEdit() {
        // Everything except contacts is granted, so the call list loads but the caller cannot be
        // matched to a contact, and the row shows the add icon.
        shadowOf(app).grantPermissions(CALL_LOG);
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE");
        TestHost.addContact("山田太郎", "ヤマダタロウ", "090-1234-5678");
        TestHost.addCall("09012345678", CallLog.Calls.INCOMING_TYPE, null);
        startMain();
        assertEquals(R.drawable.ic_add_contact, historyButton());

        // The activity is paused before the result and resumed after it, as happens around a
        // system permission prompt. The grant is set first, so any permission check on resume
        // already sees it.
        controller.pause();
        shadowOf(app).grantPermissions(CONTACTS);
        // Code 2 matches the request made at startup.
        main.onRequestPermissionsResult(2, CONTACTS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.resume();
        TestHost.settle();

        assertEquals(R.drawable.ic_update_contact, historyButton());
    }

    private int historyButton() {
        ListView list = main.findViewById(android.R.id.list);
        // getChildAt(0) is null until the list has laid out a row, so this needs the settle that
        // startMain and the test perform.
        ImageView button = list.getChildAt(0).findViewById(R.id.history_button);
        // getCreatedFromResId gives the drawable resource the icon was inflated from, which lets
        // the test compare R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }
}

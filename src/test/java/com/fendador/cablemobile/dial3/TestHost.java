/*
 * Gives tests the parts a device would supply. It resets the app's static singletons by reflection
 * and registers HostProvider as the contacts and call-log provider. It seeds rows through the
 * ContentResolver, grants permissions, and waits for background work. start must run first in
 * every test, because addContact and addCall insert into the provider it registers. startMain and
 * settle are then used to bring screens up and let their AsyncTasks and loaders deliver.
 */
package com.fendador.cablemobile.dial3;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import app.phone.MissedCallNotifier;
import app.phone.Preferences;
import app.prefs.PrefsStore;
import app.ui.CallHistoryAdapter;

import com.fendador.cablemobile.dial3.activity.BasePermissionActivity;
import com.fendador.cablemobile.dial3.activity.MainActivity;

import host.HostProvider;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, for the tests and the start: the phone's providers, the permissions a person
 * grants at the system prompt, and the wait for background work.
 */
public final class TestHost {
    /**
     * grantAll grants this whole list. MainActivityTest grants subsets of it by hand to reach the
     * no-permission paths.
     */
    public static final String[] PERMISSIONS = {
            "android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE",
            "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
            "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG",
            "android.permission.POST_NOTIFICATIONS"};

    private TestHost() {
    }

    /** A new process: the app's singletons start empty, and the phone's providers are there. */
    public static void start() {
        // Static fields can outlive one test inside the same Robolectric sandbox, so each
        // singleton is cleared by name. If a field is renamed, setStatic fails the test with an
        // AssertionError.
        setStatic(PrefsStore.class, "instance", null);
        setStatic(MissedCallNotifier.class, "instance", null);
        setStatic(BasePermissionActivity.class, "currentActivity", null);
        setStatic(BasePermissionActivity.class, "permissionDialog", null);
        for (String name : new String[] {"allCallsFragment", "missedCallsFragment", "currentView", "contactListFragment"}) {
            setStatic(HomeApplication.class, name, null);
        }
        ((Map<?, ?>) getStatic(HomeApplication.class, "phoneContacts")).clear();
        CallHistoryAdapter.mode = 0;
        ProviderInfo info = new ProviderInfo();
        // The semicolon lists two authorities, the contacts one and "call_log", so a single
        // HostProvider answers both contacts URIs and call-log URIs.
        info.authority = "com.android.contacts;call_log";
        Robolectric.buildContentProvider(HostProvider.class).create(info);
    }

    /** A station is chosen (prefix "0037"), then MainActivity starts and its lists load. */
    public static ActivityController<MainActivity> startMain() {
        // With isSelected true, MainActivity does not send the user to the station picker, so the
        // main screen comes up directly, with prefix "0037".
        Preferences.putBoolean("isSelected", true);
        Preferences.putString("prefix", "0037");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return main;
    }

    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /**
     * The contact's id is parsed from the last path segment of the URI the insert returns; a
     * returned .../contacts/1 gives id 1. Each number then becomes a mobile phone row under that
     * id. A null URI or a non-numeric segment throws.
     */
    public static long addContact(String name, String phoneticName, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        contact.put(ContactsContract.Contacts.PHONETIC_NAME, phoneticName);
        long id = Long.parseLong(insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment());
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.CONTACT_ID, id);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        }
        return id;
    }

    /**
     * Each call is stamped with the current time, and a null cachedName is stored as null.
     */
    public static void addCall(String number, int type, String cachedName) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.CACHED_NAME, cachedName);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        insert(CallLog.Calls.CONTENT_URI, call);
    }

    private static Uri insert(Uri uri, ContentValues values) {
        return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /** Runs the main looper until the AsyncTasks and loaders on other threads have come back. */
    public static void settle() {
        // Only work on AsyncTask.THREAD_POOL_EXECUTOR is counted. Each round idles the main
        // looper, checks the pool, then sleeps 10 ms so other threads can post results back. quiet
        // counts rounds in a row with no active task and an empty queue, and three in a row end
        // the loop. For example, busy, idle, idle, idle stops after the fourth round, about 40 ms.
        // After 10 s the loop gives up without failing.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10_000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag makes every later sleep throw at once, so the loop
                // then spins until it is quiet or the 10 s run out.
                Thread.currentThread().interrupt();
            }
        }
        // A last idle runs anything posted to the main thread during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones. Any
     * reflective failure becomes an AssertionError, so a wrong name fails the test rather than
     * being ignored.
     */
    public static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

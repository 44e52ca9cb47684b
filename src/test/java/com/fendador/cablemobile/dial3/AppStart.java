/*
 * Drives a whole first run by hand and prints what happens. It seeds two contacts and two calls,
 * then follows MainActivity's first-run hop to the station picker and picks the station it shows
 * first. It returns to the main screen and fakes an unanswered incoming call. It then opens each
 * notification the app posted through MainActivity's newIntent. Every step ends with
 * TestHost.settle, so the lists, loaders and broadcast receivers have finished before anything is
 * printed or drawn.
 */
package com.fendador.cablemobile.dial3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendador.cablemobile.dial3.activity.MainActivity;
import com.fendador.cablemobile.dial3.activity.SelectCatvActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, the Android host: `mvn test -Dtest=AppStart` (surefire leaves it
 * out of the test run). It prints what each screen shows and writes target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestHost.start();
        // All permissions are granted, so the main screen loads its lists instead of the
        // permission hints MainActivityTest checks for.
        TestHost.grantAll();
        TestHost.addContact("山田太郎", "ヤマダタロウ", "090-1234-5678");
        TestHost.addContact("Alice", "Alice", "03-1111-2222");
        // The first call's number is the first contact's number written without hyphens, and no
        // cached name is stored with either call.
        TestHost.addCall("09012345678", CallLog.Calls.INCOMING_TYPE, null);
        TestHost.addCall("0451234567", CallLog.Calls.MISSED_TYPE, null);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With no station chosen yet, MainActivity starts another activity during setup.
        // getNextStartedActivity returns that intent, or null if none was started, and a null
        // would fail on getComponent below.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        System.out.println("first run opens: " + next.getComponent().getShortClassName());

        // The picker is built from the very intent MainActivity sent, so it gets whatever extras
        // the first-run path put in.
        ActivityController<SelectCatvActivity> picker = Robolectric.buildActivity(SelectCatvActivity.class, next).setup();
        TestHost.settle();
        print("station picker", picker.get());
        // The settle above let the station list load, so this tap stores the station selected by
        // default instead of showing the not-selected dialog SelectCatvActivityTest triggers.
        picker.get().findViewById(R.id.select_catv_button).performClick();
        System.out.println("station chosen: " + app.phone.Preferences.getString("name")
                + ", prefix " + app.phone.Preferences.getPrefix());
        picker.pause().stop().destroy();

        // Pausing and resuming runs MainActivity's onResume again, now with a station stored in
        // Preferences.
        main.pause().resume();
        TestHost.settle();
        print("main", main.get());
        screenshot(main.get(), new File("target/main.png"));

        Context context = RuntimeEnvironment.getApplication();
        // Ringing followed by idle, with no offhook between them, is an incoming call that was
        // never answered. Each broadcast is settled before the next is sent, so the receiver sees
        // them in order.
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE}) {
            Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0312345678");
            context.sendBroadcast(phoneState);
            TestHost.settle();
        }
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notice : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notice: " + notice.extras.getCharSequence(Notification.EXTRA_TITLE));
            // getSavedIntent gives the intent wrapped in the notification's PendingIntent.
            // Delivering it through newIntent to the existing MainActivity stands for tapping the
            // notice.
            Intent opened = shadowOf(notice.contentIntent).getSavedIntent();
            main.newIntent(opened);
            TestHost.settle();
            print("main from the notice", main.get());
        }
    }

    private static void print(String screen, Activity activity) {
        System.out.println("== " + screen);
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and prints every non-empty TextView. A view that is
     * INVISIBLE or GONE is skipped together with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. createBitmap throws if either side is
        // 0, so the activity must have been laid out first. The NATIVE graphics mode on the class
        // is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}

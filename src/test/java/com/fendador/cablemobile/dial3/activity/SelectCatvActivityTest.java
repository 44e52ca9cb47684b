/*
 * Exercises the station picker in two ways. The first test reaches it through MainActivity's
 * first-run hop and holds the station download back. That way the tap before loading shows the
 * not-selected dialog, and back cannot leave. It then picks the second bundled station and checks
 * every field written to Preferences. The second test opens the picker from the settings screen
 * with a saved id, checks which station is preselected, and sees back close it.
 */
package com.fendador.cablemobile.dial3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import app.phone.Preferences;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;

import com.fendador.cablemobile.dial3.R;
import com.fendador.cablemobile.dial3.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The station picker; the download fails here, so it shows the bundled stations. */
@RunWith(RobolectricTestRunner.class)
public class SelectCatvActivityTest {
    @Before
    public void setUp() {
        TestHost.start();
        TestHost.grantAll();
    }

    private static void pressBack(SelectCatvActivity picker) {
        // Back needs both events, because Activity acts on KEYCODE_BACK only on the key-up that
        // follows a tracked key-down.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void firstRunOpensThePickerWhichStoresTheChosenStation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectCatvActivity.class.getName(), next.getComponent().getClassName());

        // The station download waits until the tap before it is done
        List<Runnable> loads = new ArrayList<>();
        // Paused AsyncTasks now go into the list instead of running, so no station is loaded when
        // the select button is tapped.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        SelectCatvActivity picker = Robolectric.buildActivity(SelectCatvActivity.class, next).setup().get();
        picker.findViewById(R.id.select_catv_button).performClick();
        AlertDialog notSelected = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(picker.getString(R.string.station_not_selected_title), shadowOf(notSelected).getTitle().toString());
        // The failed tap must not mark a station as chosen.
        assertFalse(Preferences.getBoolean("isSelected"));
        // The held tasks run on this thread, and settle then delivers their results on the main
        // looper.
        loads.forEach(Runnable::run);
        TestHost.settle();

        Spinner spinner = picker.findViewById(R.id.station_spinner);
        // The download fails here, so these are the three bundled stations.
        assertEquals(3, spinner.getCount());
        assertEquals("さくらケーブルテレビ", spinner.getItemAtPosition(0));
        pressBack(picker);
        // With no station ever chosen, back does not finish the picker. Compare the second test,
        // where isSelected is already true and back closes it.
        assertFalse(picker.isFinishing());
        spinner.setSelection(1);
        // settle lets any selection callback the spinner posted run before the tap.
        TestHost.settle();
        picker.findViewById(R.id.select_catv_button).performClick();

        assertTrue(picker.isFinishing());
        assertTrue(Preferences.getBoolean("isSelected"));
        // Position 1 stores id "2", so with id "3" the second test expects position 2. Every field
        // of the station is saved as a string.
        assertEquals("2", Preferences.getString("id"));
        assertEquals("みなとケーブル", Preferences.getString("name"));
        assertEquals("0038", Preferences.getString("prefix"));
        assertEquals("みなとケーブル ホームページ", Preferences.getString("hpTitle"));
        assertEquals("https://minato.example.jp/", Preferences.getString("hpUrl"));
        assertEquals("みなとケーブル マイページ", Preferences.getString("myPageTitle"));
        assertEquals("https://minato.example.jp/mypage", Preferences.getString("myPageUrl"));
    }

    @Test
    public void fromTheSettingsItSelectsTheSavedStationAndBackCloses() {
        Preferences.putBoolean("isSelected", true);
        Preferences.putString("id", "3");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.station).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();

        SelectCatvActivity picker = Robolectric.buildActivity(SelectCatvActivity.class, next).setup().get();
        TestHost.settle();

        // The settings screen's pause ended the analytics session; the picker's resume starts it again
        assertEquals("started", MobileAnalyticsManager.getOrCreateInstance(picker, null, null).getSessionClient().getState());
        // The saved id "3" selects the third bundled station, at position 2.
        assertEquals(2, ((Spinner) picker.findViewById(R.id.station_spinner)).getSelectedItemPosition());
        assertEquals(picker.getString(R.string.select_catv_button),
                ((TextView) picker.findViewById(R.id.select_catv_button)).getText().toString());
        pressBack(picker);
        assertTrue(picker.isFinishing());
    }
}

/*
 * Checks the settings screen. setUp marks a station as chosen and stores its prefix, page titles
 * and URLs. open reaches SettingActivity the way a user does, through MainActivity's menu item,
 * and builds it from the intent actually sent. The tests read the rows and switches back against
 * Preferences. They drive the confirm dialog for turning automatic prefixing off, and follow the
 * licence row to UserPolicyActivity, including after it is recreated.
 */
package com.fendador.cablemobile.dial3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebViewFragment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.phone.Preferences;

import com.fendador.cablemobile.dial3.R;
import com.fendador.cablemobile.dial3.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Before
    public void setUp() {
        TestHost.start();
        TestHost.grantAll();
        // isSelected keeps MainActivity from starting the station picker, so the only activity
        // open sees started is the settings screen.
        Preferences.putBoolean("isSelected", true);
        Preferences.putString("prefix", "0037");
        Preferences.putString("hpTitle", "さくら ホームページ");
        Preferences.putString("hpUrl", "https://sakura.example.jp/");
        Preferences.putString("myPageTitle", "さくら マイページ");
        Preferences.putString("myPageUrl", "https://sakura.example.jp/mypage");
        Preferences.putString("privacy_title", "プライバシーポリシー");
        Preferences.putString("privacy_url", "https://example.jp/privacy");
    }

    private static SettingActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_setting);
        // The intent would be null if the menu item started nothing, and building from it would
        // then fail.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private static String text(SettingActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static SwitchCompat prefixSwitch(SettingActivity settings) {
        return settings.findViewById(R.id.sw_automate_prefix);
    }

    @Test
    public void theMenuOpensSettingsWhoseRowsShowThePreferences() {
        Preferences.putBoolean("call_dialog", true);
        SettingActivity settings = open();

        assertEquals("さくら ホームページ", text(settings, R.id.setting_hp_title));
        assertEquals("さくら マイページ", text(settings, R.id.setting_mypage_title));
        assertEquals("プライバシーポリシー", text(settings, R.id.privacy_policy_title));
        // The row puts a fixed label before the prefix "0037" stored in setUp.
        assertEquals("プレフィックス番号：0037", text(settings, R.id.prefix_value));
        assertTrue(((SwitchCompat) settings.findViewById(R.id.sw_call_dialog)).isChecked());
        // Nothing was stored for automatic prefixing, yet the switch is on, so prefixing defaults
        // to on.
        assertTrue(prefixSwitch(settings).isChecked());
        settings.findViewById(R.id.setting_mypage).performClick();
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://sakura.example.jp/mypage"), page.getData());
    }

    @Test
    public void withoutUrlsOrPrefixTheirRowsAreHidden() {
        // An empty URL hides its row, and no_prefix hides the prefix row entirely.
        Preferences.putString("hpUrl", "");
        Preferences.putString("myPageUrl", "");
        Preferences.putBoolean("no_prefix", true);
        SettingActivity settings = open();

        assertEquals(View.GONE, settings.findViewById(R.id.setting_hp).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.setting_mypage).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.prefix).getVisibility());
    }

    @Test
    public void switchesStoreTheirValuesAndCancellingKeepsPrefixingOn() {
        SettingActivity settings = open();

        // A tap on the whole row, not only on the switch, stores the new value.
        settings.findViewById(R.id.call_dialog).performClick();
        assertTrue(Preferences.getBoolean("call_dialog"));

        prefixSwitch(settings).performClick();
        // The preference is switched off at once, before the dialog is answered. Cancelling then
        // has to turn it back on.
        assertFalse(Preferences.isAutomatePrefix());
        // This is an appcompat dialog, not a platform android.app.AlertDialog, so ShadowDialog
        // finds it where ShadowAlertDialog would not.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.cancel();
        // Dialog sends its cancel callback through a handler message, so the looper must run
        // before the switch and the preference are restored.
        TestHost.settle();
        assertTrue(prefixSwitch(settings).isChecked());
        assertTrue(Preferences.isAutomatePrefix());
    }

    /** The dialog asks "stop adding the prefix?"; its 自動付加をやめる button stops it. */
    @Test
    public void theDisableButtonTurnsPrefixingOff() {
        SettingActivity settings = open();

        prefixSwitch(settings).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is the one labelled disable_automation.
        assertEquals(settings.getString(R.string.disable_automation),
                confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settle runs the button's callbacks and the dismissal they post.
        TestHost.settle();

        assertFalse(prefixSwitch(settings).isChecked());
        assertFalse(Preferences.isAutomatePrefix());
    }

    @Test
    public void theLicenceRowOpensTheLicencePage() {
        SettingActivity settings = open();
        settings.findViewById(R.id.user_policy).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();

        ActivityController<UserPolicyActivity> controller = Robolectric.buildActivity(UserPolicyActivity.class, intent).setup();
        UserPolicyActivity policy = controller.get();

        Toolbar toolbar = policy.findViewById(R.id.policy_toolbar);
        assertEquals(policy.getString(R.string.open_source_license_title), toolbar.getTitle().toString());
        // The page is a platform WebViewFragment, so it is found through getFragmentManager rather
        // than a support fragment manager.
        WebViewFragment page = (WebViewFragment) policy.getFragmentManager().findFragmentById(R.id.user_policy_body);
        assertEquals(policy.getString(R.string.open_source_license_url), shadowOf(page.getWebView()).getLastLoadedUrl());

        // Turned, the recreated screen shows the same page once
        policy = controller.recreate().get();
        // The restored WebViewFragment is the only one present, so the recreated activity adds no
        // second copy on top of it.
        assertEquals(1, policy.getFragmentManager().getFragments().stream().filter(f -> f instanceof WebViewFragment).count());
        page = (WebViewFragment) policy.getFragmentManager().findFragmentById(R.id.user_policy_body);
        assertEquals(policy.getString(R.string.open_source_license_url), shadowOf(page.getWebView()).getLastLoadedUrl());
    }
}

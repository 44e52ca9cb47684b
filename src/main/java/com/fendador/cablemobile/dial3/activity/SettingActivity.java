/*
 * Settings screen built on the base screen. setupViews binds each row once in onCreate: it shows
 * or hides the home-page and my-page rows depending on the saved urls, links the two switches to
 * preferences, and opens other screens with mode extras through openScreen. Every resume refreshes
 * the prefix row, runs the base's station fetch and resumes analytics. onRestart finishes and
 * relaunches the screen without animation, so returning from another screen rebuilds every row
 * from the current preferences.
 */
package com.fendador.cablemobile.dial3.activity;

import com.fendador.cablemobile.dial3.R;

import app.phone.AnalyticsTracker;
import app.phone.Preferences;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

public class SettingActivity extends BasePermissionActivity {
    private final String opCheckMethod = "checkOpNoThrow";
    private final String opPostNotification = "OP_POST_NOTIFICATION";
    /**
     * Used as switch case labels in openScreen; modeDefault, or any other value, adds no extra.
     */
    private final int modeDefault = 0;
    private final int modeFromSetting = 1;
    private final int modeLicense = 2;

    /**
     * Shows the stored prefix in the row. The row is made visible first, so clearing "no_prefix"
     * later brings it back.
     */
    private void refreshPrefixRow() {
        final String prefix = Preferences.getPrefix();
        TextView prefixValue = (TextView) findViewById(R.id.prefix_value);
        RelativeLayout prefixLayout = (RelativeLayout) findViewById(R.id.prefix);
        prefixValue.setText(getString(R.string.prefix_value, prefix));
        prefixLayout.setVisibility(View.VISIBLE);
        if (Preferences.getBoolean("no_prefix")) {
            prefixLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses the same intent, so its extras survive. Zero transitions around both finish and
     * start, plus NO_ANIMATION, hide the swap from the user.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    private void setupViews() {
        // TextUtils.isEmpty also treats a null url as missing, so such a row is hidden.
        if (!TextUtils.isEmpty(Preferences.getString("hpUrl"))) {
            ((TextView) findViewById(R.id.setting_hp_title)).setText(Preferences.getString("hpTitle"));
            findViewById(R.id.setting_hp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The url is read when tapped, not when bound.
                    openUrl(Preferences.getString("hpUrl"));
                }
            });
        } else {
            findViewById(R.id.setting_hp).setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(Preferences.getString("myPageUrl"))) {
            ((TextView) findViewById(R.id.setting_mypage_title)).setText(Preferences.getString("myPageTitle"));
            findViewById(R.id.setting_mypage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUrl(Preferences.getString("myPageUrl"));
                }
            });
        } else {
            findViewById(R.id.setting_mypage).setVisibility(View.GONE);
        }

        findViewById(R.id.station).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScreen(SelectCatvActivity.class, modeFromSetting);
            }
        });

        final SwitchCompat callDialogSwitch = (SwitchCompat) findViewById(R.id.sw_call_dialog);
        callDialogSwitch.setChecked(Preferences.getBoolean("call_dialog"));
        // Tapping the row toggles the switch, and the switch listener saves the value, so both tap
        // paths save in one place.
        findViewById(R.id.call_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callDialogSwitch.setChecked(!callDialogSwitch.isChecked());
            }
        });
        callDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.putBoolean("call_dialog", callDialogSwitch.isChecked());
            }
        });

        final SwitchCompat automatePrefixSwitch = (SwitchCompat) findViewById(R.id.sw_automate_prefix);
        automatePrefixSwitch.setChecked(Preferences.isAutomatePrefix());
        // The row tap toggles the switch and then asks for confirmation. A direct tap on the
        // switch toggles it itself and reaches the same confirmation through the click listener.
        findViewById(R.id.prefix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                automatePrefixSwitch.setChecked(!automatePrefixSwitch.isChecked());
                confirmAutomatePrefix();
            }
        });
        automatePrefixSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAutomatePrefix();
            }
        });
        // Saves on every change, including the change back made by the confirmation dialog.
        automatePrefixSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.putBoolean("automate_prefix", automatePrefixSwitch.isChecked());
            }
        });

        ((TextView) findViewById(R.id.privacy_policy_title)).setText(Preferences.getString("privacy_title"));
        findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(Preferences.getString("privacy_url"));
            }
        });
        findViewById(R.id.user_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScreen(UserPolicyActivity.class, modeLicense);
            }
        });
        ((TextView) findViewById(R.id.body_version)).setText(getString(R.string.version_text, "2.7.0"));
        // Goes through the base's static helper, which uses the screen that was last created or
        // started.
        findViewById(R.id.body_permissions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasePermissionActivity.openAppSettings();
            }
        });
    }

    // Asks for confirmation when automatic prefixing was switched off; cancelling restores the switch
    private void confirmAutomatePrefix() {
        final SwitchCompat automatePrefixSwitch = (SwitchCompat) findViewById(R.id.sw_automate_prefix);
        // Only switching off needs confirmation. "Maintain" and cancelling (back or tap outside)
        // toggle the switch back on, which saves true again; the disable button keeps it off.
        if (!automatePrefixSwitch.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this).setMessage(R.string.confirm_disable_auto_ai_prefix)
                    .setPositiveButton(R.string.disable_automation,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.maintain,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    automatePrefixSwitch.setChecked(!automatePrefixSwitch.isChecked());
                                    dialog.dismiss();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            automatePrefixSwitch.setChecked(!automatePrefixSwitch.isChecked());
                        }
                    });
            builder.show();
        }
    }

    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * The mode picks the extra read by the target screen: SelectCatvActivity checks
     * "isTransitionFromSetting", and the base's getPageUrl and getPageTitle check
     * "read_open_source_license_page".
     */
    private void openScreen(Class<?> clazz, int requestType) {
        Intent intent = new Intent(this, clazz);
        switch (requestType) {
            case modeFromSetting:
                intent.putExtra("isTransitionFromSetting", true);
                break;
            case modeLicense:
                intent.putExtra("read_open_source_license_page", true);
                break;
        }
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.setting_screen_title));
        setSupportActionBar(toolbar);
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs on every return to this already-stopped screen.
        restartActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPrefixRow();
        fetchStationList();
        AnalyticsTracker.resumeSession();
    }
}

/*
 * Shared base screen for permission checks, permission prompts, the confirm-before-call dialog and
 * a background station refresh. It keeps the most recently created or started screen in a static
 * field, and almost every static helper reads that field, so a subclass's onCreate or onStart must
 * run before they are used. The request methods either ask the system directly or, when the
 * platform reports no rationale and the request code is 1, fall back to a dialog or the
 * app-details settings page. fetchStationList, called by subclasses on resume, downloads station
 * data and stores a changed prefix for the saved station. onRequestPermissionsResult starts a
 * contacts sync once the contacts group is held.
 */
package com.fendador.cablemobile.dial3.activity;

import com.fendador.cablemobile.dial3.R;

import model.Station;
import app.phone.AnalyticsTracker;
import app.phone.ContactsSyncTask;
import app.phone.DeviceCheck;
import app.phone.PhoneNumberFormatter;
import app.phone.Preferences;
import app.phone.StationRepository;
import app.stations.StationLoader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;

import org.json.JSONObject;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class BasePermissionActivity extends AppCompatActivity {
    /**
     * Set in both onCreate and onStart, so it points at the screen of this family that was last
     * created or started. Nothing here clears it on destroy.
     */
    private static Activity currentActivity;
    /**
     * Union of the phone, contacts and call-log groups below; all arrays are filled by the static
     * initializer at the end of the class.
     */
    private static String[] allPermissions;
    public static String[] callLogPermissions;
    public static String[] contactsPermissions;
    public static String[] phonePermissions;
    /**
     * One dialog shared by all screens. Each show path dismisses the previous one first, so only
     * the newest dialog built here is tracked.
     */
    private static AlertDialog permissionDialog;

    /**
     * Pads the content root by the larger area of system bars and display cutout. Returning
     * CONSUMED stops child views from applying the same insets a second time.
     */
    private static WindowInsetsCompat applyInsets(final View v, final WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Removes dashes, strips the country prefix, applies the local prefix form and then formats
     * the number for display; for example "03-1234" becomes "031234" before the formatter calls.
     * Needs currentActivity to be set, because the message strings are read through it.
     */
    public static String buildStationMessage(String number, String stationName) {
        String formatNumber = number.replace("-", "");
        formatNumber = PhoneNumberFormatter.stripCountryPrefix(formatNumber);
        formatNumber = PhoneNumberFormatter.formatWithLocalPrefix(formatNumber, true);
        String numbers = PhoneNumberFormatter.formatPhoneNumber(
                formatNumber,
                false
        );
        // The number-only message is used when the name is empty, when it just repeats the
        // formatted number, or when it is the "none" option; otherwise the name and number are
        // both shown.
        if (TextUtils.isEmpty(stationName) || stationName.equals(numbers) || isNoneOption(stationName)) {
            return String.format(currentActivity.getString(R.string.station_confirm_general_message), numbers);
        }
        return String.format(currentActivity.getString(R.string.station_confirm_message), stationName, numbers);
    }

    /**
     * Does nothing when no dialog exists or it is already hidden. The reference is kept after
     * dismissal.
     */
    public static void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    public static boolean hasCallLogPermission() {
        return hasPermissions(callLogPermissions);
    }

    public static boolean hasContactsPermission() {
        return hasPermissions(contactsPermissions);
    }

    /**
     * Returns false when no screen is set. Returns true on exempt devices without checking
     * anything. Otherwise every listed permission must be granted.
     */
    private static boolean hasPermissions(String[] permissions) {
        if (currentActivity == null) return false;
        if (DeviceCheck.isExemptDevice()) return true;
        // A single denied entry fails the whole group; an empty group would pass.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(currentActivity, permission) == PackageManager.PERMISSION_DENIED) return false;
        }
        return true;
    }

    public static boolean hasPhonePermission() {
        return hasPermissions(phonePermissions);
    }

    /**
     * Dialog whose main button either opens the app settings or asks again for all six
     * permissions. The choice depends on the READ_CONTACTS rationale flag, whatever requestCode
     * is.
     */
    private static void showPermissionRationale(final int requestCode, final int titleRes, final int messageRes) {
        dismissPermissionDialog();
        // Wraps the screen context so the dialog uses the light Material alert theme regardless of
        // the screen's own theme.
        final Context dialogContext = new ContextThemeWrapper(currentActivity, android.R.style.Theme_Material_Light_Dialog_Alert);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(currentActivity.getString(titleRes))
                .setMessage(currentActivity.getString(messageRes));
        builder.setPositiveButton(currentActivity.getString(R.string.reject_home_permission_setting),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!shouldShowContactsRationale()) {
                            openAppSettings();
                        } else {
                            ActivityCompat.requestPermissions(currentActivity, allPermissions, requestCode);
                        }
                        dismissPermissionDialog();
                    }
                });
        // The only caller here passes confirm_permission_title, so in that path the dialog has no
        // close button and can only lead to settings or a new request.
        if (titleRes != R.string.confirm_permission_title) {
            builder.setNegativeButton(currentActivity.getString(R.string.reject_home_permission_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissPermissionDialog();
                }
            });
        }
        permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * Same dialog layout as the rationale above, but with no close button; its button is decided
     * by the CALL_PHONE rationale and asks only for the phone group.
     */
    private static void showPermissionRequestDialog(final int requestCode, final int titleRes, final int messageRes) {
        dismissPermissionDialog();
        final Context dialogContext = new ContextThemeWrapper(currentActivity, android.R.style.Theme_Material_Light_Dialog_Alert);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(currentActivity.getString(titleRes))
                .setMessage(currentActivity.getString(messageRes));
        builder.setPositiveButton(currentActivity.getString(R.string.reject_home_permission_setting),
                (dialog, which) -> onPhoneRationaleConfirmed(requestCode, dialog, which));
        permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * By Android's rules this is false before the first request and also after the user blocked
     * further prompts; it is true only after an ordinary denial.
     */
    public static boolean shouldShowContactsRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(
                currentActivity,
                "android.permission.READ_CONTACTS"
        );
    }

    /**
     * Opens this package's app-details page. NEW_TASK runs it in its own task, NO_HISTORY leaves
     * no back-stack entry behind, and EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
     */
    public static void openAppSettings() {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        );
        Uri uri = Uri.fromParts("package", currentActivity.getPackageName(), null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setData(uri);
        currentActivity.startActivity(intent);
    }

    private static boolean isNoneOption(String stationName) {
        // Guarded separately because it can be reached without the null check in hasPermissions.
        return currentActivity != null && stationName.equals(currentActivity.getString(R.string.none));
    }

    private static void onPhoneRationaleConfirmed(final int requestCode, DialogInterface dialog, int which) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                currentActivity,
                "android.permission.CALL_PHONE"
        )) {
            openAppSettings();
        } else {
            ActivityCompat.requestPermissions(currentActivity, phonePermissions, requestCode);
        }
        dismissPermissionDialog();
    }

    /**
     * With request code 1 and no rationale, the user goes straight to settings; any other code
     * always triggers the system prompt. For example, code 2 asks even when the rationale flag is
     * false.
     */
    public static void requestCallLogPermission(int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                currentActivity,
                "android.permission.READ_CALL_LOG"
        ) || requestCode != 1) {
            ActivityCompat.requestPermissions(currentActivity, callLogPermissions, requestCode);
        } else {
            openAppSettings();
        }
    }

    public static void requestContactsPermission(int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                currentActivity,
                "android.permission.READ_CONTACTS"
        ) || requestCode != 1) {
            ActivityCompat.requestPermissions(currentActivity, contactsPermissions, requestCode);
        } else {
            openAppSettings();
        }
    }

    /**
     * With code 1 and no contacts rationale, a confirmation dialog is shown first; otherwise the
     * system is asked for all six permissions at once.
     */
    public static void requestAllPermissions(int requestCode) {
        if (shouldShowContactsRationale() || requestCode != 1) {
            ActivityCompat.requestPermissions(currentActivity, allPermissions, requestCode);
        } else {
            showPermissionRationale(
                    requestCode,
                    R.string.confirm_permission_title,
                    R.string.confirm_permission_ask_message
            );
        }
    }

    /**
     * Unlike the other request methods, the request code does not change the path: without a
     * CALL_PHONE rationale the request dialog is shown every time.
     */
    public static void requestPhonePermission(int requestCode) {
        boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                currentActivity,
                "android.permission.CALL_PHONE"
        );
        if (shouldShow) {
            ActivityCompat.requestPermissions(currentActivity, phonePermissions, requestCode);
        } else {
            showPermissionRequestDialog(
                    requestCode,
                    R.string.confirm_permission_title,
                    R.string.confirm_permission_ask_message
            );
        }
    }

    /**
     * The dialog and the call use the passed activity, but the message text and the permission
     * checks go through currentActivity.
     */
    public static void showStationConfirmDialog(
            final Activity activity,
            final Intent callIntent,
            String destination,
            String stationName
    ) {
        String confirmMessage = buildStationMessage(destination, stationName);
        Context dialogContext = new ContextThemeWrapper(activity, android.R.style.Theme_Dialog);
        new AlertDialog.Builder(dialogContext).setMessage(confirmMessage)
                .setPositiveButton(R.string.station_confirm_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A missing phone permission leads to a full permission request with code
                        // 1 instead of the call; the user must tap again after granting.
                        if (!hasPhonePermission()) {
                            requestAllPermissions(1);
                        } else {
                            activity.startActivity(callIntent);
                        }
                    }
                })
                .setNegativeButton(R.string.station_confirm_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    // Returns the saved station when its prefix differs from the stored prefix
    private Station findAlternateStation(ArrayList stations) {
        // Looks for the station whose id matches the saved "id" but whose prefix differs from the
        // stored prefix. It returns the first such station, or null when there is no saved id or
        // the prefix is unchanged.
        for (int size = stations.size(), i = 0; i < size; i++) {
            Station station = (Station) stations.get(i);
            final boolean sameId = station.getId().equals(Preferences.getString("id"));
            final boolean samePrefix = station.getPrefix().equals(Preferences.getPrefix());
            if (sameId && !samePrefix) {
                return station;
            }
        }
        return null;
    }

    /**
     * The repository must parse the JSON before getStations returns the new list.
     */
    private ArrayList parseStations(StationRepository repository, JSONObject stationJson) {
        repository.parseStations(stationJson);
        return repository.getStations();
    }

    /**
     * Starts the download on the shared thread pool. On success, a changed prefix for the saved
     * station is written along with the downloaded list; on failure it only logs, and stored data
     * stays as it is.
     */
    protected void fetchStationList() {
        final StationRepository repository = new StationRepository();
        final StationLoader stationLoader = new StationLoader(this);
        final BasePermissionActivity activity = this;
        stationLoader.setCallback(new StationLoader.Callback() {
            @Override
            public void onStationsLoaded(JSONObject jsonObject) {
                ArrayList stations = parseStations(repository, jsonObject);
                final Station station = findAlternateStation(stations);
                applyStationPrefix(repository, jsonObject, activity, station);
            }

            @Override
            public void onLoadFailed() {
                Log.e("StationsJsonList", "Could not download JSON file");
            }
        });
        stationLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With no changed station, neither the prefix nor the downloaded list is saved.
     */
    private void applyStationPrefix(StationRepository repository, JSONObject stationJson, Activity activity, Station station) {
        if (station != null) {
            Preferences.putString("prefix", station.getPrefix());
            repository.saveStations(stationJson, activity);
        }
    }

    /**
     * Only the presence of the extra counts, not its value; without it an empty string is
     * returned.
     */
    protected String getPageUrl(Intent intent) {
        if (intent != null && intent.hasExtra("read_open_source_license_page")) {
            return getString(R.string.open_source_license_url);
        }
        return "";
    }

    protected String getPageTitle(Intent intent) {
        if (intent != null && intent.hasExtra("read_open_source_license_page")) {
            return getString(R.string.open_source_license_title);
        }
        return "";
    }

    /**
     * Turns Crashlytics collection on or off to match the stored consent flag.
     */
    protected void reportCrashlyticsConsent() {
        boolean consent = Preferences.getCrashReportingConsent();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(consent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the analytics and inset setup so that static helpers called during subclass
        // setup already see this screen.
        currentActivity = this;
        AnalyticsTracker.initialize(this);
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(android.R.id.content),
            (view, insets) -> applyInsets(view, insets)
        );
    }

    @Override
    protected void onDestroy() {
        // Closes the shared dialog before the window goes away, so it is not left attached to a
        // destroyed screen.
        dismissPermissionDialog();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.endSession();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after every permission result, whatever the request code or outcome. A call-log
        // result therefore also starts a sync if contacts access is already held, and exempt
        // devices always sync.
        if (hasContactsPermission()) {
            new ContactsSyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning to this screen from another one makes it the target of the static helpers
        // again.
        currentActivity = this;
    }

    static {
        // Phone, contacts and call-log entries, matching the three smaller groups below.
        allPermissions = new String[]{
                "android.permission.CALL_PHONE",
                "android.permission.READ_PHONE_STATE",
                "android.permission.READ_CONTACTS",
                "android.permission.READ_CALL_LOG",
                "android.permission.WRITE_CALL_LOG",
                "android.permission.WRITE_CONTACTS",
        };

        contactsPermissions = new String[]{
                "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS",
        };

        callLogPermissions = new String[]{
                "android.permission.READ_CALL_LOG",
                "android.permission.WRITE_CALL_LOG",
        };

        phonePermissions = new String[]{
                "android.permission.CALL_PHONE",
                "android.permission.READ_PHONE_STATE",
        };
    }
}

/*
 * Station picker that fills a spinner and saves the chosen station's fields as preferences.
 * onCreate shows one placeholder name, then loadStations fetches the list on a background
 * executor, falling back to the stored list if the download fails, and rebuilds the spinner. A
 * spinner selection copies the station's fields into the selected* fields, and the button writes
 * them to Preferences and finishes. Until a list has been loaded, the button only shows a
 * not-selected dialog, and the back key is swallowed unless the screen was opened from settings.
 */
package com.fendador.cablemobile.dial3.activity;

import com.fendador.cablemobile.dial3.R;

import model.Station;
import app.phone.AnalyticsTracker;
import app.phone.Preferences;
import app.phone.StationRepository;
import app.stations.StationLoader;
import app.ui.StringArrayAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;

import org.json.JSONObject;

public class SelectCatvActivity extends AppCompatActivity {
    /**
     * The selected* fields start empty and are only filled by the spinner's selection listener.
     */
    private String selectedId = "";
    private String selectedName = "";

    /**
     * Stays null until a load callback runs; while it is null, selections are ignored and
     * findStationIndex returns 0.
     */
    private ArrayList stations = null;
    private ArrayList stationNames = null;
    private String selectedPrefix = "";
    private String selectedHpTitle = "";
    private String selectedHpUrl = "";
    private String selectedMyPageTitle = "";
    private String selectedMyPageUrl = "";
    private AlertDialog alertDialog;
    private boolean stationsLoaded;
    /**
     * onCreate sets this to false before loadStations starts, so the spinner setups done by the
     * load callbacks preselect the saved station.
     */
    private boolean initialLoad = true;
    private boolean fromSetting;

    private void loadStations() {
        final StationRepository stationRepository = new StationRepository(this);
        final StationLoader stationLoader = new StationLoader(this);

        stationLoader.setCallback(new StationLoader.Callback() {
            @Override
            public void onStationsLoaded(JSONObject jsonObject) {
                // A successful download is also saved, which makes it the fallback list for a
                // later failed load.
                stationRepository.parseStations(jsonObject);
                stations = stationRepository.getStations();
                stationNames = stationRepository.getStationNames();
                setupStationSpinner(initialLoad);
                stationsLoaded = true;
                stationRepository.saveStations(jsonObject, SelectCatvActivity.this);
            }

            @Override
            public void onLoadFailed() {
                // Fall back to the locally stored station list
                stationRepository.loadStations();
                stations = stationRepository.getStations();
                stationNames = stationRepository.getStationNames();
                setupStationSpinner(initialLoad);
                // Set on the fallback path as well, so the button saves whatever the stored list
                // provided.
                stationsLoaded = true;
            }
        });
        stationLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Dismisses any earlier notice, so repeated taps do not stack dialogs.
     */
    private void showNotSelectedDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        final Context dialogContext = new ContextThemeWrapper(SelectCatvActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(R.string.station_not_selected_title)
                .setMessage(R.string.station_not_selected_message);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns the first index whose id matches. It returns 0 when the list is null or nothing
     * matches, for example when no id has been saved yet.
     */
    private int findStationIndex(String id) {
        if (stations == null) return 0;
        for (int i = 0; i < stations.size(); i++) {
            Station station = (Station) stations.get(i);
            if (station.getId().equals(id)) return i;
        }
        return 0;
    }

    private static WindowInsetsCompat applyWindowInsets(final View v, final WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Builds a new adapter on every call, which replaces the placeholder list once the stations
     * arrive.
     */
    private void setupStationSpinner(boolean initialLoad) {
        StringArrayAdapter adapter = new StringArrayAdapter(this);
        adapter.setItems(stationNames);
        Spinner spinner = (Spinner) findViewById(R.id.station_spinner);
        spinner.setAdapter(adapter);
        if (!initialLoad) {
            final String currentId = Preferences.getString("id");
            spinner.setSelection(findStationIndex(currentId));
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // The position indexes stations directly, so the adapter's name list must line up
                // one to one with the station list.
                if (stations != null) {
                    Station station = (Station) stations.get(position);
                    selectedId = station.getId();
                    selectedName = station.getName();
                    selectedPrefix = station.getPrefix();
                    selectedHpTitle = station.getHpTitle();
                    selectedHpUrl = station.getHpUrl();
                    selectedMyPageTitle = station.getMyPageTitle();
                    selectedMyPageUrl = station.getMyPageUrl();
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is ignored unless this screen was opened from the settings
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Consuming the press keeps the first-run picker from being closed before a station is
            // chosen.
            if (!this.fromSetting) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_catv);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.select_catv_toolbar_title));
        setSupportActionBar(toolbar);

        // Missing extra means false, which is the first-run mode.
        this.fromSetting = getIntent().getBooleanExtra("isTransitionFromSetting", false);
        if (this.fromSetting) {
            TextView selectCatvButton = (TextView) findViewById(R.id.select_catv_button);
            selectCatvButton.setText(getString(R.string.select_catv_button));
            toolbar.setTitle(getString(R.string.station_setting_title));
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        }
        this.stationsLoaded = false;
        this.initialLoad = true;
        // A one-entry placeholder keeps the spinner filled while the download runs.
        this.stationNames = new ArrayList();
        this.stationNames.add(getString(R.string.station_default));
        setupStationSpinner(this.initialLoad);
        this.initialLoad = false;
        View selectCatvButton = findViewById(R.id.select_catv_button);
        selectCatvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before any list has loaded, a tap shows a notice instead of saving empty values.
                if (!stationsLoaded) {
                    showNotSelectedDialog();
                } else {
                    // Saves every field of the chosen station together with the "isSelected" flag.
                    Preferences.putBoolean("isSelected", true);
                    Preferences.putString("name", selectedName);
                    Preferences.putString("prefix", selectedPrefix);
                    Preferences.putString("hpTitle", selectedHpTitle);
                    Preferences.putString("hpUrl", selectedHpUrl);
                    Preferences.putString("myPageTitle", selectedMyPageTitle);
                    Preferences.putString("myPageUrl", selectedMyPageUrl);
                    Preferences.putString("id", selectedId);

                    // Records the tap, with the chosen station's name as the event label.
                    AnalyticsTracker.recordEvent(
                            "\u5c40\u9078\u629e\u753b\u9762",
                            selectedName,
                            "\u30bf\u30c3\u30d7"
                    );
                    finish();
                }
            }
        });
        loadStations();
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(android.R.id.content),
            (view, insets) -> applyWindowInsets(view, insets)
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // The home arrow closes the screen, but the superclass result is still returned.
        if (itemId == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.resumeSession();
    }
}

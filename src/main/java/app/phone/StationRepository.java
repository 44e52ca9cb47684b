/*
 * Loads a list of stations from JSON, reading a cached file in app storage if one exists and the
 * bundled asset otherwise. The parsed stations and their names are exposed as parallel lists.
 * loadStations reads the whole file into one string and passes it to parseStations, which also
 * stores the privacy title and URL in Preferences. saveStations writes to the same file name that
 * loadStations checks first, so a saved copy is used on later loads. IO and JSON errors are
 * printed and swallowed.
 */
package app.phone;

import android.app.Activity;
import android.content.Context;

import com.fendador.cablemobile.dial3.activity.SelectCatvActivity;

import model.Station;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationRepository {
	private final int firstUrlIndex = 0;
	private final int secondUrlIndex = 1;
	private SelectCatvActivity activity;
	/**
	 * Both lists are null until parseStations runs, and each parse replaces them with new lists;
	 * entry i of stationNames is the name of entry i of stations.
	 */
	private ArrayList stations = null;
	private ArrayList stationNames = null;

	public StationRepository(SelectCatvActivity activity) {
		this.activity = activity;
	}

	public ArrayList getStations() {
		return this.stations;
	}

	public ArrayList getStationNames() {
		return this.stationNames;
	}

	public void parseStations(JSONObject object) {
		this.stations = new ArrayList();
		this.stationNames = new ArrayList();

		// A JSON error partway through leaves the lists holding only the stations parsed before
		// it, and the privacy values may already have been written.
		try {

			Preferences.putString("privacy_title", object.getJSONObject("privacy").getString("title"));
			Preferences.putString("privacy_url", object.getJSONObject("privacy").getString("url"));

			JSONArray jsonStations = object.getJSONArray("stations");

			for (int i = 0; i < jsonStations.length(); ++i) {
				Station station = new Station();

				JSONObject jsonStation = jsonStations.getJSONObject(i);

				station.setId(jsonStation.getString("id"));
				station.setName(jsonStation.getString("name"));
				station.setPrefix(jsonStation.getString("prefix"));

				JSONArray urls = jsonStation.getJSONArray("url");

				// Only the first two url entries are used: the first fills the home page fields
				// and the second the my page fields. Extra entries are ignored, and missing ones
				// leave those fields unset.
				for (int j = 0; j < urls.length(); ++j) {

					JSONObject urlObj = urls.getJSONObject(j);
					if (j == firstUrlIndex) {

						station.setHpTitle(urlObj.getString("title"));
						station.setHpUrl(urlObj.getString("url"));

					} else if (j == secondUrlIndex) {

						station.setMyPageTitle(urlObj.getString("title"));
						station.setMyPageUrl(urlObj.getString("url"));

					}
				}

				this.stations.add(station);
				this.stationNames.add(jsonStation.getString("name"));

			}

		} catch (JSONException jsone) {
			jsone.printStackTrace();
		}
	}

	public void loadStations() {
		File stationsCache = new File(activity.getFilesDir() + "/new_stations.json");
		try {

			InputStream is;

			if (stationsCache.exists()) {

				is = new FileInputStream(stationsCache);
			} else {

				is = activity.getResources().getAssets().open("json_data/new_stations.json");
			}

			// Lines are joined without separators; the JSON parser accepts this because newlines
			// between tokens are only whitespace.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}

			reader.close();

			String jsonStr = builder.toString();

			if (jsonStr == null) {
				return;
			}

			JSONObject jsonObj = new JSONObject(jsonStr);

			parseStations(jsonObj);

		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (JSONException json) {
			json.printStackTrace();
		}
	}

	public void saveStations(JSONObject jsonData, Activity context) {

		// MODE_PRIVATE replaces any earlier file in the app files directory, the same place
		// loadStations looks first; try-with-resources closes the stream even when the write
		// fails.
		try (FileOutputStream fos = context.openFileOutput("new_stations.json", Context.MODE_PRIVATE)) {

			fos.write(jsonData.toString().getBytes());

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Leaves activity unset, so an instance built this way supports only parseStations,
	 * saveStations and the getters.
	 */
	public StationRepository() {
	}
}

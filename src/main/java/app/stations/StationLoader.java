/*
 * Downloads the station list as JSON on a background thread with OkHttp and parses it into a
 * JSONObject. On the main thread, it then reports either onStationsLoaded with the object or
 * onLoadFailed. setCallback must be called before execute, because onPostExecute calls the
 * callback without a null check.
 */
package app.stations;

import android.os.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.fendador.cablemobile.dial3.activity.BasePermissionActivity;
import com.fendador.cablemobile.dial3.activity.SelectCatvActivity;

import org.json.JSONObject;

public class StationLoader extends AsyncTask<Integer, Integer, JSONObject> {
    private String stationsUrl = "https://s3.amazonaws.com/example-bucket/json_data/new_stations.json";
    private SelectCatvActivity activity;
    private BasePermissionActivity dialActivity;
    private Callback callback;

    public interface Callback {
        void onStationsLoaded(JSONObject result);
        void onLoadFailed();
    }

    @Override
    protected JSONObject doInBackground(Integer... params) {
        // The params are ignored. A failure in the request, in reading the body or in JSON parsing
        // is printed and leaves the result null.
        JSONObject jObject = null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(stationsUrl)
                    .build();
            Response response = client.newCall(request).execute();
            // The body is parsed whatever the HTTP status, so a non-JSON error page ends up as
            // null.
            jObject = new JSONObject(response.body().string());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jObject;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        // null is the only failure signal, so every kind of error reaches onLoadFailed.
        if (result != null) {
             callback.onStationsLoaded(result);
        } else {
             callback.onLoadFailed();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    public void setCallback(Callback aCallback) {
        callback = aCallback;
    }

    public StationLoader(SelectCatvActivity activity) {
        this.activity = activity;
    }

    public StationLoader(BasePermissionActivity activity) {
        this.dialActivity = activity;
    }
}

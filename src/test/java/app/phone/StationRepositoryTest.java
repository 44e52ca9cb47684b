/*
 * Checks how StationRepository reads the station JSON. The privacy title and url go to
 * Preferences, and each station becomes a Station whose first two url entries are its home page
 * and my page. Parsing stops at the first bad station. loadStations should read a saved
 * new_stations.json in the files directory ahead of the bundled asset. Each test gets a fresh
 * repository bound to a SelectCatvActivity that is built but not created.
 */
package app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendador.cablemobile.dial3.TestHost;
import com.fendador.cablemobile.dial3.activity.SelectCatvActivity;

import java.io.File;
import java.util.Arrays;

import model.Station;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationRepositoryTest {
    private static final String PRIVACY = "\"privacy\": {\"title\": \"P\", \"url\": \"https://p\"}";
    /**
     * Station A has three url entries, and only the first two are expected to be used.
     */
    private static final String A = "{\"id\": \"1\", \"name\": \"A\", \"prefix\": \"0037\", \"url\": ["
            + "{\"title\": \"hp\", \"url\": \"https://hp\"}, {\"title\": \"my\", \"url\": \"https://my\"},"
            + "{\"title\": \"x\", \"url\": \"https://x\"}]}";
    /**
     * Station B has one url entry, so its my-page fields stay null.
     */
    private static final String B = "{\"id\": \"2\", \"name\": \"B\", \"prefix\": \"0038\", \"url\": ["
            + "{\"title\": \"hp2\", \"url\": \"https://hp2\"}]}";

    private SelectCatvActivity activity;
    private StationRepository repository;

    @Before
    public void setUp() {
        TestHost.start();
        activity = Robolectric.buildActivity(SelectCatvActivity.class).get();
        repository = new StationRepository(activity);
    }

    private void parse(String json) throws Exception {
        repository.parseStations(new JSONObject(json));
    }

    @Test
    public void parseStationsReadsPrivacyStationsAndFirstTwoUrls() throws Exception {
        parse("{" + PRIVACY + ", \"stations\": [" + A + ", " + B + "]}");
        assertEquals("P", Preferences.getString("privacy_title"));
        assertEquals("https://p", Preferences.getString("privacy_url"));
        assertEquals(Arrays.asList("A", "B"), repository.getStationNames());
        Station a = (Station) repository.getStations().get(0);
        // The fields are joined with | so that all seven are compared in one assertion.
        assertEquals("1|A|0037|hp|https://hp|my|https://my", a.getId() + "|" + a.getName() + "|" + a.getPrefix()
                + "|" + a.getHpTitle() + "|" + a.getHpUrl() + "|" + a.getMyPageTitle() + "|" + a.getMyPageUrl());
        Station b = (Station) repository.getStations().get(1);
        assertEquals("https://hp2", b.getHpUrl());
        assertNull(b.getMyPageTitle());
        assertNull(b.getMyPageUrl());
    }

    @Test
    public void parseStationsKeepsStationsBeforeAnError() throws Exception {
        // The middle station lacks prefix and url, so parsing stops there: A is kept, while the
        // bad entry and B after it are not.
        parse("{" + PRIVACY + ", \"stations\": [" + A + ", {\"id\": \"2\", \"name\": \"B\"}, " + B + "]}");
        assertEquals(Arrays.asList("A"), repository.getStationNames());
        assertEquals(1, repository.getStations().size());

        // With no privacy object nothing is kept, and the earlier result is cleared rather than
        // retained.
        parse("{\"stations\": [" + A + "]}");
        assertTrue(repository.getStations().isEmpty());
        assertTrue(repository.getStationNames().isEmpty());
    }

    @Test
    public void loadStationsReadsTheCacheBeforeTheAsset() throws Exception {
        // Deletes any saved cache so the first load falls back to the bundled asset and its three
        // stations.
        new File(activity.getFilesDir(), "new_stations.json").delete();
        repository.loadStations();
        assertEquals(Arrays.asList("さくらケーブルテレビ", "みなとケーブル", "やまなみCATV"), repository.getStationNames());

        // saveStations writes the cache that the next loadStations prefers over the asset.
        repository.saveStations(new JSONObject("{" + PRIVACY + ", \"stations\": [" + B + "]}"), activity);
        repository.loadStations();
        assertEquals(Arrays.asList("B"), repository.getStationNames());
    }
}

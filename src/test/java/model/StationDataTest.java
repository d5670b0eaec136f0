/*
 * Checks that the configuration and feeds served by the local station server load and parse into
 * the model classes the screens read. The server is started once for the whole class, and get()
 * fetches a URL through the application's JSON request helper, running the main looper until
 * either callback answers. The remaining tests feed hand-built JSON to the parsers and to the
 * favourites store.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import testutil.Station;

@RunWith(RobolectricTestRunner.class)
public class StationDataTest {

    @BeforeClass
    public static void server() throws Exception {
        Station.start();
    }

    private static JSONObject get(String url) {
        // Success and error callbacks both set this one reference, so either answer ends the wait;
        // a timeout leaves it null and also fails below, with the value in the message.
        AtomicReference<Object> result = new AtomicReference<>();
        RadioTelveniaApplication.requestJson(url, result::set, result::set);
        Station.waitFor(() -> result.get() != null, 5000);
        if (!(result.get() instanceof JSONObject)) {
            fail(url + " gave " + result.get());
        }
        return (JSONObject) result.get();
    }

    @Test
    public void configurationLoadsWithItsChannelsAndSections() {
        RadioTelveniaApplication app = RadioTelveniaApplication.getInstance();
        // The application's initialisation has finished by the time the test runs.
        assertEquals(RadioTelveniaApplication.InitState.DONE, RadioTelveniaApplication.initState);
        StationConfig config = RadioTelveniaApplication.getConfig();
        assertEquals(2, config.getAudioChannels().size());
        assertEquals(1, config.getVideoChannels().size());
        // Two audio channels plus one video channel give the three channels of the app.
        assertEquals(3, app.getChannels().size());
        assertEquals("AudioLive", config.getDefaultChannel().type);
        // An identity check: the default channel object itself, not a copy, is current.
        assertTrue(app.getCurrentConfig() == config.getDefaultChannel());
        for (AppConfig section : new AppConfig[]{app.getNews(), app.getPodcastSection(), app.getVideoPodcastSection(), app.getHtmlSection(),
                app.getJsonFeed1(), app.getJsonFeed2(), app.getPlanning(), app.getLastSongs(), app.getDashboardConfig()}) {
            assertNotNull(section);
        }
        // An unknown section name gives null rather than an exception.
        assertNull(config.getSection("missing"));
        assertFalse(app.getDashboardConfig().getDashboardItems().isEmpty());
        assertNotNull(config.getLogoBitmap());
    }

    @Test
    public void feedsParseAsTheScreensReadThem() throws JSONException {
        RadioTelveniaApplication app = RadioTelveniaApplication.getInstance();
        Map<String, ArrayList<NewsItem>> news = NewsItem.parseCategories(get(app.getNews().url), false);
        assertTrue(news.containsKey("News"));
        assertFalse(news.get("News").get(0).title.isEmpty());
        // Parsing with true yields exactly one category more than with false; three categories
        // with false would mean four with true.
        assertEquals(news.size() + 1, NewsItem.parseCategories(get(app.getNews().url), true).size());
        assertFalse(NewsItem.fromJson(get(app.getCurrentConfig().newsUrl), false).isEmpty());

        Map<String, ArrayList<ScheduleItem>> schedule = ScheduleItem.fromJson(get(app.getPlanning().url));
        // One entry per day, keyed by short day names such as "mon".
        assertEquals(7, schedule.size());
        ScheduleItem slot = schedule.get("mon").get(0);
        // Start and end times are two-digit hours and minutes, such as 07:30.
        assertTrue(slot.startTime.matches("\\d\\d:\\d\\d") && slot.endTime.matches("\\d\\d:\\d\\d"));

        ArrayList<SongInfo> songs = SongInfo.parseList(get(app.getLastSongs().url));
        assertFalse(songs.isEmpty());
        assertFalse(songs.get(0).artist.isEmpty());
    }

    @Test
    public void malformedDocumentsAreRejected() {
        try {
            // An empty object is rejected with a JSONException.
            SongInfo.fromJson(new JSONObject(), false);
            fail();
        } catch (JSONException expected) {
        }
        try {
            // A day whose value is a number instead of a list is rejected.
            ScheduleItem.fromJson(util.AppUtils.parseJson("{\"mon\": 3}"));
            fail();
        } catch (JSONException expected) {
        }
        // Text that is not JSON parses to an empty object rather than throwing.
        assertEquals(0, util.AppUtils.parseJson("<html>").length());
    }

    @Test
    public void favouritesSurviveANewLookup() throws JSONException {
        JSONObject json = new JSONObject().put("artist", "Amber Coast").put("title", "Paper Boats");
        SongInfo song = SongInfo.fromJson(json, true);
        assertFalse(song.isFavorite());
        assertTrue(song.addToFavorites(RuntimeEnvironment.getApplication()));
        // A second add of the same song returns false, and the store holds it once, as the count
        // below confirms.
        assertFalse(song.addToFavorites(RuntimeEnvironment.getApplication()));
        // A separately parsed instance reports the song as a favourite, so the state comes from
        // the store, not from the object.
        assertTrue(SongInfo.fromJson(json, false).isFavorite());
        assertEquals(1, SongInfo.getFavorites(RuntimeEnvironment.getApplication()).size());
        assertTrue(SongInfo.fromJson(json, false).removeFromFavorites(RuntimeEnvironment.getApplication()));
        // Removing through another instance also changes what the first instance reports, so
        // isFavorite consults the store on each call.
        assertFalse(song.isFavorite());
    }
}

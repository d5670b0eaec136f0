/*
 * Covers the user tab in its default, status and info modes, plus the favourites tab. Each test
 * writes its mode flags into the settings JSON before Station.startApp. userScreen opens the tab
 * through MediaTest.openTab and returns whatever fragment sits at the user anchor, so each test
 * asserts the type its mode should produce. Link tests compare each tap with what
 * MediaTest.nextUrl returns, which is null when a tap opens nothing.
 */
package app.ui;

import static app.ui.MediaTest.nextUrl;
import static app.ui.MediaTest.openTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import model.SongInfo;
import testutil.Station;

/** The info/user tab in its three modes, the info screen's links, and the favourites tab. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    private static JSONObject settings() {
        // The live settings JSON from the app config; tests put mode flags here before the app
        // starts.
        return RadioTelveniaApplication.getConfig().settings.getJson();
    }

    private static Fragment userScreen(MainActivity activity) {
        openTab(activity, MainActivity.userTabIndex);
        // The user screen is looked up in the activity's own fragment manager, not in a tab's
        // child manager.
        return activity.getSupportFragmentManager().findFragmentById(R.id.user_fragment_anchor_point);
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    @Test
    public void unregisteredUserSeesFavouritesWithoutTabs() throws Exception {
        MainActivity activity = Station.startApp();
        Fragment screen = userScreen(activity);
        assertTrue(screen instanceof DefaultFragment);
        // With no flags set, the tab strip is hidden, and nothing has been saved, so the
        // empty-favourites text shows.
        assertEquals(View.GONE, activity.findViewById(R.id.user_tab_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.favorite_songs_empty_textview).getVisibility());
    }

    @Test
    public void registeredUserTabsSwitchBetweenFavouritesAndInfo() throws Exception {
        // A registered user gets a strip of two tabs: favourites at index 0 and info at index 1.
        settings().put("userRegistered", true);
        MainActivity activity = Station.startApp();
        assertTrue(userScreen(activity) instanceof DefaultFragment);
        TabLayout tabs = activity.findViewById(R.id.user_tab_layout);
        assertEquals(2, tabs.getTabCount());
        // each label names what its tab shows
        assertEquals(activity.getString(R.string.tab_favorites), ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_view_textview)).getText().toString());
        assertEquals(activity.getString(R.string.info_main_title), ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_view_textview)).getText().toString());
        // Each tab click swaps the fragment at the user anchor; the looper is idled so the swap
        // has run before it is checked.
        tabs.getTabAt(1).view.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.user_fragment_anchor_point) instanceof InfoFragment2);
        tabs.getTabAt(0).view.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.user_fragment_anchor_point) instanceof DefaultFragment);
    }

    @Test
    public void statusModeShowsStationAndProgramme() throws Exception {
        // Status mode shows the station name at once and the programme once it is known, hence the
        // wait.
        settings().put("statusMode", true);
        MainActivity activity = Station.startApp();
        Fragment screen = userScreen(activity);
        assertTrue(screen instanceof StatusFragment);
        assertEquals("Radio Telvenia", ((TextView) screen.getView().findViewById(R.id.status_station_textview)).getText().toString());
        View programme = screen.getView().findViewById(R.id.status_programme_textview);
        assertTrue(Station.waitFor(() -> programme.getVisibility() == View.VISIBLE, 5000));
        // shown again after another channel was picked on the player, it shows that channel
        TextView channel = screen.getView().findViewById(R.id.status_channel_textview);
        assertEquals("Telvenia One", channel.getText().toString());
        // Next channel on the audio tab moves from the first channel to the second. The same
        // TextView shows it once the user tab is opened again.
        openTab(activity, MainActivity.audioTabIndex);
        activity.getTabFragment(MainActivity.audioTabIndex).getView().findViewById(R.id.play_next_button).performClick();
        openTab(activity, MainActivity.userTabIndex);
        assertEquals("Telvenia Two", channel.getText().toString());
    }

    @Test
    public void infoModeLinksOpenTheirPages() throws Exception {
        settings().put("infoMode", true);
        // Brand mode "2" makes the brand logos open pages. Without iubendaEnabled the
        // info_iubenda_layout entry stays hidden.
        RadioTelveniaApplication.getConfig().settings.brandMode = "2";
        MainActivity activity = Station.startApp();
        Fragment info = userScreen(activity);
        assertTrue(info instanceof InfoFragment2);
        assertEquals(View.GONE, info.getView().findViewById(R.id.info_iubenda_layout).getVisibility());
        // ids and pages are paired by index: each tap must open the info page named at the same
        // position.
        int[] ids = {R.id.info_radio_logo, R.id.info_privacy_layout, R.id.info_cookie_layout,
                R.id.info_telvenia_image_button, R.id.info_earone_image_button, R.id.info_stream_solution_image_button};
        String[] pages = {"website", "privacy", "cookie", "telvenia", "earone", "streamsolution"};
        for (int i = 0; i < ids.length; i++) {
            click(info, ids[i]);
            assertEquals("http://127.0.0.1:8765/info/" + pages[i] + ".html", nextUrl(activity));
        }
    }

    @Test
    public void brandLogosOpenNothingUnlessBrandModeIs2() throws Exception {
        settings().put("infoMode", true);
        MainActivity activity = Station.startApp();
        Fragment info = userScreen(activity);
        // Without brand mode "2" the same logo tap opens nothing.
        click(info, R.id.info_telvenia_image_button);
        assertNull(nextUrl(activity));
    }

    @Test
    public void iubendaEntryOpensConsentPreferences() throws Exception {
        settings().put("infoMode", true).put("iubendaEnabled", true);
        MainActivity activity = Station.startApp();
        Fragment info = userScreen(activity);
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.info_iubenda_layout).getVisibility());
        click(info, R.id.info_iubenda_layout);
        // The tap is checked through the IubendaCMP log tag, which must record an openPreferences
        // message.
        assertTrue(ShadowLog.getLogsForTag("IubendaCMP").stream().anyMatch(l -> l.msg.equals("openPreferences")));
    }

    @Test
    public void favouritesTabListsSavedSongsAndOpensDetails() throws Exception {
        // Songs saved before the app starts are listed in the order they were saved, so row 1 is
        // the second song.
        SongInfo.Builder.create("Amber Coast", "Paper Boats").build().addToFavorites(RuntimeEnvironment.getApplication());
        SongInfo.Builder.create("Night Ferry", "Harbour Lights").build().addToFavorites(RuntimeEnvironment.getApplication());
        MainActivity activity = Station.startApp();
        openTab(activity, MainActivity.favoritesTabIndex);
        View root = activity.getTabFragment(MainActivity.favoritesTabIndex).getView();
        assertEquals(View.GONE, root.findViewById(R.id.favorite_songs_empty_textview).getVisibility());
        ViewGroup rows = root.findViewById(R.id.favorite_songs_layout);
        assertEquals(2, rows.getChildCount());
        View row = rows.getChildAt(1);
        assertEquals("Night Ferry", ((TextView) row.findViewById(R.id.favorite_song_artist_textview)).getText().toString());
        assertEquals("Harbour Lights", ((TextView) row.findViewById(R.id.favorite_song_title_textview)).getText().toString());
        // Tapping a row opens SongDetailsFragment in the activity's main content container.
        row.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SongDetailsFragment);
    }
}

/*
 * Checks the main activity's tab navigation under Robolectric: each test starts the app through
 * Station.startApp, changes tabs by showTab or by clicking tab views, and then inspects which tab
 * fragment is visible and resumed and how deep each tab's child back stack is.
 * ShadowLooper.idleMainLooper follows every click or tab change because fragment transactions and
 * click handling run on the main looper and only show once it drains. The last test hosts a tab
 * screen in a plain activity to show that the screens refuse a host without the main activity's
 * interfaces.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.primantennafm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import app.ui.ChartWrapperFragment;
import app.ui.ContentFragment;
import app.ui.DefaultFragment;
import app.ui.MediaWrapperFragment;
import app.ui.MenuWrapperFragment;
import app.ui.PlaybackFragment;
import app.ui.SongDetailsFragment;
import app.ui.UserFragment;
import model.SongInfo;
import testutil.Station;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheAudioPlayerWithItsChannel() throws Exception {
        MainActivity activity = Station.startApp();
        Fragment player = activity.getTabFragment(MainActivity.audioTabIndex);
        // At start the audio tab holds the PlaybackFragment and shows it.
        assertTrue(player instanceof PlaybackFragment && player.isVisible());
        assertEquals(MainActivity.audioTabIndex, activity.getCurrentTab());
        String channel = RadioTelveniaApplication.getConfig().getDefaultChannel().name;
        // Before any song is known, the artist line shows the default channel's name.
        assertEquals(channel, ((TextView) player.getView().findViewById(R.id.play_artist_text_view)).getText().toString());
        // the hidden TV tab does not make its channel current before it is shown
        assertEquals(channel, RadioTelveniaApplication.getInstance().getCurrentConfig().name);
        // The play bar is hidden while the audio tab is showing and becomes visible once the menu
        // tab is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.play_bar_view).getVisibility());
        activity.showTab(MainActivity.menuTabIndex);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_bar_view).getVisibility());
    }

    @Test
    public void eachTabShowsItsSection() throws Exception {
        MainActivity activity = Station.startApp();
        // Both audio and video tabs use the PlaybackFragment class, so the class check alone
        // cannot tell them apart; the visibility loop below does.
        Map<Integer, Class<?>> expected = new HashMap<>();
        expected.put(MainActivity.audioTabIndex, PlaybackFragment.class);
        expected.put(MainActivity.videoTabIndex, PlaybackFragment.class);
        expected.put(MainActivity.menuTabIndex, MenuWrapperFragment.class);
        expected.put(MainActivity.podcastTabIndex, ContentFragment.class);
        expected.put(MainActivity.favoritesTabIndex, DefaultFragment.class);
        expected.put(MainActivity.mediaTabIndex, MediaWrapperFragment.class);
        expected.put(MainActivity.chartTabIndex, ChartWrapperFragment.class);
        expected.put(MainActivity.userTabIndex, UserFragment.class);
        TabLayout tabs = activity.findViewById(R.id.main_tab_layout);
        // The count is only bounded below, so the loop reads each tab's index from its tag instead
        // of assuming positions.
        assertTrue(tabs.getTabCount() >= 7);
        // Runs from the last tab to the first, so the first click leaves the audio tab the app
        // started on.
        for (int i = tabs.getTabCount() - 1; i >= 0; i--) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            ((View) tab.view).performClick();
            ShadowLooper.idleMainLooper();
            // The tag, not the tab's position, is the index that getTabFragment and getCurrentTab
            // use.
            int index = (Integer) tab.getTag();
            Fragment fragment = activity.getTabFragment(index);
            assertEquals(expected.get(index), fragment.getClass());
            assertTrue(fragment.isVisible() && fragment.isResumed());
            assertEquals(index, activity.getCurrentTab());
            for (int other : expected.keySet()) {
                Fragment hidden = activity.getTabFragment(other);
                // Every other tab's fragment is either not created yet (null) or not visible.
                assertTrue(other == index || hidden == null || !hidden.isVisible());
            }
        }
    }

    @Test
    public void showingATabClosesThePushedScreen() throws Exception {
        // A favourite is stored before start, so the favourites tab has one row to click.
        SongInfo.Builder.create("Amber Coast", "Paper Boats").build().addToFavorites(RuntimeEnvironment.getApplication());
        MainActivity activity = Station.startApp();
        activity.showTab(MainActivity.favoritesTabIndex);
        ShadowLooper.idleMainLooper();
        ((ViewGroup) activity.getTabFragment(MainActivity.favoritesTabIndex).getView().findViewById(R.id.favorite_songs_layout)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // The song details screen is pushed into main_content, over the tab screens.
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(details instanceof SongDetailsFragment);
        ((View) ((TabLayout) activity.findViewById(R.id.main_tab_layout)).getTabAt(0).view).performClick();
        ShadowLooper.idleMainLooper();
        // Clicking tab 0 removes the pushed screen and shows the audio tab again.
        assertFalse(details.isAdded());
        assertTrue(activity.getTabFragment(MainActivity.audioTabIndex).isVisible());
    }

    @Test
    public void recreatedActivityKeepsOneScreenPerTab() throws Exception {
        MainActivity first = Station.startApp();
        // The three tabs whose screens live in a child fragment manager.
        int[] wrappers = {MainActivity.menuTabIndex, MainActivity.mediaTabIndex, MainActivity.chartTabIndex};
        for (int tab : wrappers) {
            first.showTab(tab);
        }
        first.showTab(MainActivity.audioTabIndex);
        ShadowLooper.idleMainLooper();
        Station.controller.recreate(); // a theme switch
        ShadowLooper.idleMainLooper();
        MainActivity activity = Station.controller.get();
        // The video tab was never shown in this test, so a second PlaybackFragment would mean the
        // restored audio screen was duplicated.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PlaybackFragment).count());
        assertTrue(activity.getTabFragment(MainActivity.audioTabIndex).isVisible());
        // each wrapper tab keeps its one restored screen, so back has nothing to step through
        for (int tab : wrappers) {
            assertEquals(1, activity.getTabFragment(tab).getChildFragmentManager().getBackStackEntryCount());
        }
    }

    @Test
    public void backGoesBackInTheCurrentTab() throws Exception {
        MainActivity activity = Station.startApp();
        activity.showTab(MainActivity.menuTabIndex);
        ShadowLooper.idleMainLooper();
        Fragment menu = activity.getTabFragment(MainActivity.menuTabIndex);
        // Read rather than assumed, since the wrapper may already hold its first screen.
        int depth = menu.getChildFragmentManager().getBackStackEntryCount();
        activity.findViewById(R.id.menu_news_card_view).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(depth + 1, menu.getChildFragmentManager().getBackStackEntryCount());
        // The on-screen back button pops the current tab's child stack, leaving the activity and
        // other tabs as they are.
        activity.findViewById(R.id.back_imagebutton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(depth, menu.getChildFragmentManager().getBackStackEntryCount());
        // After the pop, the anchor still holds the menu's own screen.
        assertNotNull(menu.getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor));
    }

    @Test
    public void screensNeedTheHostInterfaces() {
        // A plain AppCompatActivity implements none of the interfaces the tab screens require.
        AppCompatActivity plain = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        try {
            // commitNow attaches the fragment synchronously, so the refusal is thrown from this
            // call.
            plain.getSupportFragmentManager().beginTransaction().add(new MenuWrapperFragment(), "m").commitNow();
            fail();
        } catch (RuntimeException expected) {
            // Only the message fragment is checked, not the exception's exact type.
            assertTrue(expected.getMessage().contains("must implement"));
        }
    }
}

/*
 * Robolectric tests of the menu tab and the screens it pushes: sections, news, last songs, song
 * details, schedule, web page and the grid menu, all fed from a local HTTP server. Each test
 * changes the live config first where needed, starts the app with Station.startApp, and waits on
 * screens by polling while advancing the paused main-looper clock. top decides which screen the
 * user sees, either a fragment pushed into the activity's content area or the menu tab's own
 * child, and most checks run against it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import model.AppConfig;
import model.StationConfig;
import testutil.Station;

/** The menu tab and the screens it opens, against the station server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Set by openMenu; top, title and backShown read it, so they work only after openMenu has run.
     */
    private MainActivity activity;

    @Before
    public void freshNewsCache() throws Exception {
        // The news cache and its fetch time are static; the paused clock restarts with every test
        Field time = NewsCategoryFragment.class.getDeclaredField("lastFetchTime");
        // The field is private and static, so it is opened by reflection and set with a null
        // target; renaming either field breaks this setup with NoSuchFieldException.
        time.setAccessible(true);
        time.set(null, null);
        Field cache = NewsCategoryFragment.class.getDeclaredField("cache");
        // The map is cleared in place, so the next news screen fetches again instead of reusing
        // entries from an earlier test.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void await(BooleanSupplier condition) {
        // Advances the paused clock too, for the screens' delayed adapter attach
        assertTrue(Station.waitFor(() -> {
            // Each poll advances the paused clock by 50 ms before the condition is tested.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, 5000));
    }

    private Fragment top() {
        Fragment pushed = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Only an untagged fragment in the content area counts as pushed; otherwise the screen
        // shown is the menu tab's child in its wrapper anchor.
        if (pushed != null && pushed.getTag() == null) {
            return pushed;
        }
        return activity.getTabFragment(MainActivity.menuTabIndex).getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Waiting for the resumed state, not just the type, lets the screen's transaction finish
        // before its views are read.
        await(() -> type.isInstance(top()) && top().isResumed());
        return type.cast(top());
    }

    private <T extends Fragment> T openMenu(Class<T> type) throws Exception {
        activity = Station.startApp();
        TabLayout tabs = activity.findViewById(R.id.main_tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Same tag matching as MediaTest.openTab, but the caller then waits for the expected
            // screen instead of only idling the looper.
            if (tabs.getTabAt(i).getTag().equals(MainActivity.menuTabIndex)) {
                tabs.getTabAt(i).view.performClick();
            }
        }
        return shown(type);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.main_textview_title)).getText().toString();
    }

    private boolean backShown() {
        return activity.findViewById(R.id.back_imagebutton).getVisibility() == View.VISIBLE;
    }

    private static View row(Fragment fragment, int list, int position) {
        RecyclerView recycler = fragment.getView().findViewById(list);
        // The adapter is attached after a delay and rows are laid out later, so this waits for the
        // holder at that position.
        await(() -> recycler.getAdapter() != null && recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rows(Fragment fragment, int list) {
        RecyclerView recycler = fragment.getView().findViewById(list);
        // -1 marks a list with no adapter yet, telling it apart from an attached but empty list.
        return recycler.getAdapter() == null ? -1 : recycler.getAdapter().getItemCount();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void menuTabShowsConfiguredSections() throws Exception {
        MenuFragment menu = openMenu(MenuFragment.class);
        assertEquals("Menu", title());
        // With the shipped config the channels card stays hidden while the eight section cards are
        // visible.
        assertEquals(View.GONE, menu.channelsCard.getVisibility());
        for (View card : new View[]{menu.lastSongsCard, menu.planningCard, menu.newsCard, menu.podcastCard,
                menu.htmlCard, menu.videoPodcastCard, menu.jsonFeed1Card, menu.jsonFeed2Card}) {
            assertEquals(View.VISIBLE, card.getVisibility());
        }
        assertEquals("About us", menu.htmlTextView.getText().toString());
    }

    @Test
    public void newsCategoryListItemAndShare() throws Exception {
        openMenu(MenuFragment.class).newsCard.performClick();
        NewsCategoryFragment categories = shown(NewsCategoryFragment.class);
        assertEquals("News", title());
        assertTrue(backShown());
        // row is called before rows because it waits for the adapter; rows alone could still read
        // -1.
        View newsRow = row(categories, R.id.news_category_list_recycler_view, 1);
        assertEquals(2, rows(categories, R.id.news_category_list_recycler_view));
        assertEquals("News", text(newsRow, R.id.news_category_row_textview));

        newsRow.performClick();
        NewsListFragment list = shown(NewsListFragment.class);
        View item = row(list, R.id.news_list_recycler_view, 0);
        assertEquals(3, rows(list, R.id.news_list_recycler_view));
        assertEquals("New morning show starts Monday", text(item, R.id.news_title_textview));
        assertTrue(backShown());

        item.performClick();
        NewsDetailsFragment details = shown(NewsDetailsFragment.class);
        assertEquals("New morning show starts Monday", details.titleView.getText().toString());
        assertEquals("Monday 1 December 2025", details.dateView.getText().toString()); // published at 12:30
        assertEquals("News", title());
        assertTrue(backShown());
        details.shareButton.performClick();
        // The share button starts a chooser whose EXTRA_INTENT holds the actual share intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with a new line and the station's website page.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttp://127.0.0.1:8765/info/website.html"));

        activity.findViewById(R.id.back_imagebutton).performClick();
        // Back from the details returns to the news list, not to the categories.
        shown(NewsListFragment.class);
    }

    @Test
    public void oneNewsCategoryOpensItsList() throws Exception {
        // Pointing news at a feed with a single category makes the menu card skip the category
        // list and open the news list.
        RadioTelveniaApplication.getInstance().getNews().url = "http://127.0.0.1:8765/ticker.json";
        openMenu(MenuFragment.class).newsCard.performClick();
        NewsListFragment list = shown(NewsListFragment.class);
        assertEquals("Traffic is light on the ring road", text(row(list, R.id.news_list_recycler_view, 0), R.id.news_title_textview));
        activity.findViewById(R.id.back_imagebutton).performClick();
        // Back then lands on the menu, since no category screen was pushed.
        shown(MenuFragment.class);
    }

    @Test
    public void lastSongsAndSongDetails() throws Exception {
        openMenu(MenuFragment.class).lastSongsCard.performClick();
        LastSongsFragment songs = shown(LastSongsFragment.class);
        assertEquals("Last songs", title());
        assertTrue(backShown());
        View first = row(songs, R.id.last_song_list_recycler_view, 0);
        assertEquals(5, rows(songs, R.id.last_song_list_recycler_view));
        assertEquals("Paper Boats", text(first, R.id.song_row_title_textview));

        first.performClick();
        // The details screen looks the song up again; the label wait below passes only once that
        // lookup has filled the screen.
        SongDetailsFragment details = shown(SongDetailsFragment.class);
        // The label is only in the song-info answer, not in the last songs list
        await(() -> details.labelTextView.getText().toString().equals("Harbor Records"));
        assertEquals("Amber Coast", details.artistTextView.getText().toString());
        assertTrue(backShown());

        activity.findViewById(R.id.back_imagebutton).performClick();
        shown(LastSongsFragment.class);
        // After back the toolbar title returns to the list's title.
        assertEquals("Last songs", title());
    }

    @Test
    public void lastSongsWithoutUrlsShowAnEmptyListAndNoCard() throws Exception {
        for (AppConfig channel : RadioTelveniaApplication.getInstance().getChannels()) {
            // With every channel's last-songs URL cleared there is nothing to fetch, so the list
            // attaches an adapter with zero rows.
            channel.lastSongsUrl = null;
        }
        openMenu(MenuFragment.class).lastSongsCard.performClick();
        LastSongsFragment songs = shown(LastSongsFragment.class);
        await(() -> rows(songs, R.id.last_song_list_recycler_view) == 0);
        // a last-songs section without a url hides its card
        RadioTelveniaApplication.getInstance().getLastSongs().url = null;
        // The section URL was cleared only after the list opened; going back through onBackPressed
        // rather than the back button, the menu shown then hides the card.
        activity.onBackPressed();
        assertEquals(View.GONE, shown(MenuFragment.class).lastSongsCard.getVisibility());
    }

    @Test
    public void songDetailsWithoutArgumentsShowNothing() throws Exception {
        // as a details screen that the system brings back without its arguments
        openMenu(MenuFragment.class);
        // pushFragment adds the screen with no arguments bundle.
        activity.pushFragment(new SongDetailsFragment());
        assertEquals("", shown(SongDetailsFragment.class).titleTextView.getText().toString());
    }

    @Test
    public void failedSongLookupShowsTheSongAndEndsQuietlyAfterBack() throws Exception {
        // A song-info server that answers 404 after a second
        AtomicInteger lookups = new AtomicInteger();
        // A second server on its own port, so the regular test server keeps answering every other
        // request.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
        slow.createContext("/", ex -> {
            lookups.incrementAndGet();
            try {
                // The one-second delay keeps the retry running when the screen is closed later in
                // the test.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        slow.start();
        try {
            openMenu(MenuFragment.class).lastSongsCard.performClick();
            LastSongsFragment songs = shown(LastSongsFragment.class);
            // Changed after the list loaded and before the tap, so only the details lookup goes to
            // the slow server; the template takes artist, title and provider in that order.
            RadioTelveniaApplication.getConfig().getRemote().put("songInfoUrl", "http://127.0.0.1:8766/songinfo?artist=%1$s&title=%2$s&provider=%3$s");
            row(songs, R.id.last_song_list_recycler_view, 0).performClick();
            SongDetailsFragment details = shown(SongDetailsFragment.class);
            // The first failure keeps the tapped song and sends the one retry
            await(() -> lookups.get() == 2);
            assertEquals("Paper Boats", details.titleTextView.getText().toString());
            assertEquals("Amber Coast", details.artistTextView.getText().toString());

            // The retry fails after the screen was closed; main-looper exceptions would surface here
            activity.findViewById(R.id.back_imagebutton).performClick();
            shown(LastSongsFragment.class);
            // Runs the looper long enough for the delayed retry to fail after the details screen
            // is gone.
            Station.runFor(2000);
            assertFalse(details.isAdded());
            assertEquals("Last songs", title());
        } finally {
            // Stopped in finally so the port is free for later tests even when an assertion fails;
            // stop(0) does not wait for exchanges in progress.
            slow.stop(0);
        }
    }

    @Test
    public void planningShowsTodayAndOtherDays() throws Exception {
        openMenu(MenuFragment.class).planningCard.performClick();
        PlanningFragment planning = shown(PlanningFragment.class);
        assertEquals("Schedule", title());
        assertTrue(backShown());
        ViewGroup slots = planning.getView().findViewById(R.id.planning_slots_layout);
        // Slots arrive asynchronously, so the wait comes before the day buttons are counted.
        await(() -> slots.getChildCount() > 0);
        ViewGroup days = planning.getView().findViewById(R.id.planning_days_layout);
        assertEquals(7, days.getChildCount());
        // Choosing the first day shows that day's slots; the checked slot is the second one.
        days.getChildAt(0).performClick();
        assertEquals("Good Morning", text(slots.getChildAt(1), R.id.schedule_row_title_textview));
        assertEquals("Anna Bianchi, Luca Verdi", text(slots.getChildAt(1), R.id.schedule_row_hosts_textview));
    }

    @Test
    public void failingPlanningFeedShowsErrorText() throws Exception {
        RadioTelveniaApplication.getInstance().getPlanning().url = "http://127.0.0.1:8765/missing.json";
        MenuFragment menu = openMenu(MenuFragment.class);
        menu.planningCard.performClick();
        PlanningFragment planning = shown(PlanningFragment.class);
        TextView message = planning.getView().findViewById(R.id.planning_message_textview);
        await(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.planning_error_msg), message.getText().toString());
    }

    @Test
    public void htmlPageOpensInWebView() throws Exception {
        openMenu(MenuFragment.class).htmlCard.performClick();
        WebViewFragment page = shown(WebViewFragment.class);
        assertEquals("About us", title());
        assertTrue(backShown());
        WebView webView = page.getView().findViewById(R.id.webview_fragment_webview);
        // The shadow WebView records the last loaded URL without rendering it.
        assertEquals("http://127.0.0.1:8765/page.html", shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.back_imagebutton).performClick();
        shown(MenuFragment.class);
        assertEquals("Menu", title());
        assertFalse(backShown());
    }

    /** Leaves only that section in the station config, so the menu has one section. */
    @SuppressWarnings("unchecked")
    private static void keepOnlySection(String name) throws Exception {
        Field sections = StationConfig.class.getDeclaredField("sections");
        // retainAll on the key set removes the other entries from the live map inside the config,
        // so the change lasts for the rest of the test.
        sections.setAccessible(true);
        ((Map<String, ?>) sections.get(RadioTelveniaApplication.getConfig())).keySet().retainAll(Collections.singleton(name));
    }

    @Test
    public void singleSectionOpensDirectly() throws Exception {
        keepOnlySection("news");
        // With one section the menu tab shows that section's screen instead of the menu.
        NewsCategoryFragment categories = openMenu(NewsCategoryFragment.class);
        assertNotNull(row(categories, R.id.news_category_list_recycler_view, 0));
        assertEquals("News", title());
    }

    @Test
    public void podcastOnlyMenuOpensItsListOnceAndBackStaysOnTheMenu() throws Exception {
        keepOnlySection("podcast");
        openMenu(PodcastCategoryFragment2.class);
        activity.onBackPressed();
        shown(MenuFragment.class);
        // Gives delayed work time to run; the menu must still be on top afterwards, so the podcast
        // list is not opened a second time.
        Station.runFor(1500);
        assertTrue(top() instanceof MenuFragment);
    }

    @Test
    public void menuStyleFourShowsTheGridMenu() throws Exception {
        // Set before openMenu starts the app, so the menu tab is built as the grid.
        RadioTelveniaApplication.getInstance().getLayoutSettings().menuStyle = 4;
        AlternateMenuFragment menu = openMenu(AlternateMenuFragment.class);
        ViewGroup items = menu.getView().findViewById(R.id.mobile_menu_items_layout);
        assertEquals(8, items.getChildCount());
        // Two tiles a line
        assertEquals(items.getChildAt(0).getTop(), items.getChildAt(1).getTop());
        assertEquals("Last songs", text(items.getChildAt(0), R.id.menu_row_textview));
        items.getChildAt(0).performClick();
        shown(LastSongsFragment.class);
    }
}

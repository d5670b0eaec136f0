/*
 * Walks the podcast features end to end under Robolectric: the podcast tab's series, category and
 * episode screens, the menu tab's video-podcast and JSON-feed cards, the audio tab's podcast
 * controls, and the catalog parsers. Screens are looked up in a tab's child fragment manager at
 * that tab's anchor. Rows are matched by title among the list children currently laid out, so a
 * wanted row must be on screen. Every wait goes through await, which on each poll also runs any
 * service the app started and steps the main looper 50 ms. Playback is checked directly on the
 * BASS stream handle from MyBass: file name, active state and position.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;
import com.un4seen.bass.BASS;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.function.BooleanSupplier;

import app.ui.list.PodcastAdapter;
import model.PodcastCategory;
import testutil.Station;

/** Podcasts, video podcasts and the JSON feeds, from the tabs and menu cards to the player. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    /**
     * Episode files are this prefix plus a number and ".mp3". The tests tie the third "Evening
     * Talk" episode to 6, the first to 4, and the interview episode to 1.
     */
    private static final String EP = "http://127.0.0.1:8765/podcasts/ep";
    /**
     * Container ids where the podcast tab and the menu tab place their nested screens; shown()
     * looks fragments up by these.
     */
    private static final int PODCASTS = R.id.podcast_wrapper_anchor, MENU = R.id.menu_wrapper_anchor;

    private MainActivity activity;

    private static void await(BooleanSupplier condition) {
        // Advances the paused clock too, for the screens' delayed adapter attach and the player's
        // delays; starts the player's PlayService as the system would
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Robolectric only records startService calls, so each poll drains every recorded intent
        // and runs MyBass.PlayService through create and startCommand itself. The wait fails the
        // test after 15 s.
        assertTrue(Station.waitFor(() -> {
            for (Intent service; (service = app.getNextStartedService()) != null; ) {
                Robolectric.buildService(MyBass.PlayService.class, service).create().startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, 15000));
    }

    private Fragment shown(int tab, int anchor) {
        // The fragment currently shown at the anchor inside the tab's own child manager, or null
        // while none is attached.
        return activity.getTabFragment(tab).getChildFragmentManager().findFragmentById(anchor);
    }

    private static View row(Fragment screen, String title) {
        // Returning null here lets callers poll while a screen or its view is still being created.
        if (screen == null || screen.getView() == null) {
            return null;
        }
        // Episode lists and series or category lists use different recycler ids, so both are
        // searched. A row's title sits in either the podcast or the news title view, depending on
        // its layout.
        for (int id : new int[]{R.id.podcast_list_recycler_view, R.id.podcast_category_list_recycler_view}) {
            RecyclerView list = screen.getView().findViewById(id);
            // Only attached children are scanned, so a row scrolled off screen is never found.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.podcast_title_textview);
                text = text != null ? text : list.getChildAt(i).findViewById(R.id.news_title_textview);
                if (text != null && title.contentEquals(text.getText())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    private void tap(int tab, int anchor, String title) {
        // A one-element array, because the lambda cannot assign a local variable. It keeps the row
        // found by the last successful poll so it can be clicked afterwards.
        View[] found = new View[1];
        await(() -> (found[0] = row(shown(tab, anchor), title)) != null);
        found[0].performClick();
    }

    private View player(int id) {
        // The podcast player controls live in the audio tab's PlaybackFragment, whichever tab is
        // showing.
        return activity.getTabFragment(MainActivity.audioTabIndex).getView().findViewById(id);
    }

    private static String streamUrl() {
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        // The file name BASS reports for the current stream handle, or null when the info call
        // fails, e.g. while no stream exists.
        return BASS.BASS_ChannelGetInfo(MyBass.getStreamHandle(), info) ? info.filename : null;
    }

    private static double seconds() {
        // The current byte position converted to seconds on the same handle, used to check seeks
        // and restarts.
        return BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(), BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), BASS.BASS_POS_BYTE));
    }

    /** Waits until the given stream has played for 300 ms (the player may start its service twice). */
    private static void awaitPlaying(String url) {
        long[] since = {0};
        await(() -> {
            boolean playing = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING && url.equals(streamUrl());
            // since[0] holds the poll time when the right stream was first seen playing and drops
            // to 0 whenever it is not. A restart therefore restarts the window: playing at 1000,
            // not at 1150, playing again at 1200, done from 1500.
            since[0] = playing ? (since[0] == 0 ? System.currentTimeMillis() : since[0]) : 0;
            return playing && System.currentTimeMillis() - since[0] >= 300;
        });
    }

    /** Podcast tab, the single-category series "Evening Talk" (its list opens at once), then its third episode, which plays at once. */
    private void playEveningTalk3() throws Exception {
        // Starts the app itself, so tests that call this helper do not call startApp.
        activity = Station.startApp();
        activity.showTab(MainActivity.podcastTabIndex);
        tap(MainActivity.podcastTabIndex, PODCASTS, "Evening Talk");
        tap(MainActivity.podcastTabIndex, PODCASTS, "Evening Talk 3");
        awaitPlaying(EP + "6.mp3");
    }

    private static JSONObject served(String path) throws Exception {
        // Makes sure the local server is running, then reads the whole body as UTF-8 and parses it
        // as one JSON object.
        Station.start();
        try (InputStream in = new URL("http://127.0.0.1:8765/" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void podcastTabBrowsesToAnEpisodeDetailsAndPlaysIt() throws Exception {
        activity = Station.startApp();
        activity.showTab(MainActivity.podcastTabIndex);
        // a series with a single category opens its list at once, and back returns to the series
        tap(MainActivity.podcastTabIndex, PODCASTS, "Evening Talk");
        await(() -> row(shown(MainActivity.podcastTabIndex, PODCASTS), "Evening Talk 2") != null);
        activity.onBackPressed();
        // Back from the episode list must land on the series screen, PodcastCategoryFragment2.
        await(() -> shown(MainActivity.podcastTabIndex, PODCASTS) instanceof PodcastCategoryFragment2);
        tap(MainActivity.podcastTabIndex, PODCASTS, "Morning Show");
        tap(MainActivity.podcastTabIndex, PODCASTS, "Interviews");
        tap(MainActivity.podcastTabIndex, PODCASTS, "Interview with Amber Coast");
        await(() -> shown(MainActivity.podcastTabIndex, PODCASTS) instanceof PodcastDetailsFragment);
        View details = shown(MainActivity.podcastTabIndex, PODCASTS).getView();
        assertEquals("Interview with Amber Coast", ((TextView) details.findViewById(R.id.podcast_details_title_textview)).getText().toString());

        // Tapping the cover plays the episode and switches to the audio tab, where the podcast
        // controls replace the live ones.
        details.findViewById(R.id.podcast_details_cover_imageview).performClick();
        awaitPlaying(EP + "1.mp3");
        assertEquals(MainActivity.audioTabIndex, activity.getCurrentTab());
        assertEquals("Interview with Amber Coast", RadioTelveniaApplication.currentPodcast.title);
        assertEquals(View.VISIBLE, player(R.id.play_podcast_bottom_layout).getVisibility());
        assertEquals(View.GONE, player(R.id.play_audio_bottom_layout).getVisibility());
        // the live channel's now-playing does not replace the episode
        Station.runFor(1000);
        assertEquals("Interview with Amber Coast", ((TextView) player(R.id.play_title_text_view)).getText().toString());
    }

    @Test
    public void episodeLeftWhileThePlayerWaitsStillPlays() throws Exception {
        activity = Station.startApp();
        activity.showTab(MainActivity.podcastTabIndex);
        tap(MainActivity.podcastTabIndex, PODCASTS, "Morning Show");
        tap(MainActivity.podcastTabIndex, PODCASTS, "Interviews");
        tap(MainActivity.podcastTabIndex, PODCASTS, "Interview with Amber Coast");
        await(() -> shown(MainActivity.podcastTabIndex, PODCASTS) instanceof PodcastDetailsFragment);
        // the player's progress monitor holds its lock, so the start waits 1100 ms; back meanwhile
        Lock progress = ((PlaybackFragment) activity.getTabFragment(MainActivity.audioTabIndex)).progressLock;
        // held makes sure the helper thread owns the lock before the tap, and done releases it
        // right after. The start is therefore still waiting when back is pressed, and must play
        // anyway.
        CountDownLatch held = new CountDownLatch(1), done = new CountDownLatch(1);
        new Thread(() -> {
            progress.lock();
            held.countDown();
            try {
                done.await();
            } catch (InterruptedException ignored) {
            }
            progress.unlock();
        }).start();
        held.await();
        shown(MainActivity.podcastTabIndex, PODCASTS).getView().findViewById(R.id.podcast_details_cover_imageview).performClick();
        done.countDown();
        activity.onBackPressed();
        awaitPlaying(EP + "1.mp3");
        assertEquals(MainActivity.audioTabIndex, activity.getCurrentTab());
    }

    @Test
    public void episodeRowWithoutTextShowsNoOtherDescription() throws Exception {
        activity = Station.startApp();
        // The second episode has no description. Binding it into the same holder after the first
        // must clear the text rather than keep the first episode's.
        ArrayList<PodcastCategory> episodes = PodcastCategory.parseCategories(
                new JSONObject("{\"Talks\": [{\"title\": \"One\", \"description\": \"About one\"}, {\"title\": \"Two\"}]}")).get("Talks");
        PodcastAdapter adapter = new PodcastAdapter(episodes, activity);
        PodcastAdapter.PodcastViewHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1); // the row recycled
        assertEquals("", ((TextView) ((RecyclerView.ViewHolder) row).itemView.findViewById(R.id.podcast_content_textview)).getText().toString());
    }

    @Test
    public void nextAndPreviousWrapAroundTheListAndPreviousLaterRestarts() throws Exception {
        playEveningTalk3();
        // the row played at once keeps its list and index for next and previous (slip #6)
        assertEquals(3, PodcastDetailsFragment.podcasts.size());
        assertEquals(2, (int) PodcastDetailsFragment.position);
        player(R.id.play_podcast_next_button).performClick();
        awaitPlaying(EP + "4.mp3");
        assertEquals("Evening Talk 1", RadioTelveniaApplication.currentPodcast.title);

        // just started (a tap after the 1.5 s lock on quick switches): previous goes to the item
        // before, wrapping to the end
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        player(R.id.play_podcast_prev_button).performClick();
        awaitPlaying(EP + "6.mp3");
        assertEquals("Evening Talk 3", RadioTelveniaApplication.currentPodcast.title);

        // two seconds in: previous restarts the same episode
        await(() -> seconds() >= 2);
        double before = seconds();
        player(R.id.play_podcast_prev_button).performClick();
        assertEquals("Evening Talk 3", RadioTelveniaApplication.currentPodcast.title);
        // The title is unchanged and the position falls below the reading taken just before the
        // tap, so the same episode restarted.
        assertTrue(seconds() < before);
    }

    @Test
    public void seekBarShowsLengthAndPositionAndSeeks() throws Exception {
        playEveningTalk3();
        TextView position = (TextView) player(R.id.play_podcast_timer_pos);
        TextView length = (TextView) player(R.id.play_podcast_timer_length);
        // The served episode is eight seconds long, and the position label reaches one second
        // before the seek.
        await(() -> "00:08".contentEquals(length.getText()));
        await(() -> "00:01".contentEquals(position.getText()));

        SeekBar bar = (SeekBar) player(R.id.play_podcast_slider_seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Progress is set between the start and stop touch callbacks, as a drag would. Units are
        // seconds here: the label reads 00:05 at once, and the stream then reaches five seconds.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(5);
        drag.onStopTrackingTouch(bar);
        assertEquals("00:05", position.getText().toString());
        await(() -> seconds() >= 5);
    }

    @Test
    public void listButtonShowsTheEpisodesAndBackToLiveLeavesThePodcast() throws Exception {
        playEveningTalk3();
        // The list button switches to the podcast tab and shows that episode list, with its first
        // episode row laid out.
        player(R.id.play_podcast_list_button).performClick();
        assertEquals(MainActivity.podcastTabIndex, activity.getCurrentTab());
        await(() -> shown(MainActivity.podcastTabIndex, PODCASTS) instanceof PodcastListFragment
                && row(shown(MainActivity.podcastTabIndex, PODCASTS), "Evening Talk 1") != null);
        activity.showTab(MainActivity.audioTabIndex);

        // Back to live clears currentPodcast at once, plays the live channel and swaps the bottom
        // control bars back.
        player(R.id.play_podcast_back_to_live_cardview).performClick();
        assertNull(RadioTelveniaApplication.currentPodcast);
        awaitPlaying("http://127.0.0.1:8765/live/one.mp3");
        assertEquals(View.GONE, player(R.id.play_podcast_bottom_layout).getVisibility());
        assertEquals(View.VISIBLE, player(R.id.play_audio_bottom_layout).getVisibility());
    }

    @Test
    public void videoPodcastCardListsTheShowsAndPlaysAVideoItem() throws Exception {
        activity = Station.startApp();
        activity.showTab(MainActivity.menuTabIndex);
        await(() -> shown(MainActivity.menuTabIndex, MENU) != null);
        // The video-podcast card opens inside the menu tab, so all lookups below use the menu
        // anchor.
        shown(MainActivity.menuTabIndex, MENU).getView().findViewById(R.id.menu_video_podcast_card_view).performClick();
        // the only category opens at once; a show with items opens its item list
        tap(MainActivity.menuTabIndex, MENU, "Studio Sessions");
        await(() -> shown(MainActivity.menuTabIndex, MENU) instanceof PodcastListFragment2
                && ((RecyclerView) shown(MainActivity.menuTabIndex, MENU).getView().findViewById(R.id.podcast_list_recycler_view)).getChildCount() == 3);
        activity.onBackPressed();

        // a YouTube item opens as the app's other YouTube links do, a video file in the video player
        tap(MainActivity.menuTabIndex, MENU, "Backstage");
        tap(MainActivity.menuTabIndex, MENU, "Backstage on YouTube");
        Intent[] started = new Intent[1];
        // Each poll takes the next started activity, dropping any that are not a view intent,
        // until a link is opened.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(started[0].getAction()));
        assertEquals("https://www.youtube.com/embed/backstage", started[0].getDataString());
        activity.onBackPressed();
        tap(MainActivity.menuTabIndex, MENU, "Studio live");
        // Here the wanted start is an explicit one to PlayVideoActivity, with the file as
        // streamUrl and "video" as type.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null && started[0].getComponent() != null);
        assertEquals(PlayVideoActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/video/tv.mp4", started[0].getStringExtra("streamUrl"));
        assertEquals("video", started[0].getStringExtra("type"));
    }

    @Test
    public void podcastTabKeepsItsListsAfterTheMenusPodcastScreens() throws Exception {
        // Checks that the podcast tab keeps its own screens while the menu tab opens podcast and
        // feed screens of its own.
        activity = Station.startApp();
        activity.showTab(MainActivity.podcastTabIndex);
        await(() -> row(shown(MainActivity.podcastTabIndex, PODCASTS), "Morning Show") != null);
        activity.showTab(MainActivity.menuTabIndex);
        await(() -> shown(MainActivity.menuTabIndex, MENU) instanceof MenuFragment);
        shown(MainActivity.menuTabIndex, MENU).getView().findViewById(R.id.menu_podcast_card_view).performClick();
        await(() -> row(shown(MainActivity.menuTabIndex, MENU), "Morning Show") != null);
        activity.showTab(MainActivity.podcastTabIndex);
        RecyclerView series = shown(MainActivity.podcastTabIndex, PODCASTS).getView().findViewById(R.id.podcast_category_list_recycler_view);
        // The series list still holds its two series after the menu showed the same catalog.
        assertEquals(2, series.getAdapter().getItemCount());
        tap(MainActivity.podcastTabIndex, PODCASTS, "Morning Show");
        tap(MainActivity.podcastTabIndex, PODCASTS, "Interviews");

        activity.showTab(MainActivity.menuTabIndex);
        // Back in the menu tab leaves only the menu's screen; back later in the podcast tab
        // returns from the opened category to its category list.
        activity.onBackPressed();
        await(() -> shown(MainActivity.menuTabIndex, MENU) instanceof MenuFragment);
        shown(MainActivity.menuTabIndex, MENU).getView().findViewById(R.id.menu_jsonfeed1_card_view).performClick();
        await(() -> row(shown(MainActivity.menuTabIndex, MENU), "Guides") != null);
        activity.showTab(MainActivity.podcastTabIndex);
        activity.onBackPressed();
        await(() -> row(shown(MainActivity.podcastTabIndex, PODCASTS), "Best of") != null);
    }

    @Test
    public void jsonFeedCardsOpenTheirFeeds() throws Exception {
        activity = Station.startApp();
        activity.showTab(MainActivity.menuTabIndex);
        await(() -> shown(MainActivity.menuTabIndex, MENU) instanceof MenuFragment);
        shown(MainActivity.menuTabIndex, MENU).getView().findViewById(R.id.menu_jsonfeed1_card_view).performClick();
        // the feed's categories under the feed's title (slip #8)
        await(() -> row(shown(MainActivity.menuTabIndex, MENU), "Guides") != null);
        // The header shows the feed's title while its categories are listed.
        assertEquals("Talks", ((TextView) activity.findViewById(R.id.main_textview_title)).getText().toString());
        tap(MainActivity.menuTabIndex, MENU, "Talks");
        await(() -> row(shown(MainActivity.menuTabIndex, MENU), "Radio history") != null);
        // Two backs: the first leaves the category's list, the second the feed's categories,
        // returning to the menu cards.
        activity.onBackPressed();
        activity.onBackPressed();

        // a feed with a single category opens its episodes at once, in the menu
        await(() -> shown(MainActivity.menuTabIndex, MENU) instanceof MenuFragment);
        shown(MainActivity.menuTabIndex, MENU).getView().findViewById(R.id.menu_jsonfeed2_card_view).performClick();
        await(() -> shown(MainActivity.menuTabIndex, MENU) instanceof PodcastListFragment
                && row(shown(MainActivity.menuTabIndex, MENU), "Classic hour 2") != null);
    }

    @Test
    public void parsersGiveTheShapesTheScreensRead() throws Exception {
        // Series map to categories to episode lists, all in TreeMaps, so keys come out sorted.
        TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> catalog = PodcastCategory.parseCatalog(served("podcasts.json"));
        assertEquals("[Evening Talk, Morning Show]", catalog.keySet().toString());
        assertEquals("[Best of, Interviews]", catalog.get("Morning Show").keySet().toString());
        ArrayList<PodcastCategory> bestOf = catalog.get("Morning Show").get("Best of");
        // the video item is skipped in the index count and gets no id
        assertEquals("", bestOf.get(0).mediaId);
        // Ids take the form "podcast_id~series~category~index". The index counts only non-video
        // items, so item 1 of "Best of", behind the video item, gets index 0.
        assertEquals("podcast_id~Morning Show~Best of~0", bestOf.get(1).mediaId);
        assertEquals("podcast_id~Evening Talk~Episodes~2", catalog.get("Evening Talk").get("Episodes").get(2).mediaId);

        // A flat feed maps each category straight to its shows, and each show holds its items
        // through getItems().
        TreeMap<String, ArrayList<PodcastCategory>> video = PodcastCategory.parseCategories(served("videopodcasts.json"));
        ArrayList<PodcastCategory> shows = video.get("Video");
        assertEquals(3, shows.get(0).getItems().size());
        assertEquals("Session 1", shows.get(0).getItems().get(0).title);
        assertEquals("http://127.0.0.1:8765/video/tv.mp4", shows.get(0).getItems().get(0).videoUrl);
        // missing keys read as "" (the list taps call equals on them), and a flat feed has no ids
        assertEquals("", shows.get(0).mediaUrl);
        assertEquals("", shows.get(2).details);
        assertEquals("", shows.get(2).mediaId);
    }
}

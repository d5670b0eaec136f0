/*
 * Drives the video tab under Robolectric. Each test starts the app fresh, switches to the video
 * tab, taps its controls, and checks both the ExoPlayer the fragment keeps in its private player
 * field and the visible controls. setUp clears static flags on PlaybackFragment and
 * PlayVideoActivity first, because statics outlive each test's activity. ExoPlayer works off the
 * main thread, so advanceUntil polls a condition while stepping the main looper in short slices.
 * startVideo relies on it to wait until playback really runs. The other tests cover full screen,
 * muting, the VAST hand-off to PlayVideoActivity, the programme title row and the audio tab's news
 * ticker.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import testutil.Station;

/**
 * The TV tab (a PlaybackFragment in video mode) with ExoPlayer on the stand-in's video file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackVideoTest {

    /**
     * The media item uri the tab's player must load, and also the streamUrl extra that the VAST
     * path hands to PlayVideoActivity.
     */
    private static final String VIDEO_URL = "http://127.0.0.1:8765/video/tv.mp4";

    private MainActivity activity;
    private PlaybackFragment fragment;
    private View root;

    @Before
    public void setUp() throws Exception {
        // These statics keep their values from one test to the next, so each is reset before the
        // app starts and no test inherits another's video or VAST state.
        PlayVideoActivity.sVastAdvDisplayed = false;
        PlaybackFragment.sVideoStarting = false;
        PlaybackFragment.videoChannel = null;
        activity = Station.startApp();
    }

    /**
     * Idling the main looper lets the tab switch's fragment work finish, so getView is non-null.
     * Every helper below reads fragment or root, so this must run first in any test that uses
     * them.
     */
    private void openVideoTab() {
        activity.showTab(MainActivity.videoTabIndex);
        ShadowLooper.idleMainLooper();
        fragment = (PlaybackFragment) activity.getTabFragment(MainActivity.videoTabIndex);
        root = fragment.getView();
    }

    /** ExoPlayer's playback thread runs on the looper clock, so the clock moves with real time here. */
    private static boolean advanceUntil(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time. The condition is checked before any stepping, so one
        // that already holds returns true at once, and an interrupted sleep counts as a timeout.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each pass moves the looper 10 ms and sleeps 5 ms of real time, giving the player's
            // thread a chance to post its results to the main thread.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    private ExoPlayer player() {
        // Read by reflection because the field is private. It stays null until the first play tap
        // creates the player, which is why state() checks for null.
        return ReflectionHelpers.getField(fragment, "player");
    }

    private String state() {
        // Failure message for the waits, e.g. "state 1 error null" tells an idle player from one
        // that failed with an error.
        return player() == null ? "no player" : "state " + player().getPlaybackState() + " error " + player().getPlayerError();
    }

    private int imageRes(int id) {
        // Robolectric's shadow reports which resource the drawable was inflated from, so icons are
        // compared by R.drawable id rather than by bitmap.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void startVideo() {
        root.findViewById(R.id.play_video_play_pause_button).performClick();
        // A 10 s budget; on timeout the assertion message carries the player's state and error.
        assertTrue(state(), advanceUntil(() -> player() != null && player().isPlaying(), 10000));
    }

    @Test
    public void playPauseStartsAndStopsTheVideoChannel() {
        openVideoTab();
        // Before any tap the button shows the play icon and no player exists yet.
        assertEquals(R.drawable.ic_ms_play, imageRes(R.id.play_video_play_pause_button));
        startVideo();
        assertEquals(VIDEO_URL, player().getCurrentMediaItem().localConfiguration.uri.toString());
        // Duration is in milliseconds, so the served file must be two seconds long.
        assertEquals(2000, player().getDuration());
        assertEquals(View.VISIBLE, root.findViewById(R.id.play_video_card_view).getVisibility());
        // The progress card is hidden while video plays and becomes visible again once playback
        // stops.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.play_video_progress_card_view).getVisibility());
        assertEquals(R.drawable.ic_ms_pause, imageRes(R.id.play_video_play_pause_button));

        // videoPauseEnabled is false in the shipped config: the tap stops the live video.
        root.findViewById(R.id.play_video_play_pause_button).performClick();
        // STATE_IDLE, not STATE_READY with playWhenReady false, shows the player was stopped
        // rather than paused; the player object itself is kept.
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertEquals(View.VISIBLE, root.findViewById(R.id.play_video_progress_card_view).getVisibility());
        assertEquals(R.drawable.ic_ms_play, imageRes(R.id.play_video_play_pause_button));
    }

    @Test
    public void fullScreenMovesThePlayerAndBack() {
        openVideoTab();
        startVideo();
        // Going full screen reattaches the same player instance to the full-screen PlayerView and
        // hides the tab container rather than creating a second player.
        root.findViewById(R.id.play_video_fullscreen_button).performClick();
        PlayerView fullView = activity.findViewById(R.id.player_view_fullscreen);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fullscreen_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
        assertSame(player(), fullView.getPlayer());

        // With full screen showing, back only leaves full screen: the activity keeps running, the
        // player returns to the tab's view and keeps playing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.fullscreen_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
        assertSame(player(), ((PlayerView) root.findViewById(R.id.player_view)).getPlayer());
        assertTrue(player().isPlaying());
    }

    @Test
    public void fullScreenOnAStoppedVideoStartsItFirst() {
        openVideoTab();
        // When nothing plays, the tap first starts playback and leaves the layout hidden. The
        // full-screen switch follows only after the player is playing, within two further seconds.
        root.findViewById(R.id.play_video_fullscreen_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fullscreen_layout).getVisibility());
        assertTrue(state(), advanceUntil(() -> player().isPlaying(), 10000));
        assertTrue(advanceUntil(() -> activity.findViewById(R.id.fullscreen_layout).getVisibility() == View.VISIBLE, 2000));
        assertSame(player(), ((PlayerView) activity.findViewById(R.id.player_view_fullscreen)).getPlayer());
    }

    @Test
    public void volumeButtonMutesAndRestoresTheMusicStream() {
        openVideoTab();
        AudioManager audio = MainActivity.audioManager;
        // The music stream and MainActivity.sCurVolume are both set to 5 so the second tap has a
        // known level to return to. The test expects level 5 to show the ic_volume_3_24dp icon.
        int before = 5;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, before, 0);
        MainActivity.sCurVolume = before;
        root.findViewById(R.id.play_video_volume_button).performClick();
        // The first tap mutes by setting the music stream to 0, not by muting the player.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_0_24dp, imageRes(R.id.play_video_volume_button));
        root.findViewById(R.id.play_video_volume_button).performClick();
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_3_24dp, imageRes(R.id.play_video_volume_button));
    }

    @Test
    public void vastTagOpensPlayVideoActivityWithTheStream() throws Exception {
        String tag = "http://127.0.0.1:8765/vast.xml";
        // Remote config is changed before the tab opens. With VAST enabled, the play tap starts
        // PlayVideoActivity with the stream and tag as extras instead of playing in the tab.
        RadioTelveniaApplication.getConfig().getRemote().put("vastEnabled", true);
        RadioTelveniaApplication.getConfig().getRemote().put("videoPauseEnabled", true);
        RadioTelveniaApplication.getConfig().getRemote().put("vastTagUrl", tag);
        openVideoTab();
        root.findViewById(R.id.play_video_play_pause_button).performClick();
        // The activity start comes after a delay, so 300 ms of looper time is run before reading
        // the next started activity.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(VIDEO_URL, intent.getStringExtra("streamUrl"));
        assertEquals(tag, intent.getStringExtra("vastTagUrl"));

        // The captured intent is replayed into a real PlayVideoActivity, brought up to resumed, to
        // check that it plays and sets sVastAdvDisplayed. Destroying it afterwards releases its
        // player.
        ActivityController<PlayVideoActivity> video = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        Player videoPlayer = ((PlayerView) video.get().findViewById(R.id.play_video_player_view)).getPlayer();
        assertTrue(advanceUntil(videoPlayer::isPlaying, 5000));
        assertTrue(PlayVideoActivity.sVastAdvDisplayed);
        video.destroy();
    }

    @Test
    public void titleRowOpensTheCurrentProgramme() {
        openVideoTab();
        View titleRow = root.findViewById(R.id.play_video_title_layout);
        // The title row stays hidden until the current programme is known, so its text is read
        // only once it is visible and must be non-empty.
        assertTrue(Station.waitFor(() -> titleRow.getVisibility() == View.VISIBLE, 5000));
        String title = ((TextView) root.findViewById(R.id.play_video_title)).getText().toString();
        assertFalse(title.isEmpty());
        titleRow.performClick();
        ShadowLooper.idleMainLooper();
        // The last fragment in the activity's manager is the one just shown, so tapping the row
        // must have pushed a ScheduleDetailFragment with the same title.
        Fragment top = activity.getSupportFragmentManager().getFragments().get(activity.getSupportFragmentManager().getFragments().size() - 1);
        assertTrue(top instanceof ScheduleDetailFragment);
        assertEquals(title, ((TextView) top.getView().findViewById(R.id.schedule_detail_title)).getText().toString());
    }

    @Test
    public void newsTickerOpensTheNewsListInTheMenuTab() {
        // Uses the audio tab, not the video tab, so openVideoTab is not called and fragment and
        // root stay null in this test.
        PlaybackFragment audio = (PlaybackFragment) activity.getTabFragment(MainActivity.audioTabIndex);
        TextView ticker = audio.getView().findViewById(R.id.play_audio_news_scroll_textview);
        // Waits for the headline to reach the ticker. The tap then switches to the menu tab and
        // adds a NewsListFragment under NewsListFragment.TAG in that tab's child manager, listing
        // four items.
        assertTrue(Station.waitFor(() -> ticker.getText().toString().contains("Traffic is light"), 5000));
        audio.getView().findViewById(R.id.play_audio_news_scroll_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.menuTabIndex, activity.getCurrentTab());
        Fragment news = activity.getTabFragment(MainActivity.menuTabIndex).getChildFragmentManager().findFragmentByTag(NewsListFragment.TAG);
        assertTrue(news instanceof NewsListFragment);
        RecyclerView list = findRecycler(news.getView());
        assertNotNull(list);
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /**
     * Depth-first and in child order: returns the first RecyclerView found, the view itself
     * included, or null when none is below it.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

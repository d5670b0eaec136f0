/*
 * Robolectric tests that drive the live audio player through its buttons and its notification,
 * then check the outcome in the BASS channel state, the screen, the notification, the media
 * session and the station data files. Each test starts from setUp, which clears PlaybackFragment's
 * static channel, song and logo and launches the app through Station. Playback begins only once
 * runStartedService creates the service the player asked for and hands it a start command, so
 * play(), sendAction and several tests call it after a click. Results that arrive asynchronously
 * are polled with waitFor under time bounds. The view, text and image helpers look ids up in the
 * player fragment before the activity.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.utils.MyBass;
import com.un4seen.bass.BASS;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import testutil.Station;

import static org.junit.Assert.*;
import static testutil.Station.waitFor;

/** The live audio player's jobs, through the real PlaybackFragment, MyBass and BASS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackAudioTest {
    /**
     * Relative directory of the station data files; lines() and read() resolve their names under
     * it to get the expected song lines and song info.
     */
    private static final String DATA = "stubs/station/data/";
    private MainActivity activity;
    private PlaybackFragment player;

    @Before
    public void setUp() throws Exception {
        // These fields are static, so they outlive each test's activity; without the reset, a song
        // left by an earlier test would satisfy waitForSong at once.
        PlaybackFragment.currentChannel = null;
        PlaybackFragment.currentSong = null;
        PlaybackFragment.logoBitmap = null;
        activity = Station.startApp();
        // The audio tab's fragment, which view() searches before the activity.
        player = (PlaybackFragment) activity.getTabFragment(MainActivity.audioTabIndex);
        // MyBass feeds the media session while a Bluetooth headset is on
        activity.getSystemService(AudioManager.class).setBluetoothA2dpOn(true);
    }

    @Test
    public void playShowsProviderSongEverywhereThenStops() throws Exception {
        // Playback has started once the stream reports playing; the song and logo come later, so
        // they are waited for separately.
        play();
        waitForSong();
        String artist = PlaybackFragment.currentSong.artist, title = PlaybackFragment.currentSong.title;
        // With artist A and title T, the line "A - T" must be in one.txt, so the song came from
        // that channel's list.
        assertTrue(lines("live/one.txt").contains(artist + " - " + title));
        // The song info file is named after the same pair, e.g. "A - T.json", and its coverUrl
        // must match the one the player stored.
        assertEquals(new JSONObject(read("songinfo/" + artist + " - " + title + ".json")).getString("coverUrl"),
                PlaybackFragment.currentSong.coverUrl);
        assertNotNull(PlaybackFragment.logoBitmap);
        assertEquals(artist, text(R.id.play_artist_text_view));
        assertEquals(artist + " / " + title, text(R.id.playbar_artist_text_view) + " / " + text(R.id.playbar_title_text_view));
        // Action 2 is the play/stop button, whose title reads STOP while playing and PLAY after
        // the stop below.
        assertEquals(title + " / " + artist + " / STOP", notificationText(2));
        MediaMetadataCompat session = sessionMetadata();
        assertEquals(title + " / " + artist, session.getString(MediaMetadataCompat.METADATA_KEY_TITLE) + " / "
                + session.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(R.drawable.ic_ms_pause, image(R.id.play_play_pause_button));
        assertEquals(View.GONE, view(R.id.play_circle_progress_bar).getVisibility());

        click(R.id.play_play_pause_button);
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
        assertEquals(R.drawable.ic_ms_play, image(R.id.play_play_pause_button));
        assertEquals(title + " / " + artist + " / PLAY", notificationText(2));
    }

    @Test
    public void nextAndPreviousStepThroughAudioChannelsAndWrap() throws Exception {
        // Next from the first channel lands on the second; the second previous step below wraps
        // back to the second instead of running off the start.
        click(R.id.play_next_button);
        assertChannel("Telvenia Two", "http://127.0.0.1:8765/live/two.mp3");
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS); // steps are locked for 1.5 s
        click(R.id.play_prev_button);
        assertChannel("Telvenia One", "http://127.0.0.1:8765/live/one.mp3");
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        click(R.id.play_prev_button);
        assertChannel("Telvenia Two", "http://127.0.0.1:8765/live/two.mp3");
    }

    @Test
    public void pickerSwitchesThePlayingChannelAndScreenFollowsIcyTitles() throws Exception {
        play();
        click(R.id.play_channels_cardview);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, list.getCount());
        assertEquals("Telvenia Two", list.getItemAtPosition(1));
        // Picking item 1 makes the player start its service again, so the start command has to be
        // delivered before the new stream can play.
        Shadows.shadowOf(list).performItemClick(1);
        runStartedService();
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 8000));
        assertChannel("Telvenia Two", "http://127.0.0.1:8765/live/two.mp3");
        // the stand-in changes the stream title every 2 s; the screen follows each ICY tag
        assertTrue(waitFor(this::screenShowsIcyTitle, 8000));
        String first = text(R.id.play_title_text_view);
        assertTrue(lines("live/two.txt").contains(text(R.id.play_artist_text_view) + " - " + first));
        // A second, different title proves the screen keeps following later tags and did not only
        // take the first one.
        assertTrue(waitFor(() -> screenShowsIcyTitle() && !text(R.id.play_title_text_view).equals(first), 8000));
    }

    @Test
    public void streamTagChannelShowsItsFirstTitleAtOnce() throws Exception {
        // Moves to the second channel while stopped, so each play() below plays that channel.
        click(R.id.play_next_button);
        String first = null;
        // a title without song info shows the channel name, so Two is played again a title later
        while (first == null || !new File(DATA + "songinfo/" + first.substring(13, first.length() - 2) + ".json").isFile()) {
            if (first != null) {
                click(R.id.play_play_pause_button);
                // The condition never holds and the result is ignored, so the call only waits
                // before playing again.
                waitFor(() -> false, 2000);
            }
            play();
            // The first tag must arrive within 2 s of playing.
            assertTrue(waitFor(() -> icyTag() != null, 2000));
            first = icyTag().toString();
        }
        // Copied to an effectively final local so the lambda can use it.
        String tag = first;
        assertTrue(waitFor(() -> tag.endsWith(" - " + text(R.id.play_title_text_view) + "';"), 2000));
    }

    @Test
    public void heartAddsAndRemovesTheFavourite() throws Exception {
        play();
        waitForSong();
        // One tap marks the current song as favourite, switches the icon and shows a snackbar; the
        // second tap undoes all three.
        click(R.id.play_heart_button);
        assertTrue(PlaybackFragment.currentSong.isFavorite());
        assertEquals(R.drawable.ic_ms_heart_filled, image(R.id.play_heart_button));
        assertTrue(waitFor(() -> snackShown("Added to favourites"), 2000));
        click(R.id.play_heart_button);
        assertFalse(PlaybackFragment.currentSong.isFavorite());
        assertEquals(R.drawable.ic_ms_heart, image(R.id.play_heart_button));
        assertTrue(waitFor(() -> snackShown("Removed from favourites"), 2000));
    }

    @Test
    public void shareSendsTheChannelOrTheSongsShortLink() throws Exception {
        // The loop body is empty; each call pops one started activity until none are left, so
        // sharedText reads the share chooser.
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) {
            // drops what the launch started (the notification permission request)
        }
        click(R.id.play_share_button);
        // With no song yet, the channel name and the app page are shared.
        assertEquals("I'm listening to Telvenia One\nhttp://127.0.0.1:8765/info/app.html", sharedText());
        play();
        waitForSong();
        click(R.id.play_share_button);
        // With a song, the short link is fetched before the chooser opens, so the test waits up to
        // 4 s for it.
        assertTrue(waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null, 4000));
        String link = sharedText();
        assertTrue(link, link.matches("http://127\\.0\\.0\\.1:8765/s/\\w+"));
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be checked; the
        // target must hold the URI-encoded current title.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String target = c.getHeaderField("Location");
        assertTrue(target, target.contains("title=" + android.net.Uri.encode(PlaybackFragment.currentSong.title)));
    }

    @Test
    public void volumeSeekBarAndPlayBarMute() throws Exception {
        AudioManager audio = MainActivity.audioManager;
        click(R.id.play_volume_button);
        SeekBar bar = (SeekBar) view(R.id.play_volume_seek_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Progress 5 sets the music stream volume to 5 and picks the matching icon.
        bar.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_3_24dp, image(R.id.play_volume_button));
        // Idling the looper 3 s runs the delayed hide of the bar.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertTrue(waitFor(() -> bar.getVisibility() == View.INVISIBLE, 2000));

        activity.showTab(MainActivity.menuTabIndex);
        // The play bar button mutes to 0 and sets both volume icons; its second tap brings back
        // the level from before the mute, here 5.
        click(R.id.playbar_volume_button);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_0_24dp, image(R.id.playbar_volume_button));
        assertEquals(R.drawable.ic_volume_0_24dp, image(R.id.play_volume_button));
        click(R.id.playbar_volume_button);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void notificationButtonsActOnThePlayer() throws Exception {
        play();
        waitForSong();
        // Action slots used here: 0 favourite, 2 play/stop, 3 next, 4 volume.
        assertEquals("VOLUME UP", notification().actions[4].title); // the stream starts silent here
        sendAction(0); // favourite
        assertTrue(PlaybackFragment.currentSong.isFavorite());
        assertEquals("REMOVE", notification().actions[0].title);
        sendAction(4); // volume: up from silence, then silence again
        assertEquals("SILENCE", notification().actions[4].title);
        assertTrue(MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        sendAction(4);
        assertEquals("VOLUME UP", notification().actions[4].title);
        assertEquals(0, MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        sendAction(3); // next
        // Next starts the service again, so a second start command is delivered before waiting for
        // the new stream.
        runStartedService();
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 8000));
        assertChannel("Telvenia Two", "http://127.0.0.1:8765/live/two.mp3");
        sendAction(2); // stop
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
        assertEquals("PLAY", notification().actions[2].title);
    }

    @Test
    public void backupWorkerStartsThePlayback() throws Exception {
        // The click leaves the service request unhandled, so only the worker can start the
        // playback checked below.
        click(R.id.play_play_pause_button); // the player asks for its service, which is not started here
        // the work library makes the worker from its class name, as for any work request
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        Worker worker = (Worker) WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(activity, MyBass.BackupWorker.class.getName(), params);
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 8000));
    }

    @Test
    public void focusLossStopsTheStreamAndFocusGainResumesIt() throws Exception {
        play();
        // The listener is taken from the last focus request MyBass made, so calling it acts as the
        // system would.
        AudioManager.OnAudioFocusChangeListener focus = Shadows.shadowOf(MyBass.audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus starts the service again, so the start command is delivered before
        // waiting for playback.
        runStartedService();
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 8000));
    }

    @Test
    public void backReleasesThePlayerAndTheReopenedAppPlaysAgain() throws Exception {
        play();
        waitForSong();
        activity.onBackPressed();
        // Pausing, stopping and destroying the controller runs the teardown that clears
        // MyBass.instance and removes the notification.
        Station.controller.pause().stop().destroy();
        waitFor(() -> false, 1000); // answers still on their way arrive at the destroyed screen
        assertNull(MyBass.instance);
        assertNull(notification());
        // the launcher opens the app again in the same process
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        player = (PlaybackFragment) activity.getTabFragment(MainActivity.audioTabIndex);
        // The rebuilt activity opens on the audio tab and its new fragment must play again.
        assertEquals(MainActivity.audioTabIndex, activity.getCurrentTab());
        play();
        assertTrue(waitFor(() -> text(R.id.play_title_text_view).equals(PlaybackFragment.currentSong.title), 8000));
    }

    /** Does what Android does for a started service: creates it and hands it the start command. */
    @SuppressWarnings("unchecked")
    private static void runStartedService() throws Exception {
        // Robolectric records startService intents without creating the service, so the next
        // recorded intent is taken and its class looked up by name.
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(waitFor(() -> app.peekNextStartedService() != null, 3000));
        Intent intent = app.getNextStartedService();
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Creates the service and calls onStartCommand with flags 0 and start id 1, as Android
        // would for a first start.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Gives work posted by the start command a short time to run.
        waitFor(() -> false, 100);
    }

    private void play() throws Exception {
        // Clicking only requests the service; the state turns playing after it is created and
        // started, within 8 s.
        click(R.id.play_play_pause_button);
        runStartedService();
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 8000));
    }

    private void waitForSong() {
        // All three must hold: a song, its logo, and the screen showing that song's title.
        assertTrue(waitFor(() -> PlaybackFragment.currentSong != null && PlaybackFragment.logoBitmap != null
                && text(R.id.play_title_text_view).equals(PlaybackFragment.currentSong.title), 8000));
    }

    private static Object icyTag() {
        // Null until the stream has delivered a meta tag.
        return BASS.BASS_ChannelGetTags(MyBass.getStreamHandle(), BASS.BASS_TAG_META);
    }

    private boolean screenShowsIcyTitle() {
        Object tag = BASS.BASS_ChannelGetTags(MyBass.getStreamHandle(), BASS.BASS_TAG_META);
        // The tag ends in "artist - title';", so a match on the title shown proves the screen took
        // it from this tag.
        return tag != null && tag.toString().endsWith(" - " + text(R.id.play_title_text_view) + "';");
    }

    private void assertChannel(String name, String url) {
        assertEquals(name, PlaybackFragment.currentChannel.name);
        assertEquals(name, text(R.id.main_textview_title));
        assertEquals(url, MyBass.instance.getUrl());
        // The artist view shows the channel name only while no song is known.
        if (PlaybackFragment.currentSong == null) assertEquals(name, text(R.id.play_artist_text_view));
    }

    private void sendAction(int index) throws Exception {
        // The action intents are delivered to the service, which is why the start command has to
        // be run after each send.
        notification().actions[index].actionIntent.send();
        runStartedService();
    }

    private int state() {
        // One of BASS's BASS_ACTIVE_* states for the current stream handle.
        return BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
    }

    /** The player's own view first (the video tab has the same ids), then the activity's. */
    private View view(int id) {
        View v = player.getView().findViewById(id);
        return v != null ? v : activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Gives work posted by the click time to run before the caller checks the result.
        waitFor(() -> false, 100);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int image(int id) {
        // The drawable resource id the shadow recorded, so the check works only for drawables
        // created from a resource.
        return Shadows.shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private Notification notification() {
        // Null once no notification is posted under this id, which the back test relies on.
        return Shadows.shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(570);
    }

    private String notificationText(int action) {
        Notification n = notification();
        // Gives "title / text / action title", e.g. "T / A / STOP" for action 2.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " / " + n.actions[action].title;
    }

    private String sharedText() {
        // Consumes the next started activity, so it must be the chooser that wraps the send
        // intent.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private boolean snackShown(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static boolean find(View v, String text) {
        // Depth-first search of the view tree for a snackbar text view whose text matches exactly.
        if (v.getId() == R.id.snackbar_text && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Robolectric's MediaController keeps metadata of its own, so it is read where the session keeps it. */
    private static MediaMetadataCompat sessionMetadata() throws Exception {
        // Follows mImpl to its mMetadata field.
        return (MediaMetadataCompat) field(field(MainActivity.mediaSession, "mImpl"), "mMetadata");
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared in that class, so superclasses are tried in
        // turn until one declares the name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // No class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }

    private static List<String> lines(String file) throws Exception {
        return Files.readAllLines(new File(DATA + file).toPath());
    }

    private static String read(String file) throws Exception {
        // The whole file decoded as UTF-8, so JSONObject can parse it.
        return new String(Files.readAllBytes(new File(DATA + file).toPath()), "UTF-8");
    }
}

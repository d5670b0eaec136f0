/*
 * Drives the car-facing media browser service end to end: each test starts the local station
 * server, creates the service under Robolectric, binds a MediaBrowserCompat client to its binder,
 * then browses the catalogue or sends transport commands straight into the session's callback
 * stub. Commands that start playback make the player ask for its foreground service, which
 * startPlayService creates by hand; the test then polls the controller's playback state, the app's
 * static fields and the BASS stream. All waiting goes through await, which runs the main looper,
 * so callbacks the service posts only arrive while a test waits. Teardown stops the stream and
 * clears the static fields the service writes, so no test inherits another's channel, song or
 * podcast.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.telvenia.radioxdevel.utils.MyBass;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.ui.PlaybackFragment;
import app.ui.PodcastDetailsFragment;
import testutil.Station;

/** Android Auto: a MediaBrowserCompat client bound to the real service, with the station server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {
    /**
     * Passed as the calling package of every session command; all commands use the same value.
     */
    private static final String CAR = "car.host";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The instance created in connect; car() and metadata() reach into its session by reflection,
     * so they must see this object and not a second service.
     */
    private MyAndroidAutoMusicService service;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;

    @Before
    public void connect() throws Exception {
        // Runs before the service is created, so the requests sent during setup, including the 200
        // ms wait below, already have the station server to answer.
        Station.start();
        // What the system does for the car's bindService: create the service, bind it, hand back its binder.
        ComponentName name = new ComponentName(app, MyAndroidAutoMusicService.class);
        // Only create() is run, not bind(): onBind is called by hand below with the
        // browser-service action, which MediaBrowserServiceCompat requires before it returns its
        // binder.
        service = Robolectric.buildService(MyAndroidAutoMusicService.class).create().get();
        MyBass.release();
        // Registers that binder for the component name, so the browser's later bindService
        // receives it directly instead of Robolectric creating another service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name)));
        // 200 ms after the bind the service makes the first channel current (the app is initialised)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The connection callback is empty and the hints bundle is null; the connection is
        // detected by polling isConnected instead.
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Connecting is asynchronous and only completes while the main looper runs, which await
        // does for up to 5 seconds.
        assertTrue(await(browser::isConnected, 5000));
        // The session token is only available once connected; the tests use this controller only
        // to read the playback state.
        controller = new MediaControllerCompat(app, browser.getSessionToken());
    }

    @After
    public void disconnect() {
        // the car goes: the stream stops, answers already on their way arrive; then the app state of a fresh start
        MyBass.instance.stop();
        // A condition that never holds makes await run the looper for the full 300 ms and return
        // false; the tests use this form to let posted callbacks land.
        await(() -> false, 300);
        browser.disconnect();
        // These statics are written by the service and the players; left set, the next test would
        // start on the previous channel, song or podcast.
        MyAndroidAutoMusicService.carUiMode = false;
        PlaybackFragment.currentChannel = null;
        PlaybackFragment.currentSong = null;
        RadioTelveniaApplication.currentPodcast = null;
        PodcastDetailsFragment.podcasts = null;
    }

    @Test
    public void connectsAndBrowsesChannels() {
        // The root id is a fixed string, and its children are exactly the channel and podcast
        // nodes, in that order.
        assertEquals("radioxdevel_root_570", browser.getRoot());
        assertEquals(Arrays.asList("radioxdevel_channels_id", "radioxdevel_podcasts_id"), ids(children(browser.getRoot())));
        List<MediaBrowserCompat.MediaItem> channels = children("radioxdevel_channels_id");
        // Channel media ids are their positions as strings, so id "1" is the second channel, the
        // one the playback tests play.
        assertEquals(Arrays.asList("0", "1", "2"), ids(channels));
        assertEquals("Telvenia Two", channels.get(1).getDescription().getTitle());
        assertTrue(channels.get(1).isPlayable());
    }

    @Test
    public void browsesPodcastsByCategoryToEpisodes() {
        // Series ids are the series name behind a prefix, category ids add the category name, and
        // episode ids add a numeric index, all joined by ~.
        assertEquals(Arrays.asList("podcast_series_id~Evening Talk", "podcast_series_id~Morning Show"), podcastSeries());
        assertEquals(Arrays.asList("podcast_category_id~Morning Show~Best of", "podcast_category_id~Morning Show~Interviews"),
                ids(children("podcast_series_id~Morning Show")));
        // the video episode of the category is left out
        List<MediaBrowserCompat.MediaItem> episodes = children("podcast_category_id~Morning Show~Best of");
        assertEquals(Arrays.asList("podcast_id~Morning Show~Best of~0"), ids(episodes));
        assertEquals("Best of November", episodes.get(0).getDescription().getTitle());
        assertTrue(episodes.get(0).isPlayable());
    }

    @Test
    public void playsChannelFromMediaId() throws Exception {
        // Calls the stub as the system session service would, with this process's uid as the
        // caller and 0 as the pid.
        car().onPlayFromMediaId(CAR, 0, Process.myUid(), "1", new Bundle());
        // The tests that wait for STATE_PLAYING always create the player's service first; the
        // search and skip tests, which check only the channel and URL, do not.
        startPlayService();
        assertTrue(await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 5000));
        assertEquals("Telvenia Two", PlaybackFragment.currentChannel.name);
        assertEquals("http://127.0.0.1:8765/live/two.mp3", MyBass.instance.getUrl());
    }

    @Test
    public void playsPodcastEpisodeFromMediaId() throws Exception {
        // Loads the podcast catalogue first so that the episode id has a loaded category to
        // resolve against.
        podcastSeries();
        car().onPlayFromMediaId(CAR, 0, Process.myUid(), "podcast_id~Evening Talk~Episodes~1", new Bundle());
        startPlayService();
        assertTrue(await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 5000));
        assertEquals("http://127.0.0.1:8765/podcasts/ep5.mp3", MyBass.instance.getUrl());
        // the car shows the episode and its show, not the song on air on the channel current before
        await(() -> false, 500);
        assertEquals("Evening Talk 2", metadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertEquals("Evening Talk", metadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        assertEquals("podcast_id~Evening Talk~Episodes~1", metadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
    }

    @Test
    public void playsFromSearch() throws Exception {
        car().onPlayFromSearch(CAR, 0, Process.myUid(), "telvenia two", new Bundle());
        assertTrue(await(() -> "Telvenia Two".equals(PlaybackFragment.currentChannel.name), 5000));
        assertEquals("http://127.0.0.1:8765/live/two.mp3", MyBass.instance.getUrl());
        // no channel is named so: the podcast catalogue is searched
        podcastSeries();
        car().onPlayFromSearch(CAR, 0, Process.myUid(), "evening talk 3", new Bundle());
        // Teardown leaves currentPodcast null, so a non-null value means the search picked an
        // episode; "evening talk 3" matches the title "Evening Talk 3" despite the case.
        assertTrue(await(() -> RadioTelveniaApplication.currentPodcast != null, 5000));
        assertEquals("Evening Talk 3", RadioTelveniaApplication.currentPodcast.title);
        assertEquals("http://127.0.0.1:8765/podcasts/ep6.mp3", MyBass.instance.getUrl());
    }

    @Test
    public void pauseStopsLiveRadioAndPlayStartsItAgain() throws Exception {
        car().onPlayFromMediaId(CAR, 0, Process.myUid(), "1", new Bundle());
        // Kept so the first service's foreground state can still be checked after a second service
        // has been started.
        ServiceController<MyBass.PlayService> first = startPlayService();
        assertTrue(await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 5000));
        car().onPause(CAR, 0, Process.myUid());
        assertTrue(await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED, 5000));
        // Live radio is stopped, not paused: the handle reads BASS_ACTIVE_STOPPED, while the same
        // check on an episode gives BASS_ACTIVE_PAUSED.
        assertEquals(BASS.BASS_ACTIVE_STOPPED, BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()));
        // the service leaves the foreground and stops itself, and the system destroys it
        assertTrue(await(() -> shadowOf(first.get()).isForegroundStopped(), 5000));
        // Destroyed here, doing the system's part, before play asks for a new service instance.
        first.destroy();
        car().onPlay(CAR, 0, Process.myUid());
        // Play starts a fresh service from the player's next start request, not the destroyed one.
        startPlayService();
        assertTrue(await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 5000));
        assertEquals("Telvenia Two", PlaybackFragment.currentChannel.name);
        // the player's foreground requests reach the new service only
        await(() -> false, 300);
        // After 300 ms of further looper time, the first service is still out of the foreground,
        // so no later foreground request reached it.
        assertTrue(shadowOf(first.get()).isForegroundStopped());
    }

    @Test
    public void pausePausesAnEpisodeAndPlayResumesIt() throws Exception {
        podcastSeries();
        car().onPlayFromMediaId(CAR, 0, Process.myUid(), "podcast_id~Evening Talk~Episodes~0", new Bundle());
        startPlayService();
        assertTrue(await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 5000));
        // Saved so that the check after play shows the paused stream was resumed rather than
        // replaced by a newly opened one.
        int stream = MyBass.getStreamHandle();
        car().onPause(CAR, 0, Process.myUid());
        assertTrue(await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED, 5000));
        assertEquals(BASS.BASS_ACTIVE_PAUSED, BASS.BASS_ChannelIsActive(stream));
        car().onPlay(CAR, 0, Process.myUid());
        assertTrue(await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 5000));
        assertEquals(stream, MyBass.getStreamHandle());
    }

    @Test
    public void episodeIdPastItsShrunkCategoryPlaysNothing() throws Exception {
        podcastSeries();
        // an id the car listed before the catalogue was refreshed
        car().onPlayFromMediaId(CAR, 0, Process.myUid(), "podcast_id~Evening Talk~Episodes~7", new Bundle());
        // Index 7 lies past the end of the Episodes category, whose indices run at least from 0 to
        // 2; after 300 ms no episode has been made current.
        await(() -> false, 300);
        assertNull(RadioTelveniaApplication.currentPodcast);
    }

    @Test
    public void previousRestartsAnEpisodeThenGoesBackOne() throws Exception {
        podcastSeries();
        car().onPlayFromMediaId(CAR, 0, Process.myUid(), "podcast_id~Evening Talk~Episodes~1", new Bundle());
        startPlayService();
        // Waits until at least 2 seconds have played, so that the first previous restarts the
        // episode instead of going back.
        assertTrue(await(() -> seconds() >= 2, 5000));
        car().onPrevious(CAR, 0, Process.myUid());
        // A position under 1 second with the same title shows a restart and not a move to another
        // episode.
        assertTrue(await(() -> seconds() < 1, 5000));
        assertEquals("Evening Talk 2", RadioTelveniaApplication.currentPodcast.title);
        // under two seconds in: the episode before
        car().onPrevious(CAR, 0, Process.myUid());
        // Now under two seconds in, previous moves from index 1 to index 0, the episode titled
        // Evening Talk 1.
        assertTrue(await(() -> "Evening Talk 1".equals(RadioTelveniaApplication.currentPodcast.title), 5000));
        assertEquals("http://127.0.0.1:8765/podcasts/ep4.mp3", MyBass.instance.getUrl());
    }

    @Test
    public void skipsToNextChannelAndNextEpisode() throws Exception {
        // With nothing played yet, next starts from the channel made current during connect, index
        // 0, and moves to index 1.
        car().onNext(CAR, 0, Process.myUid());
        assertTrue(await(() -> "Telvenia Two".equals(PlaybackFragment.currentChannel.name), 5000));
        assertEquals("http://127.0.0.1:8765/live/two.mp3", MyBass.instance.getUrl());
        podcastSeries();
        car().onPlayFromMediaId(CAR, 0, Process.myUid(), "podcast_id~Evening Talk~Episodes~2", new Bundle());
        assertTrue(await(() -> RadioTelveniaApplication.currentPodcast != null, 5000));
        // after the last episode of the category comes the first
        car().onNext(CAR, 0, Process.myUid());
        // Index 2 was the category's last episode, so next wraps around to index 0.
        assertTrue(await(() -> "Evening Talk 1".equals(RadioTelveniaApplication.currentPodcast.title), 5000));
        assertEquals("http://127.0.0.1:8765/podcasts/ep4.mp3", MyBass.instance.getUrl());
    }

    @Test
    public void metadataShowsTheSongOnAir() throws Exception {
        // The server's track list for channel "1", read relative to the working directory; the
        // wait below passes once subtitle, " - " and title joined match one of its lines, within a
        // longer 8 second budget because both the stream tag and the lookup must arrive.
        List<String> songs = Files.readAllLines(Paths.get("stubs/station/data/live/two.txt"));
        car().onPlayFromMediaId(CAR, 0, Process.myUid(), "1", new Bundle());
        startPlayService();
        // the stream's title tag, completed by the song-info lookup
        assertTrue(await(() -> songs.contains(metadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
                + " - " + metadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)), 8000));
    }

    private static double seconds() {
        // Reads the current handle on every call, so the position follows the stream even after
        // the player opens a new one.
        int stream = MyBass.getStreamHandle();
        // The byte position is converted to seconds by BASS using the stream's own format.
        return BASS.BASS_ChannelBytes2Seconds(stream, BASS.BASS_ChannelGetPosition(stream, BASS.BASS_POS_BYTE));
    }

    /** Robolectric has no media session service: hand the car's commands to the session as that service does. */
    private ISessionCallback car() {
        // Private field of the service read by reflection; renaming it breaks every command these
        // tests send.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        // The framework session's private callback stub, the object the system would call for each
        // car command.
        return ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
    }

    /** The metadata the session last published (Robolectric's MediaController does not read it back). */
    private MediaMetadataCompat metadata() {
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        // Private fields of the support library session; mMetadata holds what the service last
        // passed to setMetadata.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
    }

    /** The player asked for its foreground service: the system starts it. */
    private ServiceController<MyBass.PlayService> startPlayService() {
        // peekNextStartedService does not consume the request, so getNextStartedService below
        // takes that same intent.
        assertTrue(await(() -> shadowOf(app).peekNextStartedService() != null, 5000));
        // The service is created from the player's own intent and started with flags 0 and start
        // id 1.
        return Robolectric.buildService(MyBass.PlayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The podcast series; the first browse of the root starts loading the catalogue. */
    private List<String> podcastSeries() {
        // Browsing the root is what starts the catalogue load; its result is discarded.
        children(browser.getRoot());
        List<String> series = new ArrayList<>();
        // Re-subscribes on every poll and clears the list first, so only the latest answer is
        // kept; an empty list means the catalogue has not loaded yet.
        assertTrue(await(() -> {
            series.clear();
            series.addAll(ids(children("radioxdevel_podcasts_id")));
            return !series.isEmpty();
        }, 5000));
        return series;
    }

    private List<MediaBrowserCompat.MediaItem> children(String id) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // An array so the anonymous callback can set it; a plain local boolean could not be
        // assigned from inside the callback.
        boolean[] loaded = {false};
        browser.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                items.addAll(children);
                loaded[0] = true;
            }
        });
        // The answer arrives asynchronously on the main looper; if none comes within 5 seconds the
        // assertion fails.
        assertTrue(await(() -> loaded[0], 5000));
        // Unsubscribing stops further updates from adding to this list and lets a later call for
        // the same id start a fresh subscription.
        browser.unsubscribe(id);
        return items;
    }

    /**
     * Keeps the items' order, so the tests can compare against ordered lists.
     */
    private static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds. */
    private static boolean await(BooleanSupplier condition, long millis) {
        // Returns whether the condition held before time ran out; the looping itself is done by
        // Station.waitFor.
        return Station.waitFor(condition, millis);
    }
}

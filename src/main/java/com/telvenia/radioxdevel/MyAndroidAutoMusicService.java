/*
 * Exposes the radio's live channels and podcast episodes to a car media browser and drives
 * playback through a shared MyBass player. When a client binds and the car checks pass, the
 * service creates the media session, registers an in-process broadcast receiver and creates the
 * player. It then polls application initialization before selecting the first channel. Car
 * transport commands reach MediaSessionCallback, are posted to the main looper, and end in play,
 * stop, pause, channel skips or episode skips, while PlayerCallback methods push state and
 * metadata back into the session. Now-playing data comes from stream tags read through BASS, or
 * from a metadata provider polled on a background thread, optionally enriched by a song-info
 * lookup. Much state is shared through static fields of PlaybackFragment, PodcastDetailsFragment,
 * RadioTelveniaApplication and the static podcast catalog, so the order of channel selection,
 * notification and playback calls matters.
 */
package com.telvenia.radioxdevel;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.un4seen.bass.BASS;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.utils.MyBass;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import model.AppConfig;
import model.PodcastCategory;
import model.SongInfo;

import org.json.JSONException;
import org.json.JSONObject;

import text.StringCleaner;

import app.ui.PlaybackFragment;
import app.ui.PodcastDetailsFragment;

import util.AppUtils;
import util.RemoteConfig;

public class MyAndroidAutoMusicService extends MediaBrowserServiceCompat implements MyBass.PlayerCallback {
    public static final String TAG = MyAndroidAutoMusicService.class.getSimpleName();

    /**
     * Null until checkAndroidAuto first runs; being static, the computed answer is then reused for
     * the rest of the process.
     */
    private static Boolean androidAutoCached = null;
    public static String lastTitle = "";
    public static String lastArtist = "";
    public static String lastAlbum = "";
    public static int lastPlaybackState = -1;
    /**
     * Catalog keyed by series name, then category name, to that category's episodes. TreeMap keeps
     * both levels sorted, which fixes browse order and which key counts as "first" in
     * getPodcastRootItems. A successful fetch replaces the whole map at once.
     */
    private static TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> podcastCatalog = new TreeMap<>();
    /**
     * Uptime in milliseconds when the last catalog fetch was started; null until the first fetch.
     */
    private static Long lastCategoryFetchTime = null;
    /**
     * Media ID of the episode being played, or null after playChannel starts a live channel. It
     * marks the matching playable item and is added to the session metadata and playback-state
     * extras.
     */
    public static String currentPodcastMediaId = "";
    private MediaSessionCompat mediaSession;
    /**
     * Set for 1.5 s after a channel skip so repeated presses in that window are ignored.
     */
    public Boolean prevBlocked = false;
    /**
     * Set after an episode skip and cleared 1.5 s later, or 2.6 s when changeLock was busy.
     */
    public Boolean nextBlocked = false;
    /**
     * Only probed here with tryLock and released at once; if another holder has it, episode
     * changes wait 1100 ms.
     */
    public Lock changeLock = new ReentrantLock();
    public Boolean wasPlaying = false;
    /**
     * Re-entry guard for refreshStreamMetadata, cleared 200 ms after each run that gets past the
     * early returns.
     */
    private Boolean metaUpdating = false;
    /**
     * Held by the provider polling thread for its whole loop; a second start fails tryLock and
     * exits at once, so at most one loop polls.
     */
    public Lock monitorLock = new ReentrantLock();
    public static boolean carUiMode = false; // set once the car binds to the service

    /**
     * Interval, in milliseconds, for the first initialization check and each recheck.
     */
    long pollDelayMs = 200;
    /**
     * Created with the service, so its callbacks run on the main looper.
     */
    Handler uiHandler = new Handler();

    /**
     * Polls the application's initialization state every pollDelayMs: DONE selects the first
     * channel and pushes metadata and state, ERROR ends the process, and anything else reschedules
     * the check.
     */
    Runnable initCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (RadioTelveniaApplication.initState == RadioTelveniaApplication.InitState.DONE) {
                Log.d(TAG, "Waiting for initialization 3 " + RadioTelveniaApplication.initState);
                // Initialization is complete, proceed with connecting
                RadioTelveniaApplication.logEvent("ANDROID_AUTO_connect");
                // setCurrentChannel already pushes a cover update. The two notifications that
                // follow refresh the cover again and then publish the playback state.
                setCurrentChannel(RadioTelveniaApplication.getInstance().getChannels().get(0));
                notifyAndroidAutoChange(AndroidAutoIntentActionUpdateCover);
                notifyAndroidAutoChange(AndroidAutoIntentActionUpdateState);
            } else if (RadioTelveniaApplication.initState == RadioTelveniaApplication.InitState.ERROR) {
                // Initialization failed: quit
                System.exit(0);
            } else {
                // Still initializing, reschedule this check
                Log.d(TAG, "Waiting for initialization 2 " + RadioTelveniaApplication.initState);
                // Self-rescheduling; onDestroy removes this callback so polling stops with the
                // service.
                uiHandler.postDelayed(this, pollDelayMs);
            }
        }
    };

    // --- Volley Listeners ---
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Failures are only logged and the session keeps whatever metadata it had. A
            // NullPointerException while building the message is caught rather than escaping into
            // Volley's delivery.
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + " " + error.toString());
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    // Used to get Meta Data
    private Response.Listener<JSONObject> metadataListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // Without a channel or provider URL, the response is applied as is. With a provider,
            // it is parsed in provider format; if that yields no cover URL, a song-info lookup
            // supplies one. If the parse yields null, the response is applied without a lookup.
            try {
                if (PlaybackFragment.currentChannel == null || PlaybackFragment.currentChannel.metadataProviderUrl.equals(""))
                    applyMetadata(response);
                else {
                    try {
                        SongInfo song = SongInfo.fromJson(response, true);
                        if (song != null && song.coverUrl.equals(""))
                            fetchSongCover(song.artist, song.title, response);
                        else applyMetadata(response);
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Looks up song details for an artist and title through the channel's song-info provider and
     * applies the answer as the current song. The error listener clears currentSong, so the next
     * cover update falls back to the channel and station names.
     */
    private void fetchSongInfo(String artist, String title, boolean force) {
        Response.Listener<JSONObject> responseListener =
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "Get Response " + response.toString());

                        applyMetadata(response);
                    }
                };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(TAG, getString(R.string.connection_error_msg) + " " + error.toString());
                    PlaybackFragment.currentSong = null;
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };

        // Unless force is set, repeated identical tags cost no request. For example, with
        // currentSong "A"/"T", a call with "A"/"T" returns here, while "A"/"U" fetches. Artist and
        // title must be non-null for these comparisons.
        if (PlaybackFragment.currentSong != null && artist.equals(PlaybackFragment.currentSong.artist) && title.equals(PlaybackFragment.currentSong.title) && !force) {
            Log.d(TAG, "volleyGetSongInfo song doesn't change");
            return;
        }

        // Requires a current channel, since its songInfoProvider selects the lookup service.
        String url = RemoteConfig.getSongInfoUrl(artist, title, PlaybackFragment.currentChannel.songInfoProvider);
        Log.d(TAG, "volleyGetSongInfo GetUrl " + url);
        RadioTelveniaApplication.requestJson(url, responseListener, errorListener);
    }

    /**
     * Issues a single request to the channel's provider URL. The monitor thread calls it every 15
     * seconds while the stream plays. With no current channel, the NullPointerException is caught
     * and nothing is requested.
     */
    private void fetchMetadataProvider() {
        // an episode keeps the live channel current: its now-playing must not replace the episode
        if (PlaybackFragment.isPodcast())
            return;
        try {
            String url = PlaybackFragment.currentChannel.metadataProviderUrl;

            Log.d(TAG, "volleyGetMetadataProvider GetUrl " + url);
            RadioTelveniaApplication.requestJson(url, metadataListener, errorListener);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Used when the provider response has no cover. The song-info answer is parsed in non-provider
     * format only to take its cover URL; artist and title still come from providerResponse.
     * Without a current channel no request is made, and that provider response is not applied.
     */
    private void fetchSongCover(String artist, String title, JSONObject providerResponse) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    SongInfo songInfo = SongInfo.fromJson(response, false);
                    Log.d(TAG, "volleyGetSongCover 5 song_.coverurl " + songInfo.coverUrl);
                    applyMetadataWithTitle(providerResponse, songInfo.coverUrl);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };

        try {
            Log.d(TAG, "volleyGetSongCover 4 ");
            AppConfig channel = PlaybackFragment.currentChannel;
            if (channel != null) {
                RadioTelveniaApplication.requestJson(RemoteConfig.getSongInfoUrl(artist, title, channel.songInfoProvider), listener, errorListener);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    // --- Helper Methods ---
    private void requestSongInfo(String artist, String title) {
        // Non-forced, so an unchanged artist and title are skipped.
        fetchSongInfo(artist, title, false);
    }

    /**
     * Downloads the catalog from the podcast section URL. A successful parse replaces
     * podcastCatalog, while a parse error keeps the old one. The timestamp is taken before the
     * request, so a failed request with a non-empty catalog still starts the hour-long wait.
     */
    private void fetchPodcastCategories(Boolean force) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Parsing into a new map and assigning it in one step means readers see either
                    // the old catalog or the new one.
                    podcastCatalog = PodcastCategory.parseCatalog(response);
                } catch (JSONException | IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
                } catch (NullPointerException | IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };

        // refresh at most once an hour unless forced
        long now = SystemClock.uptimeMillis();
        // The hour window applies only to a non-empty catalog when force is false. Example: last
        // fetch at uptime 10,000,000 ms; a call at 12,000,000 returns, while a call at 13,600,001
        // fetches again. Uptime does not advance in deep sleep.
        if (!podcastCatalog.isEmpty() && !force) {
            Long lastFetch = lastCategoryFetchTime;
            if (lastFetch != null && now <= lastFetch + 3600000L)
                return;
        }
        lastCategoryFetchTime = now;

        AppConfig podcastConfig = RadioTelveniaApplication.getInstance().getPodcastSection();
        // Without a podcast section or URL, nothing is requested, yet lastCategoryFetchTime has
        // already moved.
        if (podcastConfig != null && podcastConfig.url != null) {
            Log.d(TAG, "volleyGetMainPodcastCategories GetUrl " + podcastConfig.url);
            RadioTelveniaApplication.requestJson(podcastConfig.url, listener, errorListener);
        }
    }

    /**
     * Reads now-playing from the stream itself when the channel has no metadata provider. It tries
     * ICY StreamTitle first, then Ogg comments, then the HLS info tag, and hands the artist and
     * title to requestSongInfo. A null channel, as during an episode, passes the first two checks.
     */
    @Override
    public void refreshStreamMetadata() {
        //if we have metadata provider in place we don't need to parse tag data
        if (PlaybackFragment.currentChannel != null && !PlaybackFragment.currentChannel.metadataProviderUrl.equals(""))
            return;

        Log.d(TAG, "dometa 2");
        if (PlaybackFragment.currentChannel != null && !PlaybackFragment.currentChannel.metadataEnabled) {
            Log.d(TAG, "dometa 2a return");
            return;
        }
        // Calls arriving while the guard is set return here, so bursts of tag events within 200 ms
        // produce one lookup.
        if (metaUpdating) {
            Log.d(TAG, "dometa 2b return");
            return;
        }

        metaUpdating = true;

        String meta = (String) BASS.BASS_ChannelGetTags(MyBass.getStreamHandle(), BASS.BASS_TAG_META);
        if (meta != null) {
            Log.d(TAG, "dometa 2a meta " + meta);

            String track = "";
            String artist = "";
            // "StreamTitle='" is 13 characters, so +13 is where the value starts.
            if (meta.indexOf("StreamTitle='") >= 0) {
                try {
                    // Example: "StreamTitle='Artist~Title~x';" splits into "Artist", "Title" and
                    // "x';"; with more than two parts, the first two are taken. Two parts or fewer
                    // fall through to the " - " form.
                    String[] fields = meta.substring(meta.indexOf("StreamTitle='") + 13).split("~");

                    if (fields.length > 2) {
                        artist = fields[0];
                        track = fields[1];
                        Log.d(TAG, "dometa 2b meta " + artist + " " + track);
                    } else {
                        // Example: "StreamTitle='Artist - Song';" gives "Artist" (up to the first
                        // " - ") and "Song" (up to "';"). Without " - ", indexOf returns -1,
                        // substring throws, and the catch below supplies fallback names.
                        artist = meta.substring(meta.indexOf("StreamTitle='") + 13, meta.indexOf(" - ", meta.indexOf("StreamTitle='") + 13));
                        track = meta.substring((meta.indexOf(" - ")) + 3, meta.indexOf("';", meta.indexOf("StreamTitle='") + 13));
                        Log.d(TAG, "dometa 2c meta " + artist + " " + track);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    // Fallback puts the channel name (currentTrackName) in artist and the channel
                    // subtitle (currentStationName) in track, the same pair used below for empty
                    // or missing tags.
                    artist = PlaybackFragment.currentTrackName;
                    track = PlaybackFragment.currentStationName;
                    Log.e(TAG, e.toString());
                }

                track = StringCleaner.clean(track);
                artist = StringCleaner.clean(artist);

                // Only when both cleaned values are empty; one empty field is kept as is.
                if (track.isEmpty() && artist.isEmpty()) {
                    artist = PlaybackFragment.currentTrackName;
                    track = PlaybackFragment.currentStationName;
                }
            } else {
                artist = PlaybackFragment.currentTrackName;
                track = PlaybackFragment.currentStationName;
            }

            requestSongInfo(artist, track);
        } else {
            // Ogg comment tags
            String[] comments = (String[]) BASS.BASS_ChannelGetTags(MyBass.getStreamHandle(), BASS.BASS_TAG_OGG);
            // Each comment is "KEY=value". Keys match case-insensitively ("artist=" is 7
            // characters, "title=" is 6), and a later matching line overwrites an earlier one. A
            // missing title takes the station subtitle, and a missing artist takes the channel
            // name.
            if (comments != null) {
                String artist = null;
                String title = null;
                for (String line : comments) {
                    if (line.regionMatches(true, 0, "artist=", 0, 7)) {
                        artist = line.substring(7);
                    } else if (line.regionMatches(true, 0, "title=", 0, 6)) {
                        title = line.substring(6);
                    }
                }
                if (title != null)
                    title = StringCleaner.clean(title);
                else title = PlaybackFragment.currentStationName;

                if (artist != null)
                    artist = StringCleaner.clean(artist);
                else artist = PlaybackFragment.currentTrackName;

                requestSongInfo(artist, title);
            } else {
                // HLS EXTINF tag ("duration,title")
                String infoTags = (String) BASS.BASS_ChannelGetTags(MyBass.getStreamHandle(), 81920);
                if (infoTags != null) {
                    // Only the text after the first comma is kept: "10,Some Song" gives the title
                    // "Some Song", paired with the channel name. A comma at position 0, or none,
                    // sends nothing.
                    int commaPos = infoTags.indexOf(',');
                    if (commaPos > 0) {
                        String artistInfo = infoTags.substring(commaPos + 1);
                        requestSongInfo(PlaybackFragment.currentTrackName, StringCleaner.clean(artistInfo));
                    }
                }
            }
        }

        // Runs after every pass that got this far, including one that found no tags, so the guard
        // cannot stay set.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                metaUpdating = false;
            }
        }, 200);
    }

    @Override
    public void showPlayingUi() {
        // For an episode, the episode cover and names are published first. Provider polling then
        // starts only if the current channel has a provider URL.
        refreshPodcastUi();
        startMetadataMonitor();
    }

    @Override
    public void showError(String message) {
    }

    @Override
    public void resetPlayerUi() {
    }

    @Override
    public void showLoadingUi() {
        // Posted to the main looper, so session updates and the shared starting flag are changed
        // on one thread whatever thread reports the state.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setPlayGraphic");
                notifyAndroidAutoChange(AndroidAutoIntentActionUpdateState);
                // Loading and stopped both clear playerStarting. Buffering sets it, so a press during
                // buffering counts as a stop.
                MyBass.monitorEnd = MyBass.playerStarting = Boolean.FALSE;
            }
        });
    }

    @Override
    public void showStoppedUi() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setStopGraphic");
                notifyAndroidAutoChange(AndroidAutoIntentActionUpdateState);
                MyBass.monitorEnd = MyBass.playerStarting = Boolean.FALSE;
            }
        });
    }

    @Override
    public void checkAutoPlay(int mode) {

    }

    @Override
    public void setBuffering(Boolean buffering) {
        // The buffering argument is not read; either value publishes the state and sets both flags
        // to TRUE.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setBufferingGraphic");
                notifyAndroidAutoChange(AndroidAutoIntentActionUpdateState);
                MyBass.monitorEnd = MyBass.playerStarting = Boolean.TRUE;
            }
        });
    }

    @Override
    public void togglePlayback() {
        // Run the check on the UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int isActive = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
                Log.d(TAG, "play step 0 isActive " + isActive);
                // && binds tighter than ||, so this reads "(neither stopped nor paused) or
                // playerStarting". While playerStarting is TRUE, a press always takes the stop/pause
                // branch, even before the stream reports playing.
                if (isActive != BASS.BASS_ACTIVE_STOPPED && isActive != BASS.BASS_ACTIVE_PAUSED || MyBass.playerStarting) {
                    Log.d(TAG, "play step 2 stopMusic");
                    // Episodes are paused, keeping their position; live channels are stopped.
                    if (PlaybackFragment.isPodcast()) {
                        Log.d(TAG, "playMusic pauseMusic");
                        MyBass.instance.pause();
                    } else {
                        Log.d(TAG, "playMusic stopMusic");
                        MyBass.instance.stop();
                    }
                } else {
                    Log.d(TAG, "play step 1 playMusicService");
                    // Set before play so that a second press during startup takes the stop branch
                    // above.
                    MyBass.playerStarting = Boolean.TRUE;
                    MyBass.instance.play();
                }
            }
        });
    }

    /**
     * Debounced channel skip: once it runs, further calls are ignored for 1.5 s. The finally block
     * schedules the release even if skipChannel throws, so the block cannot become permanent.
     */
    public void skipChannelOnce(int amount) {
        if (prevBlocked)
            return;

        try {
            prevBlocked = true;
            skipChannel(amount);
        } finally {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prevBlocked = false;
                }
            }, 1500);
        }
    }

    @Override
    public void finishPlayback(int direction, boolean ended) {
        // Ignored while a previous episode change is still in its blocking window.
        if (nextBlocked)
            return;

        //prevent next button clicking too quickly
        long delayMillis = 0;
        // tryLock is only a probe. If it succeeds the lock is released at once and the change
        // starts with no delay; otherwise the change waits 1100 ms, and the block lasts 1100 +
        // 1500 = 2600 ms instead of 1500.
        if (changeLock.tryLock()) {
            changeLock.unlock();
        } else {
            delayMillis = 1100;
        }

        try {
            nextBlocked = true;
            performSkip(direction, ended, delayMillis);
        } finally {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextBlocked = false;
                }
            }, (delayMillis + 1500));
        }
    }

    /**
     * Acts only when an episode list is set; setCurrentChannel clears it, so during live radio
     * this does nothing. The stream stops now, and the next episode loads after delayMillis. The
     * ended flag is not read here.
     */
    private void performSkip(int direction, boolean ended, long delayMillis) {
        if (PodcastDetailsFragment.podcasts != null) {
            // Captured before stop(), which would otherwise report the stream as inactive.
            wasPlaying = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
            MyBass.instance.stop();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // wrap around at both ends of the episode list
                    PodcastDetailsFragment.position = PodcastDetailsFragment.position + direction;
                    // Wraps at both ends. With 5 episodes, position 4 plus 1 becomes 0, and
                    // position 0 minus 1 becomes 4.
                    if (PodcastDetailsFragment.position > PodcastDetailsFragment.podcasts.size() - 1) {
                        PodcastDetailsFragment.position = 0;
                    } else if (PodcastDetailsFragment.position < 0) {
                        PodcastDetailsFragment.position = PodcastDetailsFragment.podcasts.size() - 1;
                    }
                    RadioTelveniaApplication.currentPodcast = PodcastDetailsFragment.podcasts.get(PodcastDetailsFragment.position);
                    // Updated with the episode so the browse list and the session extras point at
                    // the new item.
                    currentPodcastMediaId = RadioTelveniaApplication.currentPodcast.mediaId;
                    MyBass.instance.setUrl(RadioTelveniaApplication.currentPodcast.mediaUrl);
                    MyBass.instance.play();
                }
            }, delayMillis);
        }
    }

    /**
     * The amount is used as a direction: +1 for the next episode, -1 for the previous one.
     */
    public void skipTrack(int amount) {
        finishPlayback(amount, false);
    }


    /**
     * Previous-button rule for episodes: a stopped stream goes to the previous episode. A playing
     * or paused one restarts from the beginning if at least 2 s have played; otherwise it goes
     * back. Example: at 30 s it restarts, at 1.5 s it moves to the previous episode.
     */
    public void restartOrPrevious() {
        if (BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_STOPPED) { //don't restart podcast if it's stopped
            skipTrack(-1);
            return;
        }

        // The byte position is converted to seconds by BASS for the current stream's format.
        long position = BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), BASS.BASS_POS_BYTE);
        double posSecs = BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(), position);
        if (posSecs >= 2) {
            BASS.BASS_ChannelSetPosition(MyBass.getStreamHandle(), 0L, BASS.BASS_POS_BYTE);
        } else {
            skipTrack(-1);
        }
    }

    /**
     * Live channel skip, limited to "AudioLive" channels and only when not playing an episode. It
     * wraps to the first or last channel rather than using modulo: with 3 channels, index 2 plus 1
     * gives 0, and index 0 minus 1 gives 2.
     */
    private void skipChannel(int amount) {
        if (PlaybackFragment.isPodcast() || !PlaybackFragment.currentChannel.type.equals("AudioLive"))
            return;

        ArrayList<AppConfig> channels = RadioTelveniaApplication.getInstance().getChannels();
        if (channels.size() <= 1) //nowhere to go
            return;

        for (int i = 0; i < channels.size(); i++) {
            // The first channel equal to the current one is the starting point; if none matches,
            // nothing happens.
            if (PlaybackFragment.currentChannel.equals(channels.get(i))) {
                int pos = i + amount;
                if (amount > 0) {
                    if (pos > channels.size() - 1)
                        pos = 0;
                } else {
                    if (pos < 0)
                        pos = channels.size() - 1;
                }
                setCurrentChannel(channels.get(pos));
                // The old stream is stopped unless paused, and then the new URL is played.
                if (!MyBass.isPaused())
                    BASS.BASS_ChannelStop(MyBass.getStreamHandle());
                MyBass.instance.playUrl(channels.get(pos).streamUrl, false);
                return;
            }
        }
    }

    // --- Constants ---
    private static final String AndroidAutoIntentActionUpdateCover = "AndroidAutoIntentActionUpdateCover";
    /**
     * These action strings are also the selectors notifyAndroidAutoChange checks; the receiver
     * passes any received action straight to it.
     */
    private static final String AndroidAutoIntentActionUpdateState = "AndroidAutoIntentActionUpdateState";

    /**
     * Registered as a receiver action, but notifyAndroidAutoChange acts only on the two update
     * actions, so it has no effect there.
     */
    private static final String AaNotifyIntentFilter = "AndroidAutoNotifyIntentFilter";

    /**
     * Root returned by onGetRoot; onLoadChildren answers it with the Channels and Podcasts
     * folders.
     */
    private static final String RADIOXDEVEL_ROOT_ID = "radioxdevel_root_570";
    private static final String RADIOXDEVEL_CHANNELS_ID = "radioxdevel_channels_id";
    private static final String RADIOXDEVEL_PODCASTS_ID = "radioxdevel_podcasts_id";
    /**
     * Media IDs are built as prefix~series[~category], joined by HIERARCHY_SPLITTER. Series or
     * category names containing "~" split into extra parts and shift the fields read back.
     */
    private static final String CATEGORY_SERIES = "podcast_series_id";
    private static final String CATEGORY_CATEGORY = "podcast_category_id";
    /**
     * onPlayFromMediaId expects episode IDs of the form podcast_id~series~category~index; those
     * IDs come from PodcastCategory.mediaId.
     */
    private static final String CATEGORY_PODCAST = "podcast_id";
    private static final String HIERARCHY_SPLITTER = "~";

    // --- MediaSession Management ---
    private void initMediaSession() {
        Log.d(TAG, "initAndroidAutoMediaSession 1");
        // Runs once. Later calls find the session and return, which matters because
        // MediaBrowserServiceCompat allows its session token to be set only once.
        if (mediaSession == null) {
            Log.d(TAG, "initAndroidAutoMediaSession 2");
            mediaSession = new MediaSessionCompat(this, getPackageName() + ".aaservice");
            setSessionToken(mediaSession.getSessionToken());
            // Transport commands from connected clients are routed to MediaSessionCallback.
            mediaSession.setCallback(new MediaSessionCallback());
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        }
    }

    // --- Session Metadata ---
    private void updateSessionMetadata(String displayTitle, String displaySubtitle, String displayDescription, long duration, long trackNumber, long trackCount) {
        Log.d(TAG, "updateAAmediaSessionMetadata");

        // Built with the framework MediaMetadata builder and converted to the compat type when
        // set. Title goes to the display title, the subtitle to the display subtitle, and the
        // description to the album.
        MediaMetadata.Builder metaDataBuilder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, displayTitle)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, displaySubtitle)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, displayDescription);

        // With no current channel, as during an episode, the previous defaultLogo is kept.
        if (PlaybackFragment.currentChannel != null)
            PlaybackFragment.defaultLogo = PlaybackFragment.currentChannel.getLogo();
        if (PlaybackFragment.currentSong != null) {
            // The cover bitmap is reloaded from the current song's URL on every metadata update.
            PlaybackFragment.logoBitmap = AppUtils.loadBitmap(PlaybackFragment.currentSong.coverUrl);
        }
        if (PlaybackFragment.defaultLogo != null) {
            metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, PlaybackFragment.defaultLogo)
                    .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlaybackFragment.defaultLogo);
        }
        Bitmap albumArt = PlaybackFragment.logoBitmap;
        // Album art prefers the song cover and falls back to the channel logo. The assignment
        // inside the condition is what swaps in the fallback.
        if ((albumArt != null || (albumArt = PlaybackFragment.defaultLogo) != null)) {
            metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt);
        }

        if (PlaybackFragment.isPodcast()) {
            // The only caller passes 0, so episodes get their length from BASS; live streams get
            // no duration.
            if (duration == 0)
                metaDataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, getPlaybackDuration());

            Log.d(TAG, "mCurrentPodcastMediaId 1 " + currentPodcastMediaId);
            if (currentPodcastMediaId != null)
                metaDataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, currentPodcastMediaId);
        }

        // The player's notification is refreshed with the session metadata.
        mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metaDataBuilder.build()));
        MyBass.instance.updateNotification();
    }

    // --- Session Playback State ---
    private void updatePlaybackState(long position) {
        try {
            Log.d(TAG, "updateAAmediaSessionPlaybackState 1");

            // Any state other than stopped or paused, such as stalled, is reported as playing.
            int isActive = BASS.BASS_ChannelIsActive(PlaybackFragment.getBassChannel());
            int state = (isActive != BASS.BASS_ACTIVE_STOPPED && isActive != BASS.BASS_ACTIVE_PAUSED) ?
                    PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;

            long allActions = PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_PAUSE;

            // Skip actions are offered for episodes, or when there is more than one channel.
            // Example: a single live channel shows only play and pause.
            long availableActions = PlaybackFragment.isPodcast() || RadioTelveniaApplication.getInstance().getChannels().size() > 1 ?
                    allActions : (allActions & ~PlaybackState.ACTION_SKIP_TO_NEXT & ~PlaybackState.ACTION_SKIP_TO_PREVIOUS);

            PlaybackState.Builder builder = new PlaybackState.Builder();
            builder.setActions(availableActions);

            // Speed 0 keeps clients from advancing the position while paused. Live streams pass -1
            // as the position, the framework's unknown-position value.
            if (PlaybackState.STATE_PAUSED == state) {
                builder.setState(state, position, 0);
                Log.d(TAG, "updateAAmediaSessionPlaybackState 2a STATE_PAUSED");
            } else {
                builder.setState(state, position, 1);
                Log.d(TAG, "updateAAmediaSessionPlaybackState 2b STATE_PLAYING");
            }

            if (currentPodcastMediaId != null) {
                Bundle extras = new Bundle();
                Log.d(TAG, "mCurrentPodcastMediaId 2 " + currentPodcastMediaId);
                // Lets clients match the playback state to the item whose ID is in
                // currentPodcastMediaId.
                extras.putString("androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID", currentPodcastMediaId);
                builder.setExtras(extras);
            }

            mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(builder.build()));
        } catch (NullPointerException e) {
            Log.d(TAG, e.toString());
        }
    }

    // --- Media Session Callback ---
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            // Play and pause decisions are made from the live BASS state in handleAaPlay and
            // handleAaPause, not from the session's last published state.
            handleAaPlay();
        }

        @Override
        public void onPause() {
            handleAaPause();
        }

        @Override
        public void onSkipToNext() {
            try {
                // Episodes skip through skipTrack, guarded by nextBlocked, and live channels
                // through skipChannelOnce, guarded by prevBlocked. Checking the flag here avoids
                // posting at all during a block, and the called methods check again.
                if (PlaybackFragment.isPodcast() && !nextBlocked) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            skipTrack(1);
                        }
                    });
                } else if (!PlaybackFragment.isPodcast() && !prevBlocked) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            skipChannelOnce(1);
                        }
                    });
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onSkipToPrevious() {
            // For episodes, previous may restart the current one instead of moving back; see
            // restartOrPrevious.
            if (PlaybackFragment.isPodcast() && !nextBlocked) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        restartOrPrevious();
                    }
                });
            } else if (!PlaybackFragment.isPodcast() && !prevBlocked) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        skipChannelOnce(-1);
                    }
                });
            }
        }

        @Override
        public void onSkipToQueueItem(long id) {
        }

        @Override
        public void onSeekTo(long pos) {
            // Not implemented
        }

        @Override
        public void onStop() {
            // A stop request is only logged and does not change playback.
            Log.d(TAG, "onStop");
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
        }

        /**
         * Plays the current channel, or the first configured channel when none is selected. An
         * empty list is caught and logged.
         */
        public void playCurrentOrDefault() {
            try {
                AppConfig audioLive = PlaybackFragment.currentChannel;
                if (audioLive == null)
                    audioLive = RadioTelveniaApplication.getInstance().getChannels().get(0);
                playChannel(audioLive);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                Log.e(TAG, e.toString());
            }
        }

        /**
         * Clears the episode ID, so no playable item stays marked as playing. setCurrentChannel
         * also resets the episode state before the old stream stops and the new URL starts.
         */
        public void playChannel(AppConfig channel) {
            try {
                currentPodcastMediaId = null;
                setCurrentChannel(channel);
                BASS.BASS_ChannelStop(MyBass.getStreamHandle());
                MyBass.instance.playUrl(channel.streamUrl, false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId 1 " + mediaId);
            // The first "~" field decides the kind. Example: "podcast_id~News~Daily~3" plays entry
            // 3 of the audio-only "Daily" list in series "News"; "2" plays the third channel from
            // getChannelItems.
            if (CATEGORY_PODCAST.equals(mediaId.split(HIERARCHY_SPLITTER)[0])) {
                Log.d(TAG, "onPlayFromMediaId 2 ");
                try {
                    // Set before the lookup, so it keeps this ID even when the lookup fails or the
                    // episode is already playing.
                    currentPodcastMediaId = mediaId;
                    String series = mediaId.split(HIERARCHY_SPLITTER)[1];
                    String category = mediaId.split(HIERARCHY_SPLITTER)[2];
                    int index = Integer.parseInt(mediaId.split(HIERARCHY_SPLITTER)[3]);

                    TreeMap<String, ArrayList<PodcastCategory>> seriesCatalog = podcastCatalog.get(series);

                    // The index refers to the list after video removal, the same list
                    // getCategoryItems showed to the car.
                    ArrayList<PodcastCategory> categoryList = filterOutVideos(seriesCatalog.get(category));

                    if (categoryList.isEmpty())
                        return;

                    Log.d(TAG, "onPlayFromMediaId 3 ");
                    PodcastCategory episode = categoryList.get(index);
                    if (episode == null)
                        return;

                    // Choosing the episode already loaded returns without restarting it.
                    if (RadioTelveniaApplication.currentPodcast != null && RadioTelveniaApplication.currentPodcast.equals(episode))
                        return;

                    Log.d(TAG, "onPlayFromMediaId 4 ");
                    // The category becomes the episode list, and the index its position, so next
                    // and previous step within this category.
                    PodcastDetailsFragment.podcasts = categoryList;
                    PodcastDetailsFragment.position = index;

                    startPodcastEpisode(episode);
                } catch (NullPointerException | NumberFormatException | IndexOutOfBoundsException e) {
                    // An index past a category that shrank since the car listed it plays nothing
                    Log.d(TAG, "onPlayFromMediaId 5 ");
                    Log.e(TAG, e.toString());
                }
            } else {
                Log.d(TAG, "onPlayFromMediaId 6 ");
                try {
                    currentPodcastMediaId = null;
                    // Channel IDs are list indexes written by getChannelItems.
                    AppConfig audioLive = RadioTelveniaApplication.getInstance().getChannels().get(Integer.parseInt(mediaId));
                    playChannel(audioLive);
                } catch (NullPointerException | NumberFormatException e) {
                    Log.d(TAG, "onPlayFromMediaId 7 ");
                    Log.e(TAG, e.toString());
                }
            }
        }

        @Override
        public void onPlayFromSearch(final String query, final Bundle extras) {
            super.onPlayFromSearch(query, extras);

            Log.d(TAG, "onPlayFromSearch 1 " + query);
            // An empty query, as in a generic "play music" request, resumes the current channel or
            // falls back to the first one.
            if (TextUtils.isEmpty(query)) {
                // The user provided generic string e.g. 'Play music'
                Log.d(TAG, "onPlayFromSearch 2 " + query);
                playCurrentOrDefault();
            } else {
                // If isn't empty: a specific query was provided.
                // Could be anything, such as a specific Artist, Album or Song title.
                String mediaFocus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
                Log.d(TAG, "onPlayFromSearch 3 mediaFocus: " + mediaFocus);
                // The artist and album focus values are only logged; the matching below uses the
                // raw query alone.
                if (TextUtils.equals(mediaFocus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
                    String artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
                    Log.d(TAG, "onPlayFromSearch 4 artist " + artist);
                } else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
                    String album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
                    Log.d(TAG, "onPlayFromSearch 5 album " + album);
                }

                //audio live
                ArrayList<AppConfig> channels = RadioTelveniaApplication.getInstance().getChannels();
                // All channels are checked for an exact case-insensitive name match before any
                // fuzzy match. With channels "Rock FM" and "Rock", the query "rock" picks "Rock"
                // even if the fuzzy match would accept "Rock FM".
                for (AppConfig channel : channels) {
                    if (query.equalsIgnoreCase(channel.name)) {
                        Log.d(TAG, "onPlayFromSearch 6a audioLive " + channel.name);
                        playChannel(channel);
                        return;
                    }
                }

                for (AppConfig channel : channels) {
                    if (PodcastCategory.fuzzyMatches(query, channel.name)) {
                        Log.d(TAG, "onPlayFromSearch 6b audioLive " + channel.name);
                        playChannel(channel);
                        return;
                    }
                }

                //podcast use case - we need to fuzzy search within nested structures
                PodcastCategory result = PodcastCategory.search(podcastCatalog, query);
                // Unlike onPlayFromMediaId, the episode list and position are left as they were.
                // When nothing matches, the current or first channel plays.
                if (result != null) {
                    Log.d(TAG, "onPlayFromSearch 7 podcast " + result.title);
                    startPodcastEpisode(result);
                } else {
                    Log.d(TAG, "onPlayFromSearch 7 podcast is null");
                    playCurrentOrDefault();
                }
            }
        }

        @Override
        public void onPrepareFromSearch(final String query, final Bundle extras) {
            // Preparation requests are only logged; nothing is buffered in advance.
            super.onPrepareFromSearch(query, extras);
            Log.d(TAG, "onPrepareFromSearch");
        }
    }

    // --- Utility Methods ---

    private MediaBrowserCompat.MediaItem buildBrowsableItem(String mediaId, String title, Uri uri) {
        // Folder item. The browsable hint is 1. The playable hint is 2 for the Channels folder
        // when there are three or fewer channels and 1 otherwise: three channels give 2, four give
        // 1.
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(mediaId);
        builder.setTitle(title);
        builder.setIconUri(uri);
        Bundle extras = new Bundle();
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", mediaId.equals(RADIOXDEVEL_CHANNELS_ID) && RadioTelveniaApplication.getInstance().getChannels().size() <= 3 ? 2 : 1);
        builder.setExtras(extras);
        return new MediaBrowserCompat.MediaItem(
                builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    private MediaBrowserCompat.MediaItem buildPlayableItem(String mediaId, String title, String subtitle, Uri uri) {
        // The subtitle text also serves as the description. The playable hint and playback extras
        // go only to the playing item, as noted below.
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(mediaId);
        builder.setTitle(title);
        builder.setSubtitle(subtitle);
        builder.setDescription(subtitle);
        builder.setIconUri(uri);
        Bundle extras = new Bundle();
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2);
        // the extras are only attached to the episode currently playing
        if (mediaId.equals(currentPodcastMediaId)) {
            extras.putLong("android.media.IS_EXPLICIT", 0);
            extras.putInt("android.media.extra.PLAYBACK_STATUS", 1);
            builder.setExtras(extras);
        }
        return new MediaBrowserCompat.MediaItem(
                builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Returns a new list of entries whose mediaType lacks "video"; the match is case-sensitive and
     * the input list is unchanged. A null list or mediaType throws NullPointerException, which
     * both callers catch.
     */
    private ArrayList<PodcastCategory> filterOutVideos(ArrayList<PodcastCategory> podcasts) {
        ArrayList<PodcastCategory> audioOnly = new ArrayList<>();
        for (PodcastCategory podcast : podcasts) {
            if (!podcast.mediaType.contains("video")) {
                audioOnly.add(podcast);
            }
        }
        return audioOnly;
    }

    /**
     * Expects the stream to be stopped already, as startPodcastEpisode does. Setting the episode
     * and its ID before play() lets player callbacks see the new episode.
     */
    private static void loadEpisode (PodcastCategory podcast){
        RadioTelveniaApplication.currentPodcast = podcast;
        // as the player does for a podcast: no live channel, so no live now-playing over the episode
        PlaybackFragment.currentChannel = null;
        currentPodcastMediaId = podcast.mediaId;
        MyBass.instance.setUrl(RadioTelveniaApplication.currentPodcast.mediaUrl);
        MyBass.instance.play();
    }

    /**
     * Stops the current stream now and loads the episode after 0 ms, or after 1100 ms when
     * changeLock is held elsewhere.
     */
    private void startPodcastEpisode(PodcastCategory podcast) {
        MyBass.instance.stop();
        wasPlaying = Boolean.TRUE;
        long delayMillis;
        if (changeLock.tryLock()) {
            delayMillis = 0;
            changeLock.unlock();
        } else {
            delayMillis = 1100;
        }
        new Handler().postDelayed(() -> loadEpisode(podcast), delayMillis);
    }

    private void applyMetadata (JSONObject response){
        // No cover override: the cover comes from the response itself.
        applyMetadataWithTitle(response, null);
    }

    /**
     * Creates the session on first use and reactivates it if a pause deactivated it. The cover
     * action publishes metadata and the state action publishes playback state; any other action
     * string does nothing.
     */
    private void notifyAndroidAutoChange (String action){
        String artist;
        String title;
        String displayDescription = "";

        Log.d(TAG, "androidAutoNotifyChange 1");

        if (mediaSession == null) {
            Log.d(TAG, "androidAutoNotifyChange 2");
            initMediaSession();
        }

        if (mediaSession != null) {
            if (!mediaSession.isActive()) {
                Log.d(TAG, "androidAutoNotifyChange 3");
                mediaSession.setActive(true);
            }

            if (action.equals(AndroidAutoIntentActionUpdateCover)) {
                long playbackDuration = 0;
                long trackNumber = -1;

                artist = (PlaybackFragment.currentSong != null) ? PlaybackFragment.currentSong.artist : PlaybackFragment.currentTrackName;
                title = (PlaybackFragment.currentSong != null) ? PlaybackFragment.currentSong.title : PlaybackFragment.currentStationName;
                try {
                    // The album line shows the channel name, or the station name from config when
                    // the channel name is empty. A NullPointerException leaves it empty.
                    displayDescription = !PlaybackFragment.currentTrackName.equals("") ? PlaybackFragment.currentTrackName : RadioTelveniaApplication.getConfig().getStationName();
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
                // The display title gets title (song title or station subtitle), and the subtitle
                // gets artist (artist or channel name).
                updateSessionMetadata(title, artist, displayDescription, playbackDuration, trackNumber, 0);
            } else if (action.equals(AndroidAutoIntentActionUpdateState)) {
                // Live streams give -1 here, the unknown-position value.
                long position = getPlaybackPosition();
                updatePlaybackState(position);
            }
        }
    }

    /**
     * The response is parsed in provider format when the channel has a provider URL. A non-null
     * imageUrl replaces the parsed cover. On a parse failure or missing channel, currentSong is
     * cleared. The finally block publishes the cover in every case, so a failure shows the
     * fallback names.
     */
    private void applyMetadataWithTitle (JSONObject response, String imageUrl){
        try {
            SongInfo songInfo = SongInfo.fromJson(response, !PlaybackFragment.currentChannel.metadataProviderUrl.equals(""));
            PlaybackFragment.currentSong = (imageUrl != null) ? songInfo.withCoverUrl(imageUrl) : songInfo;
        } catch (NullPointerException | JSONException e) {
            Log.e(TAG, e.toString());
            PlaybackFragment.currentSong = null;
        } finally {
            notifyAndroidAutoChange(AndroidAutoIntentActionUpdateCover);
        }
    }

    /**
     * Car support requires the resource string to equal the car application value and MainActivity
     * not to have disabled it. The answer is cached on first use, so a later change to either is
     * not seen.
     */
    private static boolean checkAndroidAuto (Context context){
        if (androidAutoCached == null) {
            androidAutoCached = context.getString(R.string.android_auto_meta).equalsIgnoreCase(
                    "com.google.android.gms.car.application") && !MainActivity.isAndroidAutoDisabled();
        }
        return androidAutoCached;
    }

    /**
     * On API level R and above the answer is the carUiMode flag, which onBind sets. Below that
     * level, the system UI mode must be car mode and checkAndroidAuto must pass.
     */
    public static boolean isCarMode (Context mContext){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.d(TAG, "IsCarUiMode " + carUiMode);
            return carUiMode;
        } else {
            try {
                if (checkAndroidAuto(mContext)) {
                    UiModeManager manager = (UiModeManager) mContext.getSystemService(Context.UI_MODE_SERVICE);
                    if (manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
                        Log.d(TAG, "Running in Car mode");
                        return true;
                    }
                }
                Log.d(TAG, "NOT Running on a Car mode");
                return false;
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
            return false;
        }
    }

    /**
     * The state is checked again once the post runs, and the toggle happens only if it still
     * equals the state seen when the command arrived. Example: play seen while paused, but playing
     * by then, so no toggle happens.
     */
    private void togglePlayPauseIfActive ( final int isActive){
        try {
            Log.d(TAG, "aaOnClickPlayPause 2 ");
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "aaOnClickPlayPause 3 ");
                            if (BASS.BASS_ChannelIsActive(PlaybackFragment.getBassChannel()) == isActive) {
                                Log.d(TAG, "aaOnClickPlayPause 4 " + isActive);
                                togglePlayback();
                            }
                        }
                    });
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    // --- AA Action Handlers ---
    private void handleAaPlay () {
        int isActive = BASS.BASS_ChannelIsActive(PlaybackFragment.getBassChannel());
        Log.d(TAG, "aaOnPlay 1 " + isActive);
        // Play is acted on only when the stream is stopped or paused and no start is already in
        // progress (playerStarting FALSE).
        if ((isActive == BASS.BASS_ACTIVE_STOPPED || isActive == BASS.BASS_ACTIVE_PAUSED) && !MyBass.playerStarting) {
            Log.d(TAG, "aaOnPlay 2 ");
            // Reactivated here because handleAaPause deactivates the session.
            if (!mediaSession.isActive()) {
                Log.d(TAG, "aaOnPlay 3 ");
                mediaSession.setActive(true);
            }

            togglePlayPauseIfActive(isActive);
        }
    }

    /**
     * Uses the same condition as togglePlayback's stop branch, so a pause during startup
     * (playerStarting) stops the start. The session is deactivated before the toggle.
     */
    private void handleAaPause () {
        int isActive = BASS.BASS_ChannelIsActive(PlaybackFragment.getBassChannel());
        Log.d(TAG, "aaOnPause 1 " + isActive);
        if (isActive != BASS.BASS_ACTIVE_STOPPED && isActive != BASS.BASS_ACTIVE_PAUSED || MyBass.playerStarting) {
            Log.d(TAG, "aaOnPause 2 " + isActive);
            mediaSession.setActive(false);
            togglePlayPauseIfActive(isActive);
        }
    }

    // --- Broadcast Receiver ---
    private BroadcastReceiver mReceiver;

    /**
     * The receiver forwards each action string to notifyAndroidAutoChange. LocalBroadcastManager
     * delivers only broadcasts sent within this process, and onDestroy unregisters the receiver.
     */
    private void registerAndroidAutoReceiver () {
        Log.d(TAG, "registerAAReceiver");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                final String action = intent.getAction();
                if (action != null) {
                    notifyAndroidAutoChange(action);
                }
            }
        };

        IntentFilter mIntentFilter = new IntentFilter(AaNotifyIntentFilter);
        mIntentFilter.addAction(AndroidAutoIntentActionUpdateCover);
        mIntentFilter.addAction(AndroidAutoIntentActionUpdateState);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, mIntentFilter);
    }

    // --- List Item Builders ---
    public static List<MediaBrowserCompat.MediaItem> getChannelItems () {
        // Each item's media ID is its list index as text, read back by onPlayFromMediaId. A
        // channel list that changes between listing and playing shifts what an index selects.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        try {
            ArrayList<AppConfig> channels = RadioTelveniaApplication.getInstance().getChannels();
            for (int i = 0; i < channels.size(); i++) {
                MediaBrowserCompat.MediaItem item =
                        new MediaBrowserCompat.MediaItem(
                                new MediaMetadataCompat.Builder()
                                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(i))
                                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "")
                                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, channels.get(i).name)
                                        .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, channels.get(i).getLogo())
                                        .build().getDescription(),
                                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                mediaItems.add(item);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }

        return mediaItems;
    }

    public List<MediaBrowserCompat.MediaItem> getSeriesItems (String series){
        // One folder per category in the series, with the first episode's category image as its
        // icon. An unknown series hits the caught NullPointerException and returns an empty list.
        // An empty episode list throws IndexOutOfBoundsException, which onLoadChildren turns into
        // an empty result.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        TreeMap<String, ArrayList<PodcastCategory>> seriesCatalog = podcastCatalog.get(series);
        try {
            for (String key : seriesCatalog.keySet()) {
                Uri iconUri = Uri.parse(seriesCatalog.get(key).get(0).categoryImageUrl);
                MediaBrowserCompat.MediaItem item = buildBrowsableItem(CATEGORY_CATEGORY + HIERARCHY_SPLITTER + series + HIERARCHY_SPLITTER + key, key, iconUri);
                mediaItems.add(item);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }

        return mediaItems;
    }

    public List<MediaBrowserCompat.MediaItem> getRootItems () {
        // The Channels folder is always listed; the Podcasts folder only when a podcast section
        // exists.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        MediaBrowserCompat.MediaItem item = buildBrowsableItem(RADIOXDEVEL_CHANNELS_ID, getString(R.string.play_channels).toUpperCase(), null);
        mediaItems.add(item);

        if (RadioTelveniaApplication.getInstance().getPodcastSection() != null) {
            item = buildBrowsableItem(RADIOXDEVEL_PODCASTS_ID, getString(R.string.podcast).toUpperCase(), null);
            mediaItems.add(item);

            // The forced fetch is asynchronous. Until it completes, browsing Podcasts finds an
            // empty catalog and lists nothing.
            if (podcastCatalog.size() == 0)
                fetchPodcastCategories(true);
        }

        return mediaItems;
    }

    public List<MediaBrowserCompat.MediaItem> getCategoryItems (String series, String category){
        // Lists audio-only episodes. The short description is preferred over the full one, and the
        // image URL over the thumbnail when non-empty. Item IDs are the episodes' own media IDs.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        TreeMap<String, ArrayList<PodcastCategory>> seriesCatalog = podcastCatalog.get(series);
        try {
            ArrayList<PodcastCategory> categoryList = filterOutVideos(seriesCatalog.get(category));
            for (int i = 0; i < categoryList.size(); i++) {
                PodcastCategory podcast = categoryList.get(i);
                String description = !podcast.shortDescription.equals("") ? podcast.shortDescription : podcast.description;
                String iconUri = !podcast.imageUrl.equals("") ? podcast.imageUrl : podcast.thumbnailUrl;

                MediaBrowserCompat.MediaItem item = buildPlayableItem(podcast.mediaId, podcast.title, description, Uri.parse(iconUri));
                mediaItems.add(item);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }

        return mediaItems;
    }

    public List<MediaBrowserCompat.MediaItem> getPodcastRootItems () {
        // A single series is flattened so its categories appear directly. With two or more series,
        // each becomes a folder. An empty catalog yields an empty list.
        if (podcastCatalog.size() == 1) {
            String series = (String) podcastCatalog.keySet().toArray()[0];
            return getSeriesItems(series);
        } else {
            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            try {
                for (String key : podcastCatalog.keySet()) {
                    Log.d(TAG, "key: " + key + "; Value: " + String.valueOf(podcastCatalog.get(key)));
                    TreeMap<String, ArrayList<PodcastCategory>> seriesCatalog = podcastCatalog.get(key);
                    // The icon is the first episode of the alphabetically first category;
                    // toArray()[0] on a TreeMap key set is its smallest key.
                    Uri iconUri = Uri.parse(seriesCatalog.get((String) seriesCatalog.keySet().toArray()[0]).get(0).categoryImageUrl);
                    MediaBrowserCompat.MediaItem item = buildBrowsableItem(CATEGORY_SERIES + HIERARCHY_SPLITTER + key, key, iconUri);
                    mediaItems.add(item);
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
            return mediaItems;
        }
    }


    // --- IBinder Lifecycle ---
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Set on every bind, before the checks below, so on API level R and above isCarMode
        // returns true from here on.
        carUiMode = true;
        try {
            Log.d(TAG, "car step 1 " + isCarMode(getApplicationContext()));
            if (checkAndroidAuto(getApplicationContext()) && isCarMode(getApplicationContext())) {
                if (MainActivity.getInstance() != null){
                    Log.d(TAG, "onCreate 2 finish MainActivity");
                    MainActivity.getInstance().finish();
                    // The player tied to the finished activity is dropped before this service
                    // creates its own.
                    MyBass.instance = null;
                }

                initMediaSession();
                registerAndroidAutoReceiver();
                Log.d(TAG, "car step 2");

                // This service is both the player's context and its PlayerCallback; the player
                // also gets the session.
                MyBass.instance = new MyBass(this, this, mediaSession);
                MyBass.instance.init();

                // Schedule the check to wait for initialization
                uiHandler.postDelayed(initCheckRunnable, pollDelayMs);
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "car step 1b");
            Log.e(TAG, e.toString());
        }
        // The browser binder is returned whether or not the car setup ran.
        return super.onBind(intent);
    }

    @Override
    public void onCreate () {
        super.onCreate();
        Log.d(TAG, "car step 0 ");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // The pending poll is removed first, so initialization can no longer select a channel on a
        // torn-down service, before the receiver, session and player are released.
        uiHandler.removeCallbacks(initCheckRunnable);
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        if (mediaSession != null) {
            mediaSession.release();
        }

        MyBass.release();
    }

    // --- MediaBrowser Methods ---
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Log.d(TAG, "onGetRoot: clientPackageName " + clientPackageName + "; clientUid " + clientUid);

        // Every caller gets the same root; the client package and uid are only logged.
        return new BrowserRoot(RADIOXDEVEL_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        try {
            Log.d(TAG, "onLoadChildren parentMediaId " + parentId);
            List<MediaBrowserCompat.MediaItem> mediaItems;

            // Fixed IDs are checked before the prefixed ones, and prefixed IDs are split on "~".
            // Any other ID returns without sending a result.
            if (RADIOXDEVEL_ROOT_ID.equals(parentId)) mediaItems = getRootItems();
            else if (RADIOXDEVEL_CHANNELS_ID.equals(parentId))
                mediaItems = getChannelItems();
            else if (RADIOXDEVEL_PODCASTS_ID.equals(parentId))
                mediaItems = getPodcastRootItems();
            else if (CATEGORY_SERIES.equals(parentId.split(HIERARCHY_SPLITTER)[0])) { //a podcast series
                String series = parentId.split(HIERARCHY_SPLITTER)[1];
                mediaItems = getSeriesItems(series);
            } else if (CATEGORY_CATEGORY.equals(parentId.split(HIERARCHY_SPLITTER)[0])) {
                String series = parentId.split(HIERARCHY_SPLITTER)[1];
                String category = parentId.split(HIERARCHY_SPLITTER)[2];
                mediaItems = getCategoryItems(series, category);
            } else {
                return;
            }

            result.sendResult(mediaItems);
        } catch (Exception  e) {
            Log.e(TAG, e.toString());
            result.sendResult(new ArrayList<>());
        }
    }

    // --- Playback and Position Helpers ---
    public long getPlaybackDuration () {
        if (PlaybackFragment.isPodcast()) {
            long lengthInBytes = BASS.BASS_ChannelGetLength(PlaybackFragment.getBassChannel(), BASS.BASS_POS_BYTE);
            double lengthInSeconds = BASS.BASS_ChannelBytes2Seconds(PlaybackFragment.getBassChannel(), lengthInBytes);
            // The cast binds to the seconds before the multiplication, so whole seconds are kept:
            // 12.7 s becomes 12000 ms. Live streams report 0.
            return (long) lengthInSeconds * 1000;
        }
        return 0;
    }

    public long getPlaybackPosition () {
        if (PlaybackFragment.isPodcast()) {
            long positionInBytes = BASS.BASS_ChannelGetPosition(PlaybackFragment.getBassChannel(), BASS.BASS_POS_BYTE);
            double positionInSeconds = BASS.BASS_ChannelBytes2Seconds(PlaybackFragment.getBassChannel(), positionInBytes);
            // Truncated to whole seconds the same way; live streams get -1.
            return (long) positionInSeconds * 1000;
        }
        return -1;
    }

    @Override
    public void refreshPodcastUi () {
        // Only episodes get this refresh; live metadata comes from tags or the provider.
        if (PlaybackFragment.isPodcast()) {
            new Handler(Looper.getMainLooper())
                    .post(() -> refreshCoverInfo());
        }
    }

    private void refreshCoverInfo () {
        // Builds the current song from the episode: author, or the podcast label when the author
        // is empty, as artist; episode title as title; episode image as cover. currentPodcast must
        // be set.
        PlaybackFragment.currentSong = SongInfo.Builder.create((RadioTelveniaApplication.currentPodcast.author != null && !RadioTelveniaApplication.currentPodcast.author.equals("")) ? RadioTelveniaApplication.currentPodcast.author : getString(R.string.podcast), RadioTelveniaApplication.currentPodcast.title).setCoverUrl(RadioTelveniaApplication.currentPodcast.imageUrl).build();
        notifyAndroidAutoChange(AndroidAutoIntentActionUpdateCover);
    }

    /**
     * Runs only when the current channel has a provider URL. A background thread fetches, sleeps
     * 15 s, and repeats while the stream is playing; do-while means at least one fetch. Example:
     * playing from 0 s and stopped at 20 s gives fetches at 0 and 15 s, and the loop ends at 30 s.
     */
    public void startMetadataMonitor() {
        String providerUrl = PlaybackFragment.currentChannel != null ? PlaybackFragment.currentChannel.metadataProviderUrl : "";
        Log.d(TAG, "startMetadataProviderMonitoring 1 " + providerUrl);
        if (providerUrl.equals(""))
            return;
        Log.d(TAG, "startMetadataProviderMonitoring 2");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (monitorLock.tryLock()) {
                    try {
                        do {
                            fetchMetadataProvider();
                            // Sleep for the desired interval (here: 15 seconds)
                            try {
                                Thread.sleep(15000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                        while (BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING);
                    } finally {
                        monitorLock.unlock();
                    }
                }
            }
        };
        // Start the thread
        new Thread(runnable).start();
    }

    /**
     * A null channel is ignored. Otherwise the channel and its name and subtitle become current,
     * and song, cover, episode, episode list and position are cleared; the cleared list is what
     * makes performSkip a no-op on live radio. The new cover is then published.
     */
    public void setCurrentChannel(AppConfig channel) {
        if (channel == null)
            return;

        PlaybackFragment.currentChannel = channel;
        PlaybackFragment.currentTrackName = channel.name;
        PlaybackFragment.currentStationName = channel.subtitle;
        PlaybackFragment.currentSong = null;
        PlaybackFragment.logoBitmap = null;
        RadioTelveniaApplication.currentPodcast = null;
        PodcastDetailsFragment.podcasts = null;
        PodcastDetailsFragment.position = 0;
        notifyAndroidAutoChange(AndroidAutoIntentActionUpdateCover);
    }
}

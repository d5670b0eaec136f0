/*
 * Plays one network audio stream, either a live station or a podcast, through the BASS library and
 * keeps the notification, media session, car and Bluetooth displays and audio focus in step with
 * it. A play request goes from playMusicService to playUrl, which may hand off to a video activity
 * and otherwise either plays at once or starts PlayService; the service calls startPlayback on the
 * static instance and goes foreground. playMusic then runs UrlPlayer on a worker thread, which
 * opens or resumes the stream, attaches sync callbacks and broadcasts a request to go foreground.
 * The sync procs and stallTimer react to metadata, stalls, stream end and download end by
 * refreshing the UI, retrying or stopping, and stopPlayback broadcasts the request to leave
 * foreground. Most state is static and shared between the service, the worker and the player, so
 * init must run before any playback and instance must be non-null before the service or the worker
 * starts playback.
 */
package com.telvenia.radioxdevel.utils;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.un4seen.bass.BASS;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MyAndroidAutoMusicService;
import com.telvenia.radioxdevel.NotificationIntentService;
import com.telvenia.radioxdevel.NotificationPlayerActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import app.ui.PlaybackFragment;
import model.AppConfig;
import util.AppUtils;
import util.RemoteConfig;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * One player object whose stream handle, context, media session and flags are static, so
 * PlayService, BackupWorker and the static helpers reach the current player only through instance.
 */
public class MyBass {

    private static final String TAG = "MyBass";
    public NotificationManager notificationManager;

    /**
     * Every UI change goes through this callback; release(owner) compares it by identity to decide
     * whether this player belongs to a given owner.
     */
    PlayerCallback callback;

    private String url;
    /**
     * Read from AudioManager in init; buildNotification unboxes it, so init must run before a
     * notification is built or a null here throws.
     */
    public static Integer volume;
    public static Integer volumeStep = 5;
    /**
     * Set true by PlayService.onStartCommand and false on its failure or in stopPlayback; playUrl
     * reads it to choose between playing directly and starting the service.
     */
    public static Boolean serviceRunning = false;
    /**
     * True after startForeground has been called; the stop receiver reads it to decide whether the
     * service should stop itself.
     */
    public static Boolean foregroundActive = false;
    public static  Boolean playerStarting = false;
    /**
     * Gates the reconnect loop in endSyncRunnable: while false the loop resets its counter instead
     * of checking the network.
     */
    public static  Boolean monitorEnd = false;
    /**
     * Set true by downloadSyncProc when a live download ends; endSyncProc reads it to choose the
     * reconnect loop over a plain stop, and endSyncRunnable overwrites it with the result of each
     * network check.
     */
    private Boolean connectionLost = false;
    /**
     * Written by the constructor and shared by the static helpers, so the most recently
     * constructed player's context is the one all of them use.
     */
    private static Context appContext;
    public static  AudioManager audioManager ;
    public static Integer maxVolume;
    public  static  MyBass instance;
    /**
     * Music volume from before ducking; null means there is nothing to restore on focus gain.
     */
    private Integer savedVolume;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the object, so the
     * constructor must run on a looper thread; stallTimer is posted here.
     */
    Handler handler = new Handler();
    /**
     * Zero means no stream is open; play replaces it only under lock and only for the newest open
     * request.
     */
    private static int streamHandle;
    static MediaSessionCompat mediaSession;
    private static PlayType playType = null;
    /**
     * Channel state captured at the last focus loss, so a later focus gain resumes only if the
     * stream had been playing.
     */
    private int activeState;

    private static String lastTitle = "";
    private static String lastArtist = "";
    private static String lastAlbum = "";
    /**
     * Starts at -1 so the first updatePlaybackState call differs from both PAUSED and PLAYING and
     * always publishes a state.
     */
    private static int playbackState = -1;

    public enum PlayType {
        STREAM,
        PODCAST
    };

    // audio focus
    AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                Log.d(TAG, "AUDIOFOCUS focusChange " + focusChange);
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.d(TAG, "AUDIOFOCUS_GAIN");
                        int streamStatus = BASS.BASS_ChannelIsActive(getStreamHandle());
                        // Resumes only when the stream was playing at the last loss and is now
                        // stopped or paused; togglePlayback is the UI's own play/pause switch.
                        if(activeState == BASS.BASS_ACTIVE_PLAYING && (streamStatus == BASS.BASS_ACTIVE_STOPPED || streamStatus == BASS.BASS_ACTIVE_PAUSED)) {
                            callback.togglePlayback();
                        }

                        // Undoes the ducking below; clearing savedVolume afterwards keeps a second
                        // gain from setting the volume again.
                        if(savedVolume != null) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                    savedVolume,
                                    0);
                            savedVolume = null;
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Log.d(TAG, "AUDIOFOCUS_LOSS");
                        // The state is recorded before toggling so that a later gain knows whether
                        // to resume; a full loss and a transient loss are handled the same way.
                        activeState = BASS.BASS_ChannelIsActive(getStreamHandle());
                        if(activeState != BASS.BASS_ACTIVE_PLAYING) break;
                        callback.togglePlayback();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                        activeState = BASS.BASS_ChannelIsActive(getStreamHandle());
                        if(activeState != BASS.BASS_ACTIVE_PLAYING) break;
                        callback.togglePlayback();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        activeState = BASS.BASS_ChannelIsActive(getStreamHandle());
                        if(activeState == BASS.BASS_ACTIVE_PLAYING) {
                            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            // Ducking only lowers a volume above 1: volume 8 is saved as 8 and set
                            // to 1, while volume 1 or 0 is left as it is and savedVolume stays
                            // null, so nothing is restored on gain.
                            if(currentVolume > 1) {
                                savedVolume = currentVolume;
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                        1, // lower value
                                        0);
                            }
                        }
                        break;
                    default:
                        Log.d(TAG, "AUDIOFOCUS focusChange2 " +focusChange);
                        break;
                }
                }
            };

    /**
     * Writes the shared static context, media session and AudioManager, so creating a second
     * player replaces them for the first as well.
     */
    public MyBass(PlayerCallback callback, Context context, MediaSessionCompat mediaSession) {
        this.callback = callback;
        this.appContext = context;
        MyBass.mediaSession = mediaSession;
        this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Asks for permanent focus on the music stream with audioFocusListener as the listener; the
     * result is only logged and returned.
     */
    private int requestAudioFocus() {
        // Ask permission for audio focus
        int result = audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG, "requestAudioFocus AUDIOFOCUS REQUEST GRANTED");
        } else {
            Log.d(TAG, "requestAudioFocus AUDIOFOCUS REQUEST NOTGRANTED " +result);
        }

        return result;
    }

    /**
     * Service that owns playback in the background: each start command begins playback, promotes
     * the service to foreground with notification 570, and listens for the start and stop
     * foreground broadcasts that UrlPlayer and stopPlayback send.
     */
    public static class PlayService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                Log.d(TAG, "play step 8");
                // Set before playback starts so that a playUrl call arriving meanwhile plays
                // directly instead of starting the service again.
                MyBass.serviceRunning = true;
                // Dereferences the static instance; a null instance throws here and is caught
                // below.
                MyBass.startPlayback();
                Log.d(TAG, "play step 10 570");
                MyBass.foregroundActive = true;
                // Integer.valueOf("570") gives 570, the id that updateNotification and
                // cancelNotification also use, so their later calls replace or remove this same
                // notification.
                startForeground(Integer.valueOf("570").intValue(), buildNotification());

                // Registration follows startForeground, so if that call throws, no receiver is
                // registered for this start.
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.example.radioplayer.startforeground");
                filter.addAction("com.example.radioplayer.stopforeground");
                LocalBroadcastManager.getInstance(this).registerReceiver(controlReceiver, filter);

            }
            catch (NullPointerException | ForegroundServiceStartNotAllowedException e) {
                // The service is left started, but serviceRunning is reset so the next playUrl
                // tries to start the service again.
                Log.e(TAG, "PlayService onStartCommand " +e.toString());
                Log.d(TAG, "buildNotificationPlayer 11");
                MyBass.serviceRunning = false;
            }

            // START_STICKY lets the system recreate the service after killing it, which runs
            // onStartCommand and so starts playback again.
            return START_STICKY;
        }

        @Override
        public void onDestroy() {
            // A later start registers the receiver again on the new service
            LocalBroadcastManager.getInstance(this).unregisterReceiver(controlReceiver);
            super.onDestroy();
        }

        final BroadcastReceiver controlReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions come from local broadcasts in this file; getAction is compared
                // without a null check, so every sender must set an action.
                if(intent.getAction().equals("com.example.radioplayer.stopforeground")) {
                    Log.d(TAG, "stopMusicService 1");
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // On API 24 and up DETACH leaves the notification visible after leaving
                        // foreground; on older versions stopForeground(true) removes it.
                        PlayService.this.stopForeground(STOP_FOREGROUND_DETACH);
                    }
                    else {
                        PlayService.this.stopForeground(true);
                    }
                    // The service stops itself when it had been foreground or on versions below
                    // API 26; otherwise it only leaves foreground and keeps running.
                    if(MyBass.foregroundActive || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        Log.d(TAG, "stopMusicService 2a");
                        PlayService.this.stopSelf();
                    }
                    else
                    {
                        Log.d(TAG, "stopMusicService 2b");
                    }
                    MyBass.foregroundActive = false;
                }
                else
                 if (intent.getAction().equals("com.example.radioplayer.startforeground")) {

                     try {
                         Log.d(TAG, "PlayService 1");

                         // The notification is rebuilt here so that it shows the current play
                         // state and track when the service returns to foreground.
                         startForeground(Integer.valueOf("570").intValue(), buildNotification());

                         MyBass.foregroundActive = true;
                     }
                     catch (NumberFormatException | ForegroundServiceStartNotAllowedException e) {
                         Log.e(TAG, e.toString());
                         Log.d(TAG, "buildNotificationPlayer 10");
                     }
                }
            }
        };

    }


    /**
     * Broadcasts a cover update when any of the three texts differs from the values held on
     * MyAndroidAutoMusicService, and a state update when playing/paused changes; a null text
     * throws at equals.
     */
    private void updateCarMetadata(String artist, String title, String album) {

        if(!artist.equals(MyAndroidAutoMusicService.lastArtist) || !title.equals(MyAndroidAutoMusicService.lastTitle) ||
                !album.equals(MyAndroidAutoMusicService.lastAlbum)) {
            MyAndroidAutoMusicService.lastArtist = artist;
            MyAndroidAutoMusicService.lastTitle = title;
            MyAndroidAutoMusicService.lastAlbum = album;

            Intent i = new Intent("AndroidAutoNotifyIntentFilter").setAction("AndroidAutoIntentActionUpdateCover");
            LocalBroadcastManager.getInstance(MyBass.appContext).sendBroadcast(i);
        }

        int state = PlaybackStateCompat.STATE_PLAYING;
        // The state is read from PlaybackFragment's channel rather than streamHandle; a stopped or
        // paused channel counts as paused.
        int channelState = BASS.BASS_ChannelIsActive(PlaybackFragment.getBassChannel());
        if(channelState == BASS.BASS_ACTIVE_STOPPED || channelState == BASS.BASS_ACTIVE_PAUSED) {
            state = PlaybackStateCompat.STATE_PAUSED;
        }

        if(state !=  MyAndroidAutoMusicService.lastPlaybackState) {
            MyAndroidAutoMusicService.lastPlaybackState = state;

            Intent i = new Intent("AndroidAutoNotifyIntentFilter").setAction("AndroidAutoIntentActionUpdateState");
            LocalBroadcastManager.getInstance(MyBass.appContext).sendBroadcast(i);
        }

    }

    /**
     * Metadata is rebuilt only when a text field changes, so a new logo alone does not reach the
     * session; duration is what is passed on as the playback position, and read and total are not
     * used.
     */
    private void updateMediaSession(String artist, String title, String album, long read, long duration, long total){

        if(!title.equals(lastTitle) || !artist.equals(lastArtist) || !album.equals(lastAlbum)) {
            lastTitle = title;
            lastArtist = artist;
            lastAlbum = album;

            MediaMetadata.Builder meta = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, album);

            // The default logo fills the art and display-icon slots, while album art prefers the
            // station logo and falls back to the default.
            if (PlaybackFragment.defaultLogo != null) {
                meta.putBitmap(MediaMetadata.METADATA_KEY_ART, PlaybackFragment.defaultLogo);
                meta.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlaybackFragment.defaultLogo);
            }
            Bitmap bitmap = PlaybackFragment.logoBitmap != null
                    ? PlaybackFragment.logoBitmap
                    : PlaybackFragment.defaultLogo;

            if (bitmap != null) {
                meta.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap);
            }

            mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(meta.build()));
        }
        updatePlaybackState(duration);
    }

    /**
     * Publishes a new state only when the paused/playing flag changes; position updates with the
     * same flag are dropped.
     */
    private void updatePlaybackState(long position) {

        int state = isPaused()
                ? PlaybackStateCompat.STATE_PAUSED
                : PlaybackStateCompat.STATE_PLAYING;

        if(state != playbackState) {
            playbackState = state;
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
            // The set of supported actions is wider when more than one channel is configured than
            // for a single channel.
            stateBuilder.setActions(RadioTelveniaApplication.getConfig().getChannels().size() > 1 ? 54: 6);

            if (PlaybackStateCompat.STATE_PAUSED == state) {
                // Speed 0 marks a paused position and 1.0 below marks normal playback, so
                // controllers can advance the position while playing.
                stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, position, 0);
                Log.d(TAG, "mediasession STATE_PAUSED");
            }

            if (PlaybackStateCompat.STATE_PLAYING == state) {
                stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, position, 1.0f);
                Log.d(TAG, "mediasession STATE_PLAYING");
            }

            mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.build()));
        }
    }

    /**
     * Fetches the AudioManager lazily if the static one is missing, and updates the media session
     * only when A2DP is on or MainActivity reports a Bluetooth connection, passing -1 as the
     * position.
     */
    private void bluetoothNotify(String artist, String title, String album){
          Log.d(TAG, "bluetoothNotifyChange 1");
        if(MyBass.audioManager == null) {
            MyBass.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        }
        Log.d(TAG, mediaSession == null ? "bluetoothNotifyChange 2a mMediaSession is NULL": "bluetoothNotifyChange 2b mMediaSession NOT NULL");
    if ( MyBass.audioManager != null && (MyBass.audioManager.isBluetoothA2dpOn() || MainActivity.isBluetoothConnected())) {
            Log.d(TAG, "bluetoothNotifyChange 3");

            updateMediaSession(artist, title, album, 0, -1, 0);
        }
    }

    /**
     * Stores the NotificationManager used by updateNotification, so this must run before that
     * method; the channel id "570" is the one buildNotification uses.
     */
    public void createNotificationChannel() {
        notificationManager = appContext.getSystemService(NotificationManager.class);
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                CharSequence name = appContext.getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_LOW;
                // Low importance keeps the channel's notifications silent.
                NotificationChannel channel = new NotificationChannel("570", name, importance);

                notificationManager.createNotificationChannel(channel);

            } catch (NullPointerException | IllegalArgumentException e){
                Log.e(TAG, e.toString());
            }
        }
    }

    public static int getStreamHandle() {
        return streamHandle;
    }

    /**
     * Inner class so that it shares the outer player's callback, lock, openId and syncedHandle;
     * play opens a new stream and resume restarts the paused one.
     */
    public class UrlPlayer {

        String url;

        UrlPlayer(String url){
            this.url = url;
        }

        public void play() {
            int handle = 0;
            int id = 0;
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();

            synchronized(lock) { // make sure only 1 thread at a time can do the following
                // Each open takes a new id: if play for A gets 1 and play for B gets 2 before A
                // connects, A later finds 1 != 2 and frees its handle, so only B's stream is kept.
                id = ++openId;
            }

            // The old stream is freed before the new one is opened, so two streams never play over
            // each other.
            BASS.BASS_StreamFree(streamHandle); // close old stream

            // play runs on a worker thread, so these UI calls are posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    callback.setBuffering(false);
                    if (PlaybackFragment.isPodcast()) {
                        callback.refreshPodcastUi();
                    }
                }
            });

            Log.d(TAG, "OpenUrl step12 play "+ url);

            // Podcasts open without BASS_STREAM_BLOCK and live streams with it; both ask for
            // status data and let BASS free the stream itself once it ends or stops.
            int flags = PlaybackFragment.isPodcast() ? BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE :
                                            BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_AUTOFREE;
                    // This call waits on the network before returning, which is why playMusic runs
                    // play on its own thread; the open id travels as the user value.
                    handle = BASS.BASS_StreamCreateURL(url, 0, flags, downloadProc, id);
            // The error code is logged on every open, including successful ones.
            int error_code = BASS.BASS_ErrorGetCode();
            Log.e(TAG, "BASS Error: " + error_code);

            synchronized(lock) {
                if (id != openId) { // a newer OpenURL has been generated! close this stream...
                    if (handle != 0) BASS.BASS_StreamFree(handle);
                    return;
                }
                streamHandle = handle;
            }

             // get channel info
            BASS.BASS_ChannelGetInfo(streamHandle, info);

                // A zero handle means the open failed; the message adds a hint chosen by whether
                // the network is down, then podcast or live, and stop resets the UI and drops
                // foreground.
                if (streamHandle == 0) {
                    String error = appContext.getString(R.string.cant_play_error_msg) + "\n\n" +
                                    (!AppUtils.isNetworkAvailable(appContext)
                                            ? appContext.getString(R.string.splash_dialog_check_connection_msg)
                                            : (PlaybackFragment.isPodcast()
                                                    ? appContext.getString(R.string.podcast_not_available_msg)
                                                    : appContext.getString(R.string.radio_offline_msg)
                                            )
                                    );
                    showError(error);
                    stop();
                } else
                {
                    // Starts polling 100 ms later so that buffering after the open is reflected in
                    // the UI.
                    handler.postDelayed(stallTimer, 100);

                    // The syncs are attached and syncedHandle is recorded right away so that
                    // resume on this same stream does not attach them a second time.
                    BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0, metaSyncProc, 0); // Shoutcast
                    BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, metaSyncProc, 0); // Ogg metadata updates
                    BASS.BASS_ChannelSetSync(streamHandle, 66304, 0, metaSyncProc, 0); // HLS segment changes
                    BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_STALL, 0, stallSyncProc, 0);
                    BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0, endSyncProc, 0);
                    BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_DOWNLOAD, 0, downloadSyncProc, 0);
                    syncedHandle = streamHandle;

                    // false keeps the current position instead of restarting from the beginning.
                    BASS.BASS_ChannelPlay(streamHandle, false);

                    PlaybackFragment.logoRotating = false;

                        // Focus is requested after the channel has started.
                        requestAudioFocus();

                        // In car mode the loading UI is shown first and the playing UI right after
                        // it.
                        if(MyAndroidAutoMusicService.isCarMode(appContext)) {
                            callback.showLoadingUi();
                        }
                        callback.showPlayingUi();

                        // The constructor's action is replaced by setAction, so "startforeground"
                        // is the action PlayService's receiver matches to go foreground.
                        Intent intent = new Intent("com.example.radioplayer.playservice").setAction("com.example.radioplayer.startforeground");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

                }
        }

        /**
         * Runs on the worker thread from playMusic and, unlike play, calls the callback without
         * posting to the main looper.
         */
        public void resume() {
            callback.setBuffering(false);
            if (PlaybackFragment.isPodcast()) {
                callback.refreshPodcastUi();
            }

            Log.d(TAG, "OpenUrl step12 resume "+ url);
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(streamHandle, info);

                // With no stream handle there is nothing to resume, so the same failure path as in
                // play runs.
                if (streamHandle == 0) {
                    String error = appContext.getString(R.string.cant_play_error_msg) + "\n\n" +
                            (!AppUtils.isNetworkAvailable(appContext)
                                    ? appContext.getString(R.string.splash_dialog_check_connection_msg)
                                    : (PlaybackFragment.isPodcast()
                                            ? appContext.getString(R.string.podcast_not_available_msg)
                                            : appContext.getString(R.string.radio_offline_msg)
                                    )
                            );
                    showError(error);
                    stop();
                } else
                {
                    handler.postDelayed(stallTimer, 100);

                    // The syncs that play set on this stream stay through a pause; they are set
                    // only on a stream this player has not synced yet, so each fires once.
                    if (syncedHandle != streamHandle) {
                        BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0, metaSyncProc, 0); // Shoutcast
                        BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, metaSyncProc, 0); // Ogg metadata updates
                        BASS.BASS_ChannelSetSync(streamHandle, 66304, 0, metaSyncProc, 0); // HLS segment changes
                        BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_STALL, 0, stallSyncProc, 0);
                        BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0, endSyncProc, 0);
                        BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_DOWNLOAD, 0, downloadSyncProc, 0);
                        syncedHandle = streamHandle;
                    }
                    BASS.BASS_ChannelPlay(streamHandle, false);

                    PlaybackFragment.logoRotating = false;

                    requestAudioFocus();

                    if(MyAndroidAutoMusicService.isCarMode(appContext)) {
                        callback.showLoadingUi();
                    }
                    callback.showPlayingUi();

                    Intent intent = new Intent("com.example.radioplayer.playservice").setAction("com.example.radioplayer.startforeground");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                }
        }
    }

    /**
     * Always uses the first configured channel's stream URL and the playlist "audio", with the
     * remote-config url as the media to play; an empty channel list throws at get(0).
     */
    private static void launchVideo(String url){
        String channelUrl, playlist;

        AppConfig channelVideo = RadioTelveniaApplication.getConfig().getChannels().get(0);
        channelUrl = channelVideo.streamUrl;
        playlist = "audio";

        PlayVideoActivity.start(MainActivity.getInstance(), channelUrl, url, playlist);

    }

    /**
     * The stream is only paused, not freed, so a later playMusic sees PAUSED and resumes it;
     * serviceRunning and the foreground state are left unchanged.
     */
    public void pause(){
        BASS.BASS_ChannelPause(streamHandle);
        callback.resetPlayerUi();
        callback.showStoppedUi();
    }
    public void playMusic() {
        // The URL is captured before the thread starts; String.valueOf turns a null url into the
        // text "null".
        String streamUrl = String.valueOf(url);

        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                UrlPlayer player =
                        new UrlPlayer(streamUrl);
                // Only STOPPED opens a new stream and only PAUSED resumes; a playing or stalled
                // stream is left alone, so a second call while playing does nothing.
                int state = BASS.BASS_ChannelIsActive(streamHandle);

                if (state == BASS.BASS_ACTIVE_STOPPED ) {
                    Log.d(TAG, "playMusic play");
                   player.play();
                }
               else
                if(state == BASS.BASS_ACTIVE_PAUSED) {
                    Log.d(TAG, "playMusic resume");
                    player.resume();
                }
            }
        });
        t1.start();

    }
    /**
     * Removes notification 570; a missing context or manager shows up as a NullPointerException,
     * which is logged.
     */
    public static void cancelNotification()
    {
        try {
            NotificationManager notificationManager = RadioTelveniaApplication.getAppContext().getSystemService(NotificationManager.class);
            notificationManager.cancel(Integer.parseInt("570"));
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Used by PlayService and BackupWorker; throws a NullPointerException when no instance is set.
     */
    public static void startPlayback() {
        MyBass.instance.playMusic();
    }

    /**
     * Static so that the service can build it without a player reference; it needs appContext,
     * volume and, below API 30, a media session.
     */
    public static Notification buildNotification() {
    Log.d(TAG, "buildNotificationPlayer 1");

        Intent appIntent = new Intent(getContext(), NotificationPlayerActivity.class);
        // The service PendingIntents below all use request code 0 but different actions, so the
        // system keeps them as separate intents.
        PendingIntent appPendingIntent = PendingIntent.getActivity(getContext(), 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Intent favoriteIntent = new Intent(getContext(), NotificationIntentService.class);
        favoriteIntent.setAction("com.example.radioplayer.favorite");
        favoriteIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent favoritePendingIntent = PendingIntent.getService(getContext(), 0, favoriteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Intent playIntent = new Intent(getContext(), NotificationIntentService.class);
        playIntent.setAction("com.example.radioplayer.play");
        playIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent playPendingIntent = PendingIntent.getService(getContext(), 0, playIntent, PendingIntent.FLAG_MUTABLE);

        Intent volumeIntent = new Intent(getContext(), NotificationIntentService.class);
        volumeIntent.setAction("com.example.radioplayer.volume");
        volumeIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent volumePendingIntent = PendingIntent.getService(getContext(), 0, volumeIntent, PendingIntent.FLAG_MUTABLE);

        Intent prevIntent = new Intent(getContext(), NotificationIntentService.class);
        prevIntent.setAction("com.example.radioplayer.prev");
        prevIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent prevPendingIntent = PendingIntent.getService(getContext(), 0, prevIntent, PendingIntent.FLAG_MUTABLE);

        Intent nextIntent = new Intent(getContext(), NotificationIntentService.class);
        nextIntent.setAction("com.example.radioplayer.next");
        nextIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent nextPendingIntent = PendingIntent.getService(getContext(), 0, nextIntent, PendingIntent.FLAG_MUTABLE);

        Log.d(TAG, "buildNotificationPlayer 2");
        Bitmap cover = PlaybackFragment.logoBitmap;
        // The station logo is preferred, with the default logo as the fallback cover.
        cover = (cover == null) ? PlaybackFragment.defaultLogo : cover;

        String button_action;
        // A filled heart with REMOVE marks a current favorite; otherwise the outline heart with
        // ADD is shown.
        int resId =  PlaybackFragment.currentSong != null && PlaybackFragment.currentSong.isFavorite() ? R.drawable.ic_ms_heart_filled:R.drawable.ic_ms_heart;
        String favorite_action =  PlaybackFragment.currentSong != null && PlaybackFragment.currentSong.isFavorite() ? "REMOVE": "ADD";



        int channelState = BASS.BASS_ChannelIsActive(PlaybackFragment.getBassChannel());
        int playButton;

        // A stopped or paused channel shows a play button with the action PLAY, and anything else
        // shows pause with STOP.
        if(channelState == BASS.BASS_ACTIVE_STOPPED || channelState == BASS.BASS_ACTIVE_PAUSED) {
            playButton = R.drawable.ic_if_notification_play;
            button_action = "PLAY";
        }
        else {
            playButton = R.drawable.ic_if_notification_pause;
            button_action = "STOP";
        }

        int volumeButton;
        String volume_action;

        // A volume of 0 or less shows the muted icon with VOLUME UP; any higher volume shows
        // SILENCE.
        if (MyBass.volume <= 0) {
            volumeButton = R.drawable.ic_volume_0_24dp;
            volume_action = "VOLUME UP";
        }
        else
        {
            volumeButton = R.drawable.ic_volume_3_24dp;
            volume_action = "SILENCE";
        }

        Log.d(TAG, "buildNotificationPlayer 3");
        // Song title and artist are used when a song is known; otherwise the track name and
        // station name fill the two lines.
        String title = PlaybackFragment.currentSong != null ? PlaybackFragment.currentSong.title: PlaybackFragment.currentTrackName;
        String artist = PlaybackFragment.currentSong != null ? PlaybackFragment.currentSong.artist: PlaybackFragment.currentStationName;

            NotificationCompat.Builder notification = new NotificationCompat.Builder(getContext(), "570")
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.ic_music_note_white_24dp)
                    .setColor(MainActivity.accentColor)
                    .setContentTitle(title)
                    .setContentText(artist)
                    .setLargeIcon(cover);
        Log.d(TAG, "buildNotificationPlayer 4");
            // Outside car mode the notification gets a tap target and action buttons; in car mode
            // it gets neither.
            if (!MyAndroidAutoMusicService.isCarMode(getContext())) {
                Log.d(TAG, "buildNotificationPlayer 5");
            notification.setContentIntent(appPendingIntent);

            // compactAction is the index of the play button: favorites plus one channel gives
            // heart 0 and play 1; favorites plus several channels gives heart 0, prev 1, play 2;
            // no favorites plus several channels gives prev 0, play 1.
            int compactAction;
            if (RadioTelveniaApplication.currentPodcast == null && RadioTelveniaApplication.getConfig().isFavoritesEnabled()) {
                notification.addAction(resId, favorite_action, favoritePendingIntent);
                compactAction = 1;
            }
            else
                compactAction = 0;

            // A podcast never takes the single-button branch, so it always gets prev, play and
            // next.
            if (RadioTelveniaApplication.currentPodcast == null && RadioTelveniaApplication.getConfig().getChannels().size() <= 1) {
                notification.addAction(playButton, button_action, playPendingIntent);
            }
            else {
                notification
                        .addAction(R.drawable.ic_skip_previous_32dp, "PREV", prevPendingIntent)
                        .addAction(playButton, button_action, playPendingIntent)
                        .addAction(R.drawable.ic_skip_next_32dp, "NEXT", nextPendingIntent);
                compactAction++;
            }

            // The volume action is added only for live radio.
            if (RadioTelveniaApplication.currentPodcast == null) {
                notification.addAction(volumeButton, volume_action, volumePendingIntent);
            }
            // From API 30 the media session token is not attached to the style; below it,
            // mediaSession must be non-null.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                notification.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(compactAction));
                Log.d(TAG, "buildNotificationPlayer 6a");
            }
            else
            {
                notification.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(compactAction)
                        .setMediaSession(mediaSession.getSessionToken()));
                Log.d(TAG, "buildNotificationPlayer 6b");
            }
        }
        else
        {
            Log.d(TAG, "buildNotificationPlayer 7");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                notification.setStyle(new androidx.media.app.NotificationCompat.MediaStyle());
                Log.d(TAG, "buildNotificationPlayer 8a");
            }
            else {
                notification.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                .setMediaSession(mediaSession.getSessionToken()));
                Log.d(TAG, "buildNotificationPlayer 8b");
            }
        }

        Notification result = notification.build();
        // Clearing defaults removes the default sound, vibration and lights from this
        // notification.
        result.defaults = 0;
        Log.d(TAG, "buildNotificationPlayer 9");

        return result;
    }

    /**
     * Depends on createNotificationChannel having set notificationManager; only
     * IllegalArgumentException is caught, so a null manager throws to the caller.
     */
    public void updateNotification() {
        try {
            // When notifications are disabled in config, neither the notification nor the car or
            // Bluetooth metadata is updated.
            if(!RadioTelveniaApplication.getConfig().isNotificationEnabled()) return;

            Notification notification = buildNotification();
            notificationManager.notify(Integer.valueOf("570").intValue(), notification);
            String title = PlaybackFragment.currentSong != null ? PlaybackFragment.currentSong.title: PlaybackFragment.currentTrackName;
            String artist = PlaybackFragment.currentSong != null ? PlaybackFragment.currentSong.artist: PlaybackFragment.currentStationName;
            // The album is the track name, or the station name when the track name is empty.
            String albumTitle = PlaybackFragment.currentTrackName.equals("") ? RadioTelveniaApplication.getConfig().getStationName():PlaybackFragment.currentTrackName;

            // Car mode updates the car service's metadata; otherwise the media session is updated
            // only when Bluetooth audio is active.
            if(MyAndroidAutoMusicService.isCarMode(getContext())){
                Log.d(TAG, "IsCarUiMode 6a true");

                updateCarMetadata(artist, title, albumTitle);
            }
            else {
                Log.d(TAG, "IsCarUiMode 6b false");
                bluetoothNotify(artist, title, albumTitle);
            }

        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }
    }

    private static Context getContext() {
        return appContext;
    }


    /**
     * Passes true, so this path may hand playback off to the video activity.
     */
    public void play() {
            playMusicService(true);
    }

    /**
     * A stopped channel counts as paused, so the media session reports PAUSED both before playback
     * and after a stop.
     */
    public static boolean isPaused()
    {
        int active = BASS.BASS_ChannelIsActive(getStreamHandle());
        return active == BASS.BASS_ACTIVE_STOPPED || active == BASS.BASS_ACTIVE_PAUSED;
    }

    /**
     * A null or empty url is ignored. Outside car mode, with video allowed and remote config
     * enabled, a non-empty config URL opens the video activity after 250 ms and skips audio
     * entirely.
     */
    public void playUrl(String url, boolean playVideo){

            if (url != null && !url.equals("")) {

                this.url = url;
                if (!MyAndroidAutoMusicService.isCarMode(appContext)) {
                   if(playVideo && RemoteConfig.isEnabled()) {
                       String configUrl = RemoteConfig.getString(PlaybackFragment.isPodcast()
                               ? "audio_on_demand"
                               : "audio_live");
                       if (configUrl != null
                               && !configUrl.equals("")) {
                           Handler handler = new Handler(Looper.getMainLooper());
                           handler.postDelayed(() -> launchVideo(configUrl), 250);
                           return;
                       }
                   }
                }

                if (PlaybackFragment.isPodcast()) {
                    Bundle params = new Bundle();
                    // When a podcast is playing, currentPodcast must be set, since its title is
                    // read without a null check.
                    params.putString("title", RadioTelveniaApplication.currentPodcast.title);
                    RadioTelveniaApplication.logEvent("PODCAST_play", params);
                } else {
                    Bundle params = new Bundle();
                    params.putString("ViewTitle", PlaybackFragment.currentTrackName);
                    RadioTelveniaApplication.logEvent("ONAIR_play_audio_stream", params);
                }

                // When the service is already running playback starts directly; otherwise the
                // service start leads back here through startPlayback.
                if(serviceRunning) {
                    playMusic();
                }
                else
                {
                    Thread t2 = new Thread(new Runnable() {
                        public void run() {
                            if (appContext != null) {
                                try {
                                    // From API 26 a foreground-service start is required; an
                                    // IllegalStateException from a refused start is only logged
                                    // and serviceRunning stays false.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        appContext.startForegroundService(new Intent(appContext, PlayService.class));
                                    } else {
                                        appContext.startService(new Intent(appContext, PlayService.class));
                                    }
                                } catch(IllegalStateException e){
                                    Log.e(TAG, e.toString());
                                }
                            }
                        }
                    });
                    t2.start();

                }
            }
    }

    public void playMusicService(boolean playVideo) {
        Log.d(TAG, "playMusicService 1 "+url);
        // Only a null url falls back to the current channel's stream URL; once a url is set it is
        // kept until setUrl changes it.
        url = url == null && PlaybackFragment.currentChannel != null ? PlaybackFragment.currentChannel.streamUrl:url;
        Log.d(TAG,"playMusicService 2 "+url);

        // The local copy shadows the field so the url passed on is the one checked for null.
        final String url = this.url;

        if(url != null) {

            playUrl(url, playVideo);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        Log.d(TAG, "setUrlStream 1 "+url);
        this.url = url;
    }

    /**
     * Stops without removing the notification.
     */
    public void stop(){
        stopPlayback(false);
    }

    /**
     * Stops with the notification removed, then frees all of BASS, so init must run again before
     * playback, and clears instance so startPlayback fails until it is set again.
     */
    public static void release() {
        if (instance != null) instance.stopPlayback(true);
        BASS.BASS_Free();
        instance = null;
    }

    /** Releases the player if it was created with this callback, so the next one gets a live callback. */
    public static void release(PlayerCallback owner) {
        if (instance != null && instance.callback == owner) release();
    }

    /**
     * Stopping lets BASS free the auto-free stream, and the state of a freed handle reads as
     * stopped, so the next playMusic opens a fresh stream instead of resuming.
     */
    public void stopPlayback(boolean removeNotification) {
        BASS.BASS_ChannelStop(streamHandle);
        callback.resetPlayerUi();
        callback.showStoppedUi();
        serviceRunning = false;

        // PlayService's receiver handles this by leaving foreground and possibly stopping itself.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.example.radioplayer.playservice").setAction("com.example.radioplayer.stopforeground"));

        if(removeNotification)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelNotification();
                }
            }, 200);
    }

    // update stream title from metadata
    BASS.SYNCPROC metaSyncProc = new BASS.SYNCPROC() { //when get new title
        // Sync callbacks arrive on a BASS thread, so the refresh is posted to the main looper.
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run () {
                    Log.d(TAG, "MetaSync dometa 3");
                    if (PlaybackFragment.isPodcast()) {
                        callback.refreshPodcastUi();
                    }
                    else {
                        callback.refreshStreamMetadata();
                    }
                }
            });
        }
    };

    BASS.SYNCPROC stallSyncProc = new BASS.SYNCPROC() {
        // Only data 0, the start of a stall, restarts the stall poll; the end of a stall is only
        // logged.
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "StallSync mtimer step5a");
            if (data == 0) {
                Log.d(TAG, "StallSync mtimer step5b");
                handler.postDelayed(stallTimer, 100);
            }
        }
    };

    /**
     * Counts 50 ms polls while the channel is neither playing nor stopped; past 200, about ten
     * seconds, stallTimer restarts playback.
     */
    double stallCount = 0;
    Runnable stallTimer;

    int endRetryCount = 0;
    /**
     * Reconnect loop after a live stream ends: every 1.5 s it checks the network, logs an event on
     * the first failed check, stops after more than 60 failures (about 90 s), and reopens through
     * playMusicService(false) once the network returns.
     */
    private Runnable endSyncRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "EndSync mtimer step6d");
            if (monitorEnd) {

                connectionLost = !AppUtils.isNetworkAvailable(getContext());
                Log.d(TAG, "EndSync mtimer step6d connectionLost " +connectionLost);
                if (connectionLost) {
                    endRetryCount++;
                    Log.d(TAG, "EndSync mtimer step6d1 connectionLost " + connectionLost
                            + " " + endRetryCount);
                    if (endRetryCount == 1)
                        RadioTelveniaApplication.logEvent("PLAYER_after_sync_download_failed");

                    if (endRetryCount > 60) {
                        endRetryCount = 0;
                        stop();
                    } else
                    {
                        // A fresh Handler on the current thread's looper reposts the loop; the
                        // counter carries over between runs.
                        new Handler().postDelayed(endSyncRunnable, 1500);
                    }
                }
                else
                {
                    endRetryCount = 0;
                    Log.d(TAG, "EndSync mtimer step6d2 connectionLost " +connectionLost);
                    playMusicService(false);
                }
            }
            else
            {
                endRetryCount = 0;
                connectionLost = false;
            }
        }
    };

    /**
     * Runs when a stream ends: a podcast logs its end and tells the UI to finish, and a live
     * stream starts the reconnect loop if its download had ended first, or stops otherwise.
     */
    BASS.SYNCPROC endSyncProc = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "EndSync mtimer step6");
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run () {
                    if(PlaybackFragment.isPodcast()) {
                        Log.d(TAG, "EndSync mtimer step6a");
                        Bundle params = new Bundle();
                        params.putString("title", RadioTelveniaApplication.currentPodcast.title);
                        RadioTelveniaApplication.logEvent("PODCAST_end", params);

                        callback.finishPlayback(1, true);
                    }
                    else
                    {
                        Log.d(TAG, "EndSync mtimer step6b");
                        if(connectionLost){
                            Log.d(TAG, "EndSync mtimer step6c");
                            connectionLost = false;
                            callback.setBuffering(false);
                            // connectionLost is cleared before the loop starts; the loop then sets
                            // it again from its own network check.
                            new Handler().postDelayed(endSyncRunnable, 500);
                        }
                        else {
                            Log.d(TAG, "EndSync mtimer step6e");
                            stop();
                        }
                    }
                }
            });
        }
    };

    /**
     * For live streams only, a download end with data 0 reopens the stream without video handoff
     * and sets connectionLost, so that the old stream's end sync starts the reconnect loop.
     */
    BASS.SYNCPROC downloadSyncProc = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "DownloadSync mtimer step7a");
            if (data == 0) {
                Log.d(TAG, "DownloadSync mtimer step7b");
                if(!PlaybackFragment.isPodcast()) {

                    RadioTelveniaApplication.logEvent("PLAYER_sync_download");
                    playMusicService(false);
                    connectionLost = true;

                    Log.d(TAG, "DownloadSync mtimer step7c connectionLost "+connectionLost);
                }
            }
        }
    };

    BASS.DOWNLOADPROC downloadProc = new BASS.DOWNLOADPROC() {
        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {


        }
    };

    /**
     * Sets up the notification channel, volume values and BASS in that order; if BASS is already
     * initialized it returns early, leaving the configuration and stallTimer as they are.
     */
    public void init(){

            createNotificationChannel();
            this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            this.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // initialize default output device
            if (!BASS.BASS_Init(-1, 44100, 0x20000)) {

                // Any other init failure reports an error and shows the stopped UI, with no
                // stallTimer created.
                if(BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_ALREADY) return;

                showError(appContext.getString(R.string.cant_initialize_error_msg) + "\n\n" +
                        appContext.getString(R.string.splash_dialog_check_connection_msg));
                callback.showStoppedUi();
            } else {

                // Buffer sizes come from an optional BASSConfig object: {"NetPrebuffer":30} alone
                // gives prebuffer 30 and keeps buffer 25000.
                JSONObject configJson = RadioTelveniaApplication.getConfig().settings.getJson().optJSONObject("BASSConfig");
                int netBuffer = 25000;
                int netPrebuffer = 20;
                if(configJson != null) {
                    netPrebuffer = configJson.optInt("NetPrebuffer", 20);
                    netBuffer = configJson.optInt("NetBuffer", 25000);
                }

                Log.d(TAG, "step1 Init2 - netPrebuffer: "+netPrebuffer+" - netBuffer: "+ netBuffer);

                BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1); // enable playlist processing
                BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF_WAIT, 1);
                BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, netPrebuffer); // set buffering parameters
                BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, netBuffer); // set buffering parameters
                BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, "RadioPlayerApp/Android"); // user-agent

                // The HLS and SSL plugins are loaded by library file name after the network
                // settings are in place.
                BASS.BASS_PluginLoad("libbasshls.so", 0);
                BASS.BASS_PluginLoad("libbass_ssl.so", 0);

                // Autoplay is requested only after BASS is configured, so it can open a stream
                // right away.
                callback.checkAutoPlay(1);

                // polls the channel state while the stream is buffering
                stallTimer = new Runnable() {
                    @Override
                    public void run() {
                        // Stopped or playing ends the polling; any other state, such as stalled,
                        // reposts every 50 ms and, past 200 polls, stops and calls play, which
                        // goes back through playMusicService with video handoff allowed.
                        int state = BASS.BASS_ChannelIsActive(streamHandle);
                        if  (state == BASS.BASS_ACTIVE_STOPPED) {
                            Log.d(TAG, "mtimer step2 "+state);
                            callback.showStoppedUi();
                            stallCount = 0;
                        } else if(state == BASS.BASS_ACTIVE_PLAYING) {
                            Log.d(TAG, "mtimer step3 "+state);
                            callback.showLoadingUi();
                            stallCount = 0;

                            callback.refreshStreamMetadata();
                        }
                        else {
                            Log.d(TAG, "mtimer step4a buffering active "+state);

                            // The state is read a second time, so the buffering flag is skipped if
                            // the channel began playing in between.
                            if(BASS.BASS_ChannelIsActive(streamHandle) != BASS.BASS_ACTIVE_PLAYING) {
                                Log.d(TAG, "mtimer step4b buffering active "+state);
                                callback.setBuffering(true);
                            }
                            stallCount++;
                            Log.d(TAG, "mtimer step4c mStallCount "+stallCount);
                            if(stallCount <= 200)
                                handler.postDelayed(stallTimer, 50);
                            else
                            {
                                stallCount = 0;
                                stop();
                                play();
                            }
                        }
                    }
                };
            }
    }

    /**
     * Implemented by the UI side; the focus listener drives togglePlayback, and endSyncProc uses
     * finishPlayback when a podcast ends.
     */
    public interface PlayerCallback {
        void showError(String error);
        void setBuffering(Boolean buffering);
        void refreshPodcastUi();
        void refreshStreamMetadata();
        void showStoppedUi();
        void resetPlayerUi();
        void showPlayingUi();
        void finishPlayback(int offset, boolean ended);
        void showLoadingUi();
        void checkAutoPlay(int mode);
        void togglePlayback();
    }

    /**
     * Raised under lock by each UrlPlayer.play, so only the newest open may keep its stream.
     */
    int openId;
    /** The stream this player last set its syncs on. */
    int syncedHandle;
    /**
     * Guards openId and the swap of streamHandle between concurrent play calls.
     */
    Object lock = new Object();

    /**
     * The log line pairs the message with the current BASS error code, while the callback receives
     * only the plain message.
     */
    void showError(String error) {
        String msg = String.format(appContext.getString(R.string.error_code_log_msg), error, BASS.BASS_ErrorGetCode());
        Log.e(TAG, msg);
        callback.showError(error);
    }

    /**
     * WorkManager entry point that starts playback through the static instance and reports success
     * once startPlayback returns.
     */
    public static class BackupWorker extends Worker {

        public BackupWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public ListenableWorker.Result doWork() {
            Log.d(TAG, "play step 8a");

            MyBass.startPlayback();

            return ListenableWorker.Result.success();
        }
    }

}

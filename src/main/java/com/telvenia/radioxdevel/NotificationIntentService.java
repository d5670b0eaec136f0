/*
 * Turns taps on the player notification's buttons into playback changes. When the playback screen
 * is attached, each action goes to that screen; otherwise the MyBass engine is driven directly.
 * Each start handles one intent, then refreshes the notification through
 * MyBass.instance.updateNotification so its buttons match the new state, and then stops itself
 * with that start id. Nothing is kept between starts.
 */
package com.telvenia.radioxdevel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.telvenia.radioxdevel.utils.MyBass;

import app.ui.PlaybackFragment;

// Runs the player notification's buttons (actions built in MyBass.buildNotification).
// onStartCommand runs on the main thread, so the fragment calls below are UI-safe.
public class NotificationIntentService extends Service {
    private static final String TAG = "NotificationIntentService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which skips the handling below, but the service still
        // stops.
        String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "onStartCommand " + action);
        // Without a MyBass.instance there is no engine to act on and no notification to refresh,
        // so the action is dropped.
        if (action != null && MyBass.instance != null) {
            handle(action);
            MyBass.instance.updateNotification();
        }
        // stopSelf(startId) stops the service only when this is the most recent start request, so
        // a tap that arrives while this one is handled is not cut off.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void handle(String action) {
        MainActivity main = MainActivity.getInstance();
        Fragment fragment = main != null ? main.getTabFragment(MainActivity.audioTabIndex) : null;
        // The fragment is used only while it is a PlaybackFragment attached to its activity; in
        // every other case the fallback branch below handles the action.
        PlaybackFragment player = fragment instanceof PlaybackFragment && fragment.isAdded() ? (PlaybackFragment) fragment : null;
        if (player == null) {
            // No player screen: only play/pause can act, on the audio engine directly.
            if (action.equals("com.example.radioplayer.play")) {
                // In the fallback, a paused engine resumes, a playing podcast is paused, and a
                // live stream is stopped instead. Every action other than play is ignored while
                // the screen is absent.
                if (MyBass.isPaused()) {
                    MyBass.instance.play();
                } else if (PlaybackFragment.isPodcast()) {
                    MyBass.instance.pause();
                } else {
                    MyBass.instance.stop();
                }
            }
            return;
        }
        // An unknown action matches no case and changes nothing, but onStartCommand still
        // refreshes the notification afterwards.
        switch (action) {
            case "com.example.radioplayer.favorite":
                player.toggleFavorite(false);
                break;
            case "com.example.radioplayer.play":
                player.togglePlayback();
                break;
            case "com.example.radioplayer.volume":
                player.onClickMuteButton();
                // the notification's volume button is drawn from MyBass.volume
                MyBass.volume = MainActivity.sCurVolume;
                break;
            case "com.example.radioplayer.prev":
                // For podcasts these buttons move between episodes; for live radio they step the
                // channel by -1 or +1.
                if (PlaybackFragment.isPodcast()) {
                    player.onPodcastPrevClick();
                } else {
                    player.onSwitchChannelStep(-1);
                }
                break;
            case "com.example.radioplayer.next":
                if (PlaybackFragment.isPodcast()) {
                    player.onPrevNext(1);
                } else {
                    player.onSwitchChannelStep(1);
                }
                break;
        }
    }
}

/*
 * Plays one stream URL full screen with ExoPlayer. Callers open it through start, which puts the
 * stream, ad tag and type into the intent extras that onCreate reads. Two static flags share state
 * with other code: sVastAdvDisplayed is set when a non-empty ad tag is passed, and playing follows
 * the player's isPlaying state until onDestroy releases the player and clears it. The activity
 * closes itself when playback ends or fails.
 */
package com.telvenia.radioxdevel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telvenia.primantennafm.R;

// Full-screen player for a video or audio stream. The VAST ad service is not rebuilt here:
// a tag url only marks the ad as shown, and the content plays.
public class PlayVideoActivity extends Activity {
    private static final String TAG = "PlayVideoActivity";

    public static boolean sVastAdvDisplayed;
    private static boolean playing;

    private ExoPlayer player;

    public static void start(Context context, String streamUrl, String vastTagUrl, String type) {
        Intent intent = new Intent(context, PlayVideoActivity.class);
        intent.putExtra("streamUrl", streamUrl);
        intent.putExtra("vastTagUrl", vastTagUrl);
        intent.putExtra("type", type);
        // Starting an activity from a context that is not an activity, such as a service or the
        // application, requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void setPlaying(boolean isPlaying) {
        playing = isPlaying;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_video);
        String streamUrl = getIntent().getStringExtra("streamUrl");
        String tagUrl = getIntent().getStringExtra("vastTagUrl");
        Log.d(TAG, "onCreate " + getIntent().getStringExtra("type") + " " + streamUrl);
        // Only a non-empty tag sets the flag, and this class never clears it, so it stays true for
        // later openings.
        if (tagUrl != null && !tagUrl.equals("")) {
            sVastAdvDisplayed = true;
        }
        // prepare starts loading the media, and playWhenReady makes playback begin as soon as the
        // player is ready, with no tap needed.
        player = new ExoPlayer.Builder(this).build();
        ((PlayerView) findViewById(R.id.play_video_player_view)).setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                setPlaying(isPlaying);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // Finishing at the end of the media returns to the previous screen; onDestroy then
                // releases the player.
                if (state == Player.STATE_ENDED) {
                    finish();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, error.toString());
                finish();
            }
        });
        player.setMediaItem(MediaItem.fromUri(streamUrl));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // playing is cleared by hand here because no further onIsPlayingChanged callback arrives
        // once the player is released.
        player.release();
        setPlaying(false);
    }
}

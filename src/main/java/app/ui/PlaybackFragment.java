package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.un4seen.bass.BASS;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MyAndroidAutoMusicService;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;

import callback.RadioXdevelInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.wasabeef.blurry.Blurry;

import model.AppConfig;
import model.NewsItem;
import model.PodcastCategory;
import model.ScheduleItem;
import model.SongInfo;
import model.StationConfig;

import org.json.JSONException;
import org.json.JSONObject;

import podcast.ListState;

import text.StringCleaner;

import util.AppUtils;
import util.LogoSpinAnimation;
import util.OrientationManager;
import util.RemoteConfig;

public class PlaybackFragment extends Fragment implements OrientationManager.OrientationListener, MyBass.PlayerCallback {

    public static final String TAG = PlaybackFragment.class.getSimpleName();

    /**
     * Downscale factor and radius handed to Blurry when the logo or placeholder is blurred into
     * the background behind the logo; bgOnair channels skip the blur and show their image as it
     * is.
     */
    public static final Integer blurSampling = 2;
    public static final Integer blurRadius = 25;
    public static Boolean sDebugFlag = false;

    /**
     * Static flag raised by startVideoPlayback and lowered when the player reaches STATE_READY,
     * when it reports an error, or 1.5 s after a video tap while it is still set; while it is
     * true, a tap on the video cancels the start instead of starting again.
     */
    public static Boolean sVideoStarting = false;

    /**
     * Tag put on logoView whenever onResume shows the default logo; rotateLogo checks it, so a
     * request for the default logo while the view already carries this tag skips the spin.
     */
    private final String logoTag = "radioLogoTag";
    public AppCompatImageView logoView;

    /**
     * Static video channel shown or playing; updateRadioChannel clears it when an audio channel is
     * chosen, and refreshChannel and showFirstChannel fall back to the first configured video
     * channel when it is null.
     */
    public static AppConfig videoChannel;
    /**
     * Tab index this instance belongs to, read from the "param1" argument in onCreate; it decides
     * whether the instance acts as the audio or the video screen and which channel list the prev
     * and next buttons walk.
     */
    private int playMode = MainActivity.audioTabIndex;

    /**
     * Static song on air, shared by every instance and read by sharing, favorites and the text
     * lines; null means no song is known, and refreshPlayGraphics then falls back to the channel
     * name and subtitle.
     */
    public static SongInfo currentSong;
    /**
     * Static audio channel on air; null while a podcast plays, and cleared by the audio-tab
     * instance when a video channel starts.
     */
    public static AppConfig currentChannel;
    /**
     * True while a hide thread from toggleVolumeBar is waiting, so showing the bar again only
     * pushes back its deadline instead of starting a second thread.
     */
    private Boolean volumeLockFlag = false;

    /**
     * Set when updateRadioChannel picks a new audio channel or refreshChannel finds none; the next
     * refreshChannel consumes it to load that channel's stream url, logos and theme once.
     */
    private Boolean channelChanged = false;

    /**
     * Static last song cover shown; null means the default logo is up, and onResume, the rotation
     * loop and the play bar choose between the two on this value.
     */
    public static Bitmap logoBitmap = null;
    /**
     * Logo of the current channel, or of the station while a podcast plays; shown whenever no song
     * cover is known.
     */
    public static Bitmap defaultLogo = null;
    /**
     * Channel subtitle, or the station name while a podcast plays; used as the title line whenever
     * the song title is unknown.
     */
    public static String currentStationName = "";
    /**
     * Channel name, or the podcast author; used as the artist line when no artist is known, as the
     * toolbar title and in share texts. refreshChannel never stores the literal text "null" here.
     */
    public static String currentTrackName = "";

    /**
     * Whether audio should start again after a switch or on return: updateRadioChannel and
     * delayedSwitch set it from the playing state before they stop the stream, checkAutoPlay(2)
     * acts on it, and onResume consumes it.
     */
    public Boolean resumeFlag = false;

    private LinearLayout videoTitleLayout;
    private FrameLayout audioSupLayout;
    private LinearLayout videoSupLayout;
    LinearLayout audioBottomLayout;
    private FrameLayout podcastSupLayout;
    LinearLayout podcastBottomLayout;

    /**
     * Overlay whose background applyTintColors swaps for the white theme or the bgOnair
     * background.
     */
    private AppCompatTextView overlayView;

    private TextView playbarArtistText;

    private TextView playbarTitleText;

    /**
     * Source image for the background behind the logo: the channel background for bgOnair
     * channels, otherwise the logo that gets blurred.
     */
    Bitmap placeholderBitmap = null;
    /**
     * Placeholder and error image for the Picasso load in loadDefaultLogo, built from defaultLogo.
     */
    private Drawable placeholderDrawable;

    /**
     * Static guard against a nested logo change in rotateLogoAnimated, shared by all instances;
     * onPause resets it.
     */
    public static Boolean logoRotating = false;
    public static Boolean sFlag = false;
    public static Boolean sCoverLoading = false;

    private FrameLayout videoFrameLayout;
    private PlayerView playerView;
    /**
     * While fullscreen, keeps the inline PlayerView that enterFullScreen moved the player away
     * from, so exitFullScreen can move it back.
     */
    public PlayerView playerViewFullscreen;
    private AppCompatTextView videoTitleText;
    private AppCompatTextView videoDateRangeText;
    private AppCompatImageButton videoPlayPauseButton;
    private AppCompatImageButton videoPrevButton;
    private AppCompatImageButton videoNextButton;
    private ProgressBar videoBufferingBar;
    private AppCompatImageButton videoFullscreenButton;

    private AppCompatImageButton videoVolumeButton;

    private CardView tvVideoChannelsCard;
    private CardView videoChannelsCard;

    private AppCompatImageButton videoShareButton;

    private CardView tvChannelsCard;
    private CardView channelsCard;

    private AppCompatImageButton shareButton;
    /**
     * Background drawable saved in onPause and put back in onResume before the new background is
     * computed.
     */
    Drawable savedDrawable;

    public AppCompatImageButton heartButton;
    LinearLayout audioLayout;
    Boolean[] volumeArray;
    LinearLayout videoLayout;
    AppCompatImageView logoBackgroundView;

    private CardView videoProgressCard;
    private CardView videoCard;
    private ProgressBar bufferingBar;
    private CardView logoCardView;
    /**
     * Uptime in ms of the last volume change; the hide thread in toggleVolumeBar waits until 3 s
     * past it.
     */
    private long lastVolumeChangeTime;
    private ProgressBar circleProgressBar;
    private AppCompatSeekBar volumeSeekBar;
    private AppCompatSeekBar podcastSeekBar;

    private ExoPlayer player;

    private FrameLayout logoFrame;

    private AppCompatImageView logoMaskView;

    private AppCompatImageButton playbarPlayPauseButton;
    private AppCompatImageButton playbarVolumeButton;

    AppCompatImageView playbarLogo;

    private ProgressBar playbarProgressBar;
    private AppCompatImageButton podcastShareButton;
    private CardView backToLiveCard;
    private AppCompatTextView backToLiveText;

    public AppCompatImageButton prevButton;
    public AppCompatImageButton nextButton;
    private AppCompatImageButton playPauseButton;
    private AppCompatImageButton volumeButton;

    private AppCompatImageButton podcastListButton;
    private AppCompatImageButton podcastPrevButton;
    private AppCompatImageButton podcastPlayPauseButton;
    private ProgressBar podcastProgressBar;
    private AppCompatImageButton podcastNextButton;
    private AppCompatTextView podcastPosText;
    private AppCompatTextView podcastLengthText;

    private TextView channelsText;
    private TextView videoChannelsText;
    private TextView tvChannelsText;
    private TextView tvVideoChannelsText;

    /**
     * BASS state read at the last focus loss; on focus gain, playback restarts only if this was
     * playing.
     */
    private int stateBeforeFocusLoss;

    private LinearLayout tvChannelsLayout;
    private LinearLayout tvVideoChannelsLayout;
    private LinearLayout volumeSeekLayout;

    private LinearLayout newsScrollLayout;
    private AppCompatTextView newsScrollText;

    private AppCompatTextView artistText;
    private AppCompatTextView titleText;
    private AppCompatTextView albumText;
    boolean sVastStarted = false;
    /**
     * True while a song cover bitmap is shown; refreshPlayGraphics lets program info replace the
     * text only while it is false.
     */
    public boolean coverShown = false;
    private AppCompatTextView titleTextView;
    /**
     * Blocks finishPlayback while an episode switch is pending; released waitMs + 1500 ms after
     * the switch is scheduled.
     */
    public Boolean switchLocked = false;
    /**
     * 1.5 s debounce shared by the prev and next channel buttons of both step methods.
     */
    public Boolean actionLocked = false;

    /**
     * True while the user drags the podcast seek bar, so updatePosition leaves the thumb where the
     * finger put it.
     */
    private Boolean isSeeking = false;
    /**
     * Stop request for the podcast progress loop, which checks it once per second.
     */
    private Boolean stopMonitor = false;
    ScheduleItem currentProgram;
    private Boolean resumeGuard = false;

    private View rootView;
    public RadioXdevelInterface host;
    /**
     * TV only: width in px last given to the video card, 75% of the screen width, used to skip
     * resizing when it has not changed.
     */
    private Integer cachedVideoWidth;
    /**
     * Music volume from before ducking, put back on focus gain; null when nothing is saved.
     */
    private Integer savedVolume;
    /**
     * True while a buffering check is queued, so only one is pending at a time.
     */
    private Boolean bufferingCheckFlag = false;
    /**
     * Passed to playMusicService on the next play; true after view creation or a channel change,
     * cleared after that first play.
     */
    private Boolean startupFlag = true;
    /**
     * Lets the first autoplayed video on TV open fullscreen once; later starts stay inline.
     */
    private Boolean tvPlayerFocusFlag = true;

    /**
     * Makes the volume seek bar ignore its first change, which comes from the setProgress call in
     * onCreateView.
     */
    private Boolean creatingViewFlag = true;

    /**
     * Video mode for single-channel setups; isVideoMode reads it only when the app is not
     * multi-channel.
     */
    public Boolean videoModeFlag = false;
    /**
     * Throttle for refreshStreamMetadata: set at a tag read, cleared 500 ms later.
     */
    private Boolean metaCheckFlag = false;

    /**
     * Static uptime of the last schedule request, shared by every instance.
     */
    private static Long lastScheduleTime;
    /**
     * True while the marquee thread from startTextScroll runs; onDetach clears it to end that
     * thread.
     */
    private Boolean textScrollRunning = false;
    /**
     * Schedule keyed by day code ("mon" to "sun"), filled by scheduleCallback and read by
     * findCurrentSlot.
     */
    private Map<String, ArrayList<ScheduleItem>> scheduleMap = new HashMap<>();
    /**
     * News items behind the ticker; a tap on the ticker hands a copy of them to the news list.
     */
    private ArrayList<NewsItem> newsList = new ArrayList<>();
    /**
     * Set by showPlayingUi so the next fetchSongInfoForce goes through once even when the song
     * matches currentSong.
     */
    private Boolean metaRefreshFlag = false;

    /**
     * True while the 1.5 s cancel timer in onVideoPlayPauseClick is pending, so a second tap does
     * not queue another.
     */
    private Boolean videoTimerFlag = false;

    /**
     * IMA loader built with the player in updateRadioChannel and handed to every media item
     * through getAdsLoader.
     */
    private ImaAdsLoader adsLoader;
    private final int TWO = 2;

    Handler uiHandler = new Handler();
    Object lockObject = new Object();
    /**
     * Keeps one logo rotation loop per instance; startRotationLoop's thread ends at once if
     * tryLock fails.
     */
    public Lock rotationLock = new ReentrantLock();
    public Lock volumeLock = new ReentrantLock();
    /**
     * Held by the provider metadata polling loop for its whole life.
     */
    public Lock metadataLock = new ReentrantLock();
    /**
     * Held by the podcast progress loop; finishPlayback probes it to learn whether to wait for
     * that loop.
     */
    public Lock progressLock = new ReentrantLock();
    /**
     * Held by the schedule refresh loop for its whole life.
     */
    public Lock scheduleLock = new ReentrantLock();
    double playbackPosition = 0.0;
    /**
     * Url last handed to ExoPlayer; initializePlayer skips reloading while this url plays, and
     * openVideoActivity passes it to the ad activity.
     */
    String streamUrl = "";
    /**
     * True after pausePlayer, so the next video tap resumes instead of reloading; stopVideo and
     * resumeVideo clear it.
     */
    boolean videoPaused = false;

    public PlaybackFragment() {
    }

    /**
     * TV-only focus highlight shared by most buttons and cards. A focused ImageView gets the focus
     * color tint and the rounded background on itself; a focused CardView gets the background on
     * its parent; any other view is left alone. Losing focus restores the tint (theme color on the
     * white theme, white otherwise) and removes the background.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (MainActivity.isTv()) {
                int background;
                if (hasFocus) {
                    background = R.drawable.focus_background_rounded;
                    if (v instanceof ImageView) {
                        ((ImageView) v).setColorFilter(MainActivity.focusColor, PorterDuff.Mode.SRC_IN);
                    } else {
                        // The highlight goes on the card's parent so it surrounds the whole card.
                        if (v instanceof CardView) {
                            v = (View) v.getParent();
                        } else {
                            return;
                        }
                    }
                } else {
                    background = 0;
                    if (v instanceof ImageView) {
                        if (RadioTelveniaApplication.getConfig().getGraphics().theme.equals("white")) {
                            ((ImageView) v).setColorFilter(MainActivity.themeColor, PorterDuff.Mode.SRC_IN);
                        } else {
                            ((ImageView) v).setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
                        }
                    } else {
                        if (v instanceof CardView) {
                            v = (View) v.getParent();
                        } else {
                            return;
                        }
                    }
                }
                v.setBackgroundResource(background);
            }
        }
    };

    /**
     * Shows a metadata answer with the song's own cover.
     */
    private void showMetadata(JSONObject json) {
        applyMetadata(json, null);
    }

    /**
     * Turns a metadata JSON answer into currentSong and starts the cover load. The second argument
     * of fromJson is true when the channel has a metadata provider url. A non-null coverUrl, as
     * passed by fetchSongCover, replaces the song's own cover. A null currentChannel throws inside
     * the try and ends in the catch, which clears the song and shows the default logo.
     */
    private void applyMetadata(JSONObject json, String coverUrl) {
        // An answer that arrives after the fragment is gone has no screen to fill.
        if (!isAdded()) {
            return;
        }
        try {
            SongInfo song = SongInfo.fromJson(json, !currentChannel.metadataProviderUrl.equals(""));
            if (coverUrl != null) {
                song = song.withCoverUrl(coverUrl);
            }

            // With a song-info provider set, an answer naming the same artist and title as
            // currentSong leaves the screen alone and asks again, forced, 10 s later; if that
            // answer matches again, the same delay repeats.
            if (!currentChannel.songInfoProvider.equals("") && currentSong != null && song != null && song.artist.equals(currentSong.artist) && song.title.equals(currentSong.title)) {
                Log.d(TAG, "dometa 5");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentSong != null) {
                            Log.d(TAG, "dometa 6");
                            fetchSongInfoForce(currentSong.artist, currentSong.title, true);
                            scheduleBufferingCheck();
                        }
                    }
                }, 10000L);
                return;
            }

            // Without a provider url the title shows the looking-for text until the new data
            // lands; the buffering check 3 s later redraws it if it is still there.
            if (currentChannel != null && currentChannel.metadataProviderUrl.equals("")) {
                titleText.setText(R.string.buffering_msg_looking_for);
                albumText.setText("");
                playbarTitleText.setText(R.string.buffering_msg_looking_for);
            }

            scheduleBufferingCheck();
            // Set before the cover load, so coverCallback, refreshPlayGraphics and sharing already
            // see the new song.
            currentSong = song;
            // An artist equal to the channel name is the fallback text, not a real song, so no
            // cover is loaded for it.
            if (song != null && !song.artist.equals(currentTrackName)) {
                String coverUrl2 = song.coverUrl;

                Log.d(TAG, "coverUrl 1 " + coverUrl2);

                if (!coverUrl2.equals("") && currentChannel.coversEnabled) {
                    Log.d(TAG, "coverUrl 2");

                    // The bitmap arrives in coverCallback, which spins it into the logo; the
                    // return keeps the default-logo call below from running as well.
                    Picasso.with(getContext())
                            .load(coverUrl2)
                            .transform(AppUtils.getImageTransformation())
                            .into(coverCallback);

                    return;
                } else {
                    Log.d(TAG, "no coverUrl 1");
                }
            } else {
                Log.d(TAG, "no coverUrl 2");
            }
            // No usable cover: spin back to the default logo.
            updateCover(null);
        } catch (NullPointerException | JSONException npe) {
            Log.e(TAG, npe.toString());
            Log.d(TAG, "no coverUrl 4");
            currentSong = null;
            updateCover(null);
        }
    }

    /**
     * Image for the stopped video card: the video channel logo, or the station's video placeholder
     * when no channel is set.
     */
    private void updateVideoCover() {
        Bitmap bitmap;
        if (videoChannel != null) {
            bitmap = videoChannel.getLogo();
        } else {
            bitmap = RadioTelveniaApplication.getConfig().getVideoPlaceholder();
        }

        ((AppCompatImageView) rootView.findViewById(R.id.play_video_card_imageview)).setImageBitmap(bitmap);
    }

    /**
     * Queues one check on the main looper 3 s out. The flag drops calls made while a check is
     * queued, and the finally clears it even when the check throws or finds the fragment gone, so
     * later calls can queue again.
     */
    private void scheduleBufferingCheck() {
        if (!bufferingCheckFlag) {
            bufferingCheckFlag = true;

            // Refreshes the texts if they still show a buffering message after 3 seconds
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // A check that fires after the fragment left its activity does nothing, as
                        // getString would throw.
                        if (!isAdded()) {
                            return;
                        }
                        if (artistText.getText().toString().contains(getString(R.string.buffering_check)) ||
                                titleText.getText().toString().contains(getString(R.string.buffering_msg_looking_for)) ||
                                titleText.getText().toString().equals("")) {
                            refreshPlayGraphics();
                        }
                    } finally {
                        bufferingCheckFlag = false;
                    }
                }
            };

            new Handler(Looper.getMainLooper()).postDelayed(runnable, 3000);
        }
    }

    /**
     * titleTextView is the activity's toolbar title, shared with the other tab.
     */
    private void refreshTrackTitle() {
        titleTextView.setText(currentTrackName);
    }

    /**
     * Detaches the ads loader and the view before releasing, then drops the reference so
     * isVideoPlaying reads false and updateRadioChannel builds a new player. A
     * NullPointerException on the way is only logged.
     */
    private void releaseExoPlayer() {
        Log.d(TAG, "releaseExoPlayer");

        try {
            if (adsLoader != null)
                adsLoader.setPlayer(null);
            if (playerView != null)
                playerView.setPlayer(null);
            if (player != null) {
                player.release();
                player = null;
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, npe.toString());
        }

    }

    /**
     * Clears the static podcast state so isPodcast() turns false, and drops the podcast's song.
     */
    private void clearPodcast() {
        RadioTelveniaApplication.currentPodcast = null;
        PodcastDetailsFragment.podcasts = null;
        PodcastDetailsFragment.position = 0;
        currentSong = null;
    }

    /**
     * Sizes the logo and video cards on tablets unless the host turns this off through
     * checkFeature. Landscape gives both video cards 75% of the smallest screen width; portrait
     * gives them the smallest width minus 32 dp. With smallestScreenWidthDp 600 that is 450 dp in
     * landscape and 568 dp in portrait, converted to px.
     */
    private void checkTabletVideoPlayerGraphic() {
        if (MainActivity.isTablet() && !host.checkFeature("checkTabletVideoPlayerGraphic")) {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                final int dimen = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen_land);
                logoView.getLayoutParams().height = dimen;
                logoView.getLayoutParams().width = dimen;

                videoCard.getLayoutParams().width = (int) (AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);

                videoProgressCard.getLayoutParams().width = (int) (AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);

            } else {
                final int dimen = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen);
                logoView.getLayoutParams().height = dimen;
                logoView.getLayoutParams().width = dimen;

                videoCard.getLayoutParams().width = AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);

                videoProgressCard.getLayoutParams().width = AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
            }
            // 0.5625 is 9/16, a 16:9 box; the height uses the card's width from the last layout
            // pass, not the width just assigned.
            videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 0.5625);

        }
    }

    /**
     * Shares by one of three routes. A podcast shares a text with its title and media url. A live
     * song that is shareable and real (title and artist not empty and not the fallback names) goes
     * through the shortener, and shortUrlCallback opens the chooser. Otherwise the channel name
     * and the station share url are sent, but only if the name is set and is not the text "null".
     */
    private void shareCurrentTrack() {
        if (isPodcast()) {
            String message = getString(R.string.share_msg_1);
            String podcastTitle = RadioTelveniaApplication.currentPodcast.title;
            // An empty podcast title leaves the title part out; otherwise it is padded with spaces
            // and followed by share_msg_3.
            if (RadioTelveniaApplication.currentPodcast.title.equals("")) {
                podcastTitle = "";
            } else {
                podcastTitle = " " + podcastTitle + " " + getString(R.string.share_msg_3);
            }
            message += podcastTitle + " " + getString(R.string.app_name) + "\n" + RadioTelveniaApplication.currentPodcast.mediaUrl;

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_msg)));
        } else {
            if (currentSong != null && !currentSong.title.equals("") && !currentSong.title.equals(currentStationName) && !currentSong.artist.equals("") && !currentSong.artist.equals(currentTrackName) && currentSong.shareable) {
                String url = RemoteConfig.getShareUrl("570", currentSong.artist, currentSong.title, currentSong.coverUrl);
                // The share url is Base64-encoded before it goes into the shortener request.
                String encodedUrl = Base64.encodeToString(url.getBytes(), Base64.DEFAULT);
                fetchShortenerLink(encodedUrl, shortUrlCallback);
            } else {
                if (!currentTrackName.equals("") && !currentTrackName.equals("null")) {
                    final String subject = getString(R.string.share_msg_1);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, subject + " " + currentTrackName + "\n" + RadioTelveniaApplication.getConfig().settings.shareUrl);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_msg)));
                }
            }
        }
    }

    /**
     * Shares the channel name with the video share url, falling back to the station share url, or
     * with no link when both are empty; nothing happens when no channel name is set.
     */
    private void shareChannel() {
        if (!currentTrackName.equals("") && !currentTrackName.equals("null")) {
            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.share_msg_4));
            builder.append(" ");
            builder.append(currentTrackName);
            if (!RadioTelveniaApplication.getConfig().settings.videoShareUrl.equals("")) {
                builder.append("\n");
                builder.append(RadioTelveniaApplication.getConfig().settings.videoShareUrl);
            } else if (!RadioTelveniaApplication.getConfig().settings.shareUrl.equals("")) {
                builder.append("\n");
                builder.append(RadioTelveniaApplication.getConfig().settings.shareUrl);
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_msg)));
        }
    }

    /**
     * Only the white theme is retinted here; the dark theme keeps the layout colors.
     * refreshChannel also retints for bgOnair channels.
     */
    private void applyTheme() {
        if (RadioTelveniaApplication.getConfig().getGraphics().theme.equals("white")) {
            applyTintColors(R.color.transparent_white, MainActivity.themeColor);
        }
    }

    /**
     * Handle of the current BASS stream, read from MyBass on every call so it follows stream
     * changes.
     */
    public static int getBassChannel() {
        return MyBass.getStreamHandle();
    }

    /**
     * Puts one background on the overlay and one tint on every audio, podcast and video control
     * and text; used for the white theme and for bgOnair channels.
     */
    private void applyTintColors(int backgroundResource, int color) {
        overlayView.setBackgroundResource(backgroundResource);
        shareButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        artistText.setTextColor(color);
        titleText.setTextColor(color);
        albumText.setTextColor(color);
        volumeSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        heartButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        prevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        nextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        playPauseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        volumeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastListButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastPrevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastNextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastPlayPauseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastPosText.setTextColor(color);
        podcastLengthText.setTextColor(color);
        podcastShareButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoShareButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoPlayPauseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoPrevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoNextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoFullscreenButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoVolumeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoTitleText.setTextColor(color);
        videoDateRangeText.setTextColor(color);
    }

    /**
     * Finds today's slot holding the current time, or null when there is no schedule, no list for
     * today, or no match. Times compare as "HH:mm" strings, which sort like times because both
     * parts are zero-padded: at "14:05", a slot "14:00" to "15:00" matches. Both ends count, so at
     * "15:00" the first listed of two touching slots wins.
     */
    private ScheduleItem findCurrentSlot() {
        if (!scheduleMap.isEmpty()) {
            List<ScheduleItem> list = scheduleMap.get(currentDayCode());
            if (list == null) {
                return null;
            }
            String timeNow = new SimpleDateFormat("HH:mm", Locale.ITALY).format(Calendar.getInstance().getTime());
            for (ScheduleItem item : list) {
                String startTime = item.startTime;
                String endTime = item.endTime;
                if (timeNow.compareTo(startTime) >= 0 && timeNow.compareTo(endTime) <= 0) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Maps today's weekday to the three-letter schedule key; Monday has no case and comes from the
     * initial "mon".
     */
    public static String currentDayCode() {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_WEEK);
        String dayCode = "mon";
        switch (day) {
            case Calendar.SUNDAY:
                dayCode = "sun";
                break;
            case Calendar.TUESDAY:
                dayCode = "tue";
                break;
            case Calendar.WEDNESDAY:
                dayCode = "wed";
                break;
            case Calendar.THURSDAY:
                dayCode = "thu";
                break;
            case Calendar.FRIDAY:
                dayCode = "fri";
                break;
            case Calendar.SATURDAY:
                dayCode = "sat";
                break;
            default:
                break;
        }
        return dayCode;
    }

    /**
     * Applies the current source to the screen. With a podcast it clears both channels, takes the
     * author as name, hands the media url to MyBass and uses the station logo. Otherwise it either
     * starts the default channel through startMediaLive or, on the audio path, applies the channel
     * once per change and then sets up the heart, the news ticker and, on the video tab, the video
     * channel. On TV it ends by loading the default logo.
     */
    private void refreshChannel() {
        StationConfig stationConfig = RadioTelveniaApplication.getConfig();

        if (isPodcast()) {
            currentChannel = null;
            videoChannel = null;
            currentStationName = stationConfig.getStationName();
            String titlePodcast = getString(R.string.podcast);
            if (RadioTelveniaApplication.currentPodcast.author != null && !RadioTelveniaApplication.currentPodcast.author.equals("")) {
                titlePodcast = RadioTelveniaApplication.currentPodcast.author;
            }
            currentTrackName = titlePodcast;

            // Podcasts protected by a token need the authorization header appended to the url
            String url = RadioTelveniaApplication.currentPodcast.mediaUrl;
            if (RadioTelveniaApplication.currentPodcast.token != null && !RadioTelveniaApplication.currentPodcast.token.equals("")) {
                // The extra header lines follow the url, each ended by CRLF, with the token in an
                // OAuth Authorization line.
                url += "\r\naccept: application/json; charset=utf-8\r\nAuthorization: OAuth " + RadioTelveniaApplication.currentPodcast.token + "\r\n";
            }
            MyBass.instance.setUrl(url);

            defaultLogo = stationConfig.getLogoBitmap();
            placeholderBitmap = stationConfig.getLogoBitmap();
            placeholderDrawable = new BitmapDrawable(getResources(), defaultLogo);

            // If the host is paused, onResume is called directly so the screen picks up the
            // podcast.
            if (host.isAppInPause()) {
                Log.d(TAG, "onCreateView3");
                onResume();
            }

        } else {
            // Taken when the default channel is not live audio and either no channel change is
            // pending or this is not the audio-tab instance; otherwise the audio path below runs.
            if ((!channelChanged || !isAudioIndex()) && !stationConfig.getDefaultChannel().type.equals("AudioLive")) {
                Log.d(TAG, "updateRadioChannelAAA B 6 " + playMode);
                startMediaLive(stationConfig.getDefaultChannel());
            } else {
                // A null channel takes the default and sets channelChanged, so the one-time setup
                // below runs.
                if (currentChannel == null) {
                    currentChannel = stationConfig.getDefaultChannel();
                    channelChanged = true;
                }
                // channelChanged is consumed here, so stream url, logos and theme are set once per
                // channel change.
                if (channelChanged) {
                    channelChanged = false;
                    currentStationName = currentChannel.subtitle;
                    if (!currentChannel.name.equals("null")) {
                        currentTrackName = currentChannel.name;
                    }
                    String url = RemoteConfig.getStreamUrl(currentChannel);
                    MyBass.instance.setUrl(url);

                    defaultLogo = currentChannel.getLogo();

                    if (currentChannel.background.equals("bgOnair")) {
                        placeholderBitmap = currentChannel.getBackground();

                        int colorGraphic = MainActivity.themeColor;
                        int backgroundGraphic = R.drawable.bg_onair_background_light;
                        if (!stationConfig.getGraphics().theme.equals("white")) {
                            backgroundGraphic = R.drawable.bg_onair_background_dark;
                            colorGraphic = Color.parseColor("#FFFFFF");
                        }
                        applyTintColors(backgroundGraphic, colorGraphic);
                    } else {
                        placeholderBitmap = currentChannel.getLogo();
                    }
                    placeholderDrawable = new BitmapDrawable(getResources(), defaultLogo);
                    loadCover(null);
                    if (currentChannel.hideLogo) {
                        logoView.setVisibility(View.INVISIBLE);
                        artistText.setVisibility(View.INVISIBLE);
                        titleText.setVisibility(View.INVISIBLE);
                        albumText.setVisibility(View.INVISIBLE);
                    }
                    refreshPlayGraphics();
                }

                // The heart is hidden for channels without metadata and always on TV.
                if (!currentChannel.metadataEnabled || MainActivity.isTv()) {
                    heartButton.setVisibility(View.INVISIBLE);
                }
                if (!currentChannel.newsUrl.equals("")) {
                    newsScrollLayout.setVisibility(View.VISIBLE);
                    // On phones the logo shrinks by 28 dp to make room for the ticker.
                    if (!MainActivity.isTablet()) {
                        resizeLogoForNews(AppUtils.dpToPx(getContext(), 28));
                    }
                    fetchNews(currentChannel);
                } else {
                    newsScrollLayout.setVisibility(View.GONE);
                }

                // The video-tab instance shows its video channel stopped, taking the first
                // configured one when none is set.
                if (playMode == MainActivity.videoTabIndex) {
                    if (videoChannel == null) {
                        videoChannel = RadioTelveniaApplication.getConfig().getVideoChannels().get(0);
                    }
                    Log.d(TAG, "updateRadioChannelAAA 1 0");
                    updateRadioChannel(videoChannel, false);
                }

            }
        }
        if (MainActivity.isTv()) {
            loadDefaultLogo();
        }
    }

    /**
     * Loads streamUrl into the existing player, which must already be built. If it is playing this
     * same url, nothing happens. When a VAST tag is given, video pause and VAST are enabled
     * remotely and no ad has been shown yet, the inline video stops and the ad activity opens 250
     * ms later. Otherwise the media item is set and prepared, and playback starts when initVideo
     * is true.
     */
    private void initializePlayer(String streamUrl, String tagUrl, boolean initVideo) {
        Log.d(TAG, "initializePlayer initVideo  sPlayer " + (player != null) + " streamUrl " + streamUrl + " tagUrl " + tagUrl);

        if (player.isPlaying() && this.streamUrl.equals(streamUrl)) {
            Log.d(TAG, "initializePlayer initVideo 2 exit");
            return;
        }
        // Stored before the branch, so openVideoActivity and the bad-status retry in the error
        // listener use this url.
        this.streamUrl = streamUrl;

        Log.d(TAG, "initializePlayer initVideo 2b sVastAdvDisplayed " + PlayVideoActivity.sVastAdvDisplayed);
        if (tagUrl != null && !tagUrl.equals("") && RemoteConfig.isVideoPauseEnabled() && RemoteConfig.isVastEnabled() && !PlayVideoActivity.sVastAdvDisplayed) {
            stopVideo();
            new Handler().postDelayed(() -> openVideoActivity(tagUrl), 250);

        } else {
            Log.d(TAG, "initializePlayer initVideo 3 tagUrl " + tagUrl);

            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(Uri.parse(streamUrl));

            player.setMediaItem(mediaItemBuilder.build());
            player.prepare();

            if (initVideo) {
                player.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Every media item gets the one loader built with the player.
     */
    private AdsLoader getAdsLoader(final MediaItem.AdsConfiguration adsConfiguration) {
        return adsLoader;
    }

    /**
     * True only on the audio-tab instance of a config that has an audio channel.
     */
    private boolean isAudioIndex() {

        Log.d(TAG, "checkKissKissGraphics isPlayAudioIndex " + (RadioTelveniaApplication.getConfig().hasAudioChannel() && playMode == MainActivity.audioTabIndex));

        return RadioTelveniaApplication.getConfig().hasAudioChannel() && playMode == MainActivity.audioTabIndex;
    }

    /**
     * Shows the favorite added or removed message with the app icon; its action opens the
     * favorites tab or, without one, the user tab on its sub-tab at index 1.
     */
    private void showFavoriteSnack(Boolean added) {
        int messageId = added ? R.string.added_favorites_snack_msg : R.string.removed_favorites_snack_msg;
        Snackbar snackbar = Snackbar.make(rootView, messageId, Snackbar.LENGTH_SHORT);
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
        textView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        snackbar.setAction(R.string.goto_favorites_snack_msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.hasFavoritesTab()) {
                    host.showTab(MainActivity.favoritesTabIndex);
                } else {
                    host.showTab(MainActivity.userTabIndex);
                    try {
                        ((UserFragment) host.getTabFragment(MainActivity.userTabIndex)).selectTab(1);
                    } catch (NullPointerException npe) {
                        Log.e(TAG, npe.toString());
                    }
                }
            }
        });
        snackbar.show();
    }

    /**
     * Podcast mode means the application class holds a current podcast.
     */
    public static Boolean isPodcast() {
        return RadioTelveniaApplication.currentPodcast != null;
    }

    /**
     * Restarts the marquee on the five text lines. A TextView marquee runs only while selected, so
     * the lines are unselected now, selected after 10 s, and then every 30 s unselected and
     * selected again, which restarts the scroll: selected at 10 s, restarted at 40 s, 70 s and so
     * on. textScrollRunning keeps this to one thread.
     */
    private void startTextScroll() {
        artistText.setSelected(false);
        titleText.setSelected(false);
        albumText.setSelected(false);
        playbarArtistText.setSelected(false);
        playbarTitleText.setSelected(false);

        if (!textScrollRunning) {
            textScrollRunning = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                        // onDetach clears textScrollRunning, which ends the loop at its next check; a
                        // detach during the 30 s sleep ends it in the catch below.
                        textScrollRunning = false;
                        return;
                    }
                    while (textScrollRunning) {
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                artistText.setSelected(true);
                                titleText.setSelected(true);
                                albumText.setSelected(true);
                                playbarArtistText.setSelected(true);
                                playbarTitleText.setSelected(true);
                            }
                        });
                        try {
                            Thread.sleep(30000);
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    artistText.setSelected(false);
                                    titleText.setSelected(false);
                                    albumText.setSelected(false);
                                    playbarArtistText.setSelected(false);
                                    playbarTitleText.setSelected(false);
                                }
                            });
                        } catch (InterruptedException | NullPointerException | IllegalStateException e) {
                            // requireActivity throws IllegalStateException once the fragment is detached.
                            Log.e(TAG, e.toString());
                            textScrollRunning = false;
                            return;
                        }
                    }
                }
            });

            t.start();
        }

    }

    private void updateVideoControls() {
        // Durations below 180000 ms hide the controller.
        if (player.getDuration() < 180000) {
            // An unknown duration is C.TIME_UNSET, a negative value, so it also hides the
            // controller.
            playerView.setUseController(false);
        } else {
            playerView.setUseController(true);
        }
    }

    /**
     * Opens the ad activity with the url stored by initializePlayer and the given tag.
     */
    private void openVideoActivity(final String tagUrl) {
        PlayVideoActivity.start(MainActivity.getInstance(),
                this.streamUrl,
                tagUrl,
                "video");

    }

    /**
     * Steps through the audio channel list from the current audio channel, wrapping at both ends:
     * with three channels, index 2 plus 1 gives 0 and index 0 minus 1 gives 2. Podcasts, non-audio
     * channels, lists of one and a channel missing from the list change nothing.
     */
    private void switchRadioChannel(int step) {
        if (!isPodcast() && currentChannel.type.equals("AudioLive")) {
            ArrayList<AppConfig> channels = RadioTelveniaApplication.getConfig().getAudioChannels();
            if (channels.size() > 1) {
                for (int i = 0; i < channels.size(); i++) {
                    if (currentChannel.equals(channels.get(i))) {
                        int index = i + step;
                        if (step > 0) {
                            if (index > channels.size() - 1) {
                                index = 0;
                            }
                        } else {
                            if (index < 0) {
                                index = channels.size() - 1;
                            }
                        }
                        startMediaLive(channels.get(index));
                        break;
                    }
                }
            }
        }
    }

    private void enterFullScreenDelayed() {
        enterFullScreen();
    }

    /**
     * Steps through the list for this tab in multi-channel setups, or all channels otherwise.
     * Overshoot maps to the first or last entry rather than wrapping by the remainder, so a step
     * of 2 from the last of three channels lands on index 0, not 1.
     */
    private void switchChannel(int step) {
        if (!isPodcast()) {
            ArrayList<AppConfig> channels;
            if (MainActivity.isMultiChannel()) {
                if (playMode == MainActivity.audioTabIndex) {
                    channels = RadioTelveniaApplication.getConfig().getAudioChannels();
                } else {
                    channels = RadioTelveniaApplication.getConfig().getVideoChannels();
                }
            } else {
                channels = RadioTelveniaApplication.getConfig().getChannels();
            }
            if (channels.size() > 1) {
                for (int i = 0; i < channels.size(); i++) {
                    // Both the audio and the video channel are tried, so the step works on either
                    // tab; the first list entry matching either one is the start.
                    if ((currentChannel != null && currentChannel.equals(channels.get(i))) || (videoChannel != null && videoChannel.equals(channels.get(i)))) {

                        int index = i + step;
                        if (step > 0) {
                            if (index > channels.size() - 1) {
                                index = 0;
                            }
                        } else {
                            if (index < 0) {
                                index = channels.size() - 1;
                            }
                        }
                        startMediaLive(channels.get(index));
                        break;
                    }
                }
            }
        }
    }

    private void onFullscreenClick(View v) {
        launchFullScreen();
    }

    /**
     * Shows the current program at once and then every 10 s on a background thread; tryLock keeps
     * one loop per instance, so a call while it runs starts a thread that ends at once.
     */
    private void startScheduleRefresh() {
        // isVideoMode() returns true on the video tab in multi-channel mode and otherwise returns
        // videoModeFlag, so this refresh runs only for video playback.
        if (!isVideoMode()) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (scheduleLock.tryLock()) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProgramInfo();
                            }
                        });
                        // The program line is refreshed every 10 s. The loop ends when the fragment
                        // is detached, or when isVideoMode() turns false, checked after each refresh.
                        while (true) {
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            // The activity is read once, as the fragment may detach meanwhile
                            Activity activity = getActivity();
                            if (!isAdded() || activity == null) {
                                return;
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgramInfo();
                                }
                            });

                            if (!isVideoMode()) {
                                return;
                            }
                        }
                    } finally {
                        scheduleLock.unlock();
                    }
                }

            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Turns the podcast into a SongInfo (author or the podcast label as artist, its title, its
     * image as cover), makes it currentSong and loads the image through coverCallback; an empty or
     * "null" image url shows the default logo.
     */
    private void loadCoverForCurrentTrack() {
        String titleCover = getString(R.string.podcast);
        if (RadioTelveniaApplication.currentPodcast.author != null && !RadioTelveniaApplication.currentPodcast.author.equals("")) {
            titleCover = RadioTelveniaApplication.currentPodcast.author;
        }
        SongInfo podcastSong = SongInfo.Builder.create(titleCover, RadioTelveniaApplication.currentPodcast.title).setCoverUrl(RadioTelveniaApplication.currentPodcast.imageUrl).build();

        currentSong = podcastSong;
        if (podcastSong == null || podcastSong.coverUrl.equals("") || currentSong.coverUrl.equals("null")) {
            updateCover(null);
        } else {
            Picasso.with(getContext())
                    .load(currentSong.coverUrl)
                    .transform(AppUtils.getImageTransformation())
                    .into(coverCallback);

        }
    }

    private void refreshTrackTitleDelayed() {
        refreshTrackTitle();
    }

    /**
     * TV: focus goes back to the video play button, posted 100 ms after a video channel switch.
     */
    private void resumeVideoFocus() {
        Log.d(TAG, "onResume focus 4");
        videoPlayPauseButton.requestFocus();
    }

    /**
     * TV: focus goes back to the audio play button, posted 100 ms after an audio channel switch.
     */
    private void resumeAudioFocus() {
        Log.d(TAG, "onResume focus 3");

        playPauseButton.requestFocus();
    }

    /**
     * Moves to another episode of the list. resumeFlag turns true when the episode ended or was
     * playing, and the stream stops; after waitMs the position moves by offset and wraps: with
     * five episodes, position 4 plus 1 gives 0 and position 0 minus 1 gives 4. The new episode
     * becomes current, its media id goes to the car media service, and the host starts playback.
     * Without a list nothing happens.
     */
    private void delayedSwitch(final int offset, final boolean ended, long waitMs) {
        if (PodcastDetailsFragment.podcasts != null) {
            resumeFlag = ended || BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
            MyBass.instance.stop();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    PodcastDetailsFragment.position += offset;

                    int podcastsNum = PodcastDetailsFragment.podcasts.size();

                    if (PodcastDetailsFragment.position > podcastsNum - 1) {
                        PodcastDetailsFragment.position = 0;
                    } else {
                        if (PodcastDetailsFragment.position < 0) {
                            PodcastDetailsFragment.position = podcastsNum - 1;
                        }
                    }

                    RadioTelveniaApplication.currentPodcast = PodcastDetailsFragment.podcasts.get(PodcastDetailsFragment.position);

                    MyAndroidAutoMusicService.currentPodcastMediaId = RadioTelveniaApplication.currentPodcast.mediaId;

                    host.startPlayback();

                }
            }, waitMs);
        }
    }

    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    /**
     * Shows the current slot's title and time range; with no slot the previous text stays.
     */
    private void updateProgramInfo() {
        ScheduleItem item = findCurrentSlot();
        if (item != null) {
            videoTitleLayout.setVisibility(View.VISIBLE);
            videoTitleText.setText(item.title);
            videoDateRangeText.setText(getString(R.string.video_planning_date_range, item.startTime, item.endTime));
        }
    }

    /**
     * Stores the tab index under "param1", which onCreate reads back into playMode.
     */
    public static PlaybackFragment newInstanceWithArgs(int playMode) {
        PlaybackFragment fragment = new PlaybackFragment();
        Bundle args = new Bundle();
        args.putInt("param1", playMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posted to the main thread because the progress loop calls it from a background thread. The
     * length in bytes becomes whole seconds; the seek bar max is set in seconds, so its progress
     * is in seconds. A length of 3725 s shows as 1:02:05; 0 or less shows --:--.
     */
    private void updateLength() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long l = BASS.BASS_ChannelGetLength(getBassChannel(), BASS.BASS_POS_BYTE);
                long time = (long) BASS.BASS_ChannelBytes2Seconds(getBassChannel(), l);
                String totalText = "--:--";

                if (time > 0) {
                    totalText = DateUtils.formatElapsedTime(time);
                }

                podcastLengthText.setText(totalText);
                podcastSeekBar.setMax((int) time);

            }
        });
    }

    /**
     * Moves the seek bar to the playback position in whole seconds on the main thread, unless the
     * user is dragging it.
     */
    private void updatePosition() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long pos = BASS.BASS_ChannelGetPosition(getBassChannel(), BASS.BASS_POS_BYTE); // position in bytes
                long secs = (long) BASS.BASS_ChannelBytes2Seconds(getBassChannel(), pos);

                if (!isSeeking) {
                    podcastSeekBar.setProgress((int) secs);
                }
            }
        });
    }

    /**
     * Switches the screen to a channel. A VideoLive channel stops audio and any video, shows the
     * video layout, loads schedule and background and, with autoPlay, builds the player on first
     * use and loads the stream; without autoPlay it only shows the stopped card. Any other
     * channel, unless already current, resets song and logo state, records in resumeFlag whether
     * something was playing, stops both players and asks the host to start playback.
     */
    private void updateRadioChannel(AppConfig appConfig, Boolean autoPlay) {
        Log.d(TAG, "updateRadioChannel 0 " + isAudioIndex() + " " + appConfig.name);
        if (appConfig.type.equals("VideoLive")) {
            Log.d(TAG, "updateRadioChannel 1 " + appConfig.name);
            MyBass.instance.stopPlayback(true);
            stopVideo();
            setVideoFlag(true);
            videoLayout.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);
            videoProgressCard.setVisibility(View.VISIBLE);
            bufferingBar.setVisibility(View.VISIBLE);
            Log.d(TAG, "updateRadioChannel 2");
            videoCard.setVisibility(View.INVISIBLE);
            refreshVideoVolumeIcon();
            // Only the audio-tab instance drops the audio channel.
            if (isAudioIndex()) {
                currentChannel = null;
            }
            videoChannel = appConfig;
            StationConfig.setCurrentChannel(appConfig);
            fetchSchedule();
            // An existing placeholder is kept; only a missing one is taken from the video channel.
            if (placeholderBitmap == null) {
                if (videoChannel != null) {
                    placeholderBitmap = videoChannel.getBackground();
                }
            }
            try {
                if (videoChannel.background.equals("bgOnair")) {
                    logoBackgroundView.setImageBitmap(placeholderBitmap);
                } else {
                    Blurry.with(getActivity()).radius(blurRadius).sampling(blurSampling).async().from(placeholderBitmap).into(logoBackgroundView);
                }
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            if (!MainActivity.isMultiChannel()) {
                currentTrackName = videoChannel.name;
                new Handler(Looper.getMainLooper()).postDelayed(() -> refreshTrackTitleDelayed(), 50);
            }
            final String videoUrl = RemoteConfig.getStreamUrl(videoChannel);
            if (playerView == null) {
                playerView = rootView.findViewById(R.id.player_view);
            }
            switchView(playerView);
            // With autoPlay false no player is built; the stopped card stays until a play request.
            if (!autoPlay) {
                showVideoStopped();
                return;
            }
            // Built once per instance, with the ads loader as ads provider and the player view as
            // ad view; onDestroy releases it.
            if (player == null) {
                adsLoader = new ImaAdsLoader.Builder(getContext()).build();
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                        Util.getUserAgent(getContext(), getString(R.string.app_name)));
                DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory).setAdsLoaderProvider(adsConfiguration -> getAdsLoader(adsConfiguration)).setAdViewProvider(playerView);
                player = new ExoPlayer.Builder(getContext()).setMediaSourceFactory(mediaSourceFactory).build();
                adsLoader.setPlayer(player);
                player.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        // The screen is kept on while buffering or ready and allowed to sleep when
                        // idle or ended.
                        switch (state) {
                            case Player.STATE_IDLE:
                                playerView.setKeepScreenOn(false);
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_IDLE");
                                break;
                            case Player.STATE_BUFFERING:
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_BUFFERING");
                                playerView.setKeepScreenOn(true);
                                showVideoBuffering();
                                break;
                            case Player.STATE_READY:
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_READY");
                                playerView.setKeepScreenOn(true);
                                sVideoStarting = false;
                                showVideoPlaying();
                                break;
                            case Player.STATE_ENDED:
                                playerView.setKeepScreenOn(false);
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_ENDED");
                                break;
                            default:
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged default");
                                break;
                        }
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        Log.d(TAG, "initializePlayer onPlayerError errorCode: " + error.errorCode + " - " + error.getErrorCodeName());
                        int errorCode = error.errorCode;
                        // A bad HTTP status reloads the same url with the VAST tag; as the player
                        // is not playing, initializePlayer does not skip it. A connection failure
                        // shows a message, and every error other than the bad status stops the
                        // video.
                        if (errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                            initializePlayer(PlaybackFragment.this.streamUrl, RemoteConfig.getVastTagUrl());
                        } else {
                            if (errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
                                String message = getString(R.string.cant_play_error_msg)
                                        + " "
                                        + getString(R.string.splash_dialog_check_connection_msg);
                                AppUtils.showSnackbar(getContext(), rootView, message);
                            }
                            stopVideo();
                            sVideoStarting = false;
                        }
                    }
                });
                playerView.setControllerAutoShow(false);
            }
            playerView.setPlayer(player);
            playerView.setKeepScreenOn(true);
            initializePlayer(videoUrl, RemoteConfig.getVastTagUrl());
            // On TV the first autoplay goes fullscreen; tvPlayerFocusFlag stays false afterwards.
            if (autoPlay && MainActivity.isTv() && tvPlayerFocusFlag) {
                tvPlayerFocusFlag = false;
                launchFullScreen();
            }
            if (!MainActivity.isTv()) {
                return;
            }
            new Handler().postDelayed(() -> resumeVideoFocus(), 100);
        } else {
            // Choosing the audio channel already on air does nothing.
            if (appConfig.equals(currentChannel)) {
                return;
            }
            Log.d(TAG, "updateRadioChannel 3");
            setVideoFlag(false);
            videoLayout.setVisibility(View.INVISIBLE);
            audioLayout.setVisibility(View.VISIBLE);
            videoProgressCard.setVisibility(View.VISIBLE);
            bufferingBar.setVisibility(View.VISIBLE);
            videoCard.setVisibility(View.INVISIBLE);
            currentChannel = appConfig;
            StationConfig.setCurrentChannel(appConfig);
            currentSong = null;
            logoBitmap = null;
            videoChannel = null;
            // startupFlag makes the next play pass true to playMusicService; channelChanged makes
            // the next refreshChannel apply the new channel's url, logos and theme.
            startupFlag = channelChanged = true;
            PlayVideoActivity.sVastAdvDisplayed = false;
            // Read before the players stop, so it tells whether anything was playing before the
            // switch.
            resumeFlag = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING || isVideoPlaying();
            stopVideo();
            MyBass.instance.stop();
            host.startPlayback();
            if (!MainActivity.isTv()) {
                return;
            }
            new Handler().postDelayed(() -> resumeAudioFocus(), 100);
        }
    }

    /**
     * Requests the channel's news; newsCallback fills the ticker and failures are only logged.
     */
    private void fetchNews(AppConfig appConfig) {
        if (appConfig != null && appConfig.newsUrl != null) {
            Log.d(TAG, "GetUrl " + appConfig.newsUrl);
            RadioTelveniaApplication.requestString(appConfig.newsUrl, newsCallback, fallbackErrorCallback);
        }
    }

    /**
     * One provider request, answered in metadataProviderCallback; without a channel the
     * NullPointerException is caught and logged.
     */
    private void fetchMetadataProvider() {
        try {
            String url = currentChannel.metadataProviderUrl;
            Log.d(TAG, "volleyGetMetadataProvider GetUrl " + url);
            RadioTelveniaApplication.requestJson(url, metadataProviderCallback, fallbackErrorCallback);
        } catch (NullPointerException npe) {
            Log.e(TAG, npe.toString());
        }
    }

    /**
     * Asks the shortener for a short link to src; callback gets the raw text answer.
     */
    private void fetchShortenerLink(String src, Response.Listener<String> callback) {
        String url = RemoteConfig.getShortenerUrl(src);
        Log.d(TAG, "volleyGetShortenerLink GetUrl " + url);
        RadioTelveniaApplication.requestString(url, callback, fallbackErrorCallback);
    }

    /**
     * Looks the song up only for its cover, then re-enters applyMetadata with the provider's JSON
     * and the cover url found. A failed lookup is only logged, so that provider answer is not
     * shown.
     */
    private void fetchSongCover(String artist, String track, final JSONObject json) {
        Response.Listener<JSONObject> metaCallback = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject coverJson) {
                try {
                    SongInfo song = SongInfo.fromJson(coverJson, false);
                    Log.d(TAG, "volleyGetSongCover 5 song_.coverurl " + song.coverUrl);
                    applyMetadata(json, song.coverUrl);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };
        try {
            Log.d(TAG, "volleyGetSongCover 4 ");
            if (currentChannel != null) {
                String url = RemoteConfig.getSongInfoUrl(artist, track, currentChannel.songInfoProvider);
                RadioTelveniaApplication.requestJson(url, metaCallback, fallbackErrorCallback);
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, npe.toString());
        }

    }

    private void fetchSongInfo(String artist, String track) {
        Log.d(TAG, "volleyGetSongInfo 1");
        fetchSongInfoForce(artist, track, false);
    }

    /**
     * Asks the song-info service about artist and title. When they name currentSong and force is
     * false, the call is dropped unless metaRefreshFlag is set, in which case it goes through once
     * and the flag clears. A failure goes to errorCallback, which clears the song and shows the
     * default logo.
     */
    private void fetchSongInfoForce(String artist, String track, boolean force) {
        try {
            Log.d(TAG, "volleyGetSongInfo 2");
            if (currentSong != null && artist.equals(currentSong.artist) && track.equals(currentSong.title) && !force) {
                if (!metaRefreshFlag) {
                    Log.d(TAG, "volleyGetSongInfo song doesn't change");
                    return;
                }
                metaRefreshFlag = false;
            }
            Log.d(TAG, "volleyGetSongInfo 3 " + currentChannel);
            if (currentChannel != null) {
                String url = RemoteConfig.getSongInfoUrl(artist, track, currentChannel.songInfoProvider);

                Log.d(TAG, "volleyGetSongInfo GetUrl " + url);
                RadioTelveniaApplication.requestJson(url, metadataCallback, errorCallback);
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, npe.toString());
        }
    }

    private void fetchSchedule() {
        fetchSchedule(false);
    }

    private void onVolumeClick() {
        toggleVolumeBar(true);
    }

    private void fetchSchedule(Boolean force) {
        // lastScheduleTime is static, so the 15-minute window is shared by every instance of this
        // fragment. uptimeMillis does not advance in deep sleep, so the window can last longer in
        // wall time.
        long uptimeMillis = SystemClock.uptimeMillis();
        // The schedule is downloaded again only after 15 minutes
        if (!scheduleMap.isEmpty() && !force) {
            // 900000 ms is 15 min: with a cached schedule inside that window only the refresh loop
            // is started.
            if (lastScheduleTime != null && uptimeMillis <= lastScheduleTime + 900000L) {
                startScheduleRefresh();
                return;
            }
        }
        // Stored before the request, so a failed request also opens a window; an empty map still
        // requests again, as the window only applies to a non-empty map.
        lastScheduleTime = uptimeMillis;
        if (videoChannel != null) {
            String url = videoChannel.scheduleUrl;
            // An empty url or the literal text "null" means the channel has no schedule.
            if (url != null && !url.equals("") && !url.equals("null")) {
                Log.d(TAG, "GetUrl " + url);
                RadioTelveniaApplication.requestJson(url, scheduleCallback, fallbackErrorCallback);
            }
        }
    }

    /**
     * Pauses instead of stopping, so resumeVideo can continue without reloading.
     */
    public void pausePlayer() {
        if (player != null) {
            videoPaused = true;
            player.pause();
            showVideoStopped();
        }
    }

    /**
     * Redraws the artist, title and album lines on the main thread from currentSong, with channel
     * name and subtitle as fallbacks. With no cover shown and a program set, a non-empty program
     * title replaces the title, with the channel name as artist, and the hosts become the album
     * line unless they equal the title; with split on, "A,B" becomes "A - B". A year is put first,
     * as "(1999) Album". Only changed lines are set and have their marquee reset, so unchanged
     * lines keep scrolling.
     */
    public void refreshPlayGraphics() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                String artist = null;
                String title = null;
                String album = null;
                SongInfo song = currentSong;
                if (song != null) {
                    try {
                        artist = song.artist;
                        title = song.title;
                        album = song.album;
                        if (song.year != null && !song.year.equals("")) {
                            album = "(" + currentSong.year + ") " + album;
                        }
                    } catch (NullPointerException npe) {
                        Log.e(TAG, npe.toString());
                    }
                }
                if (artist == null) {
                    artist = currentTrackName;
                }
                if (title == null) {
                    title = currentStationName;
                }

                if (!coverShown) {

                    if (currentProgram != null) {
                        if (!currentProgram.title.equals("")) {
                            title = currentProgram.title;
                            if (currentChannel != null) {
                                artist = currentChannel.name;
                            } else {
                                artist = "";
                            }
                        }
                        if (!currentProgram.hosts.equals("") && !currentProgram.hosts.equalsIgnoreCase(title)) {
                            albumText.setVisibility(View.VISIBLE);
                            if (MainActivity.isHostsSplitEnabled()) {
                                album = currentProgram.hosts.replaceAll(",", " - ");
                            } else {
                                album = currentProgram.hosts;
                            }
                        }
                    }
                }

                // An album that is null or the text "null" shows as empty.
                if (album == null || album.equals("null")) {
                    album = "";
                }

                Log.d(TAG, "refreshArtistTitleTextView " + artist + " - " + title + " - " + album);

                if (!artistText.getText().toString().equals(artist)) {
                    artistText.setText(artist);
                    playbarArtistText.setText(artist);
                    artistText.setSelected(false);
                    playbarArtistText.setSelected(false);
                }

                if (!titleText.getText().toString().equals(title)) {
                    titleText.setText(title);
                    playbarTitleText.setText(title);
                    titleText.setSelected(false);
                    playbarTitleText.setSelected(false);
                }

                if (!albumText.getText().toString().equals(album)) {
                    albumText.setText(album);
                    albumText.setSelected(false);
                }

                // The heart and the notification follow the song's favorite state.
                if (currentSong != null && currentSong.isFavorite()) {
                    heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                } else {
                    heartButton.setImageResource(R.drawable.ic_ms_heart);
                }

                MyBass.instance.updateNotification();

            }
        });
    }

    /**
     * Redraws the heart from currentSong and updates the notification.
     */
    public void refreshFavoriteIcon() {
        if (currentSong != null && currentSong.isFavorite()) {
            heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
        } else {
            heartButton.setImageResource(R.drawable.ic_ms_heart);
        }
        MyBass.instance.updateNotification();
    }

    /**
     * Lists all channels by name in a dialog. In multi-channel setups the pick goes to the
     * fullscreen manager with the tab its type belongs to; otherwise the audio tab is shown and
     * the pick starts through startMediaLive. The list divider is 2 px in the app's divider color.
     */
    public void showChannelPicker(View v) {

        final ArrayList<AppConfig> channels = RadioTelveniaApplication.getConfig().getChannels();

        List<String> dlgItems = new ArrayList<>();
        for (AppConfig channel : channels) {
            dlgItems.add(channel.name);
        }

        String[] arr = dlgItems.toArray(new String[dlgItems.size()]);

        String title = RadioTelveniaApplication.getConfig().getStationName();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(title)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setItems(arr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        RadioTelveniaApplication.logEvent("ONAIR_switch_channels");
                        if (MainActivity.isMultiChannel()) {
                            int playMode = channels.get(which).type.equals("AudioLive") ? MainActivity.audioTabIndex : MainActivity.videoTabIndex;
                            host.getFullScreenManager().playChannel(channels.get(which), playMode);
                        } else {
                            host.showTab(MainActivity.audioTabIndex);
                            startMediaLive(channels.get(which));
                        }
                    }
                });

        AlertDialog dialog = builder.create();

        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(MainActivity.dividerColor)); // set color
        listView.setDividerHeight(2); // set height
        dialog.show();
    }

    /**
     * Muted icon at volume 0 or below, full icon otherwise.
     */
    public void refreshVideoVolumeIcon() {
        Log.d(TAG, "refreshVideoVolumeGraphic " + MainActivity.sCurVolume);
        AppCompatImageButton button = rootView.findViewById(R.id.play_video_volume_button);
        button.setImageResource(MainActivity.sCurVolume <= 0 ? R.drawable.ic_volume_0_24dp : R.drawable.ic_volume_3_24dp);
    }

    /**
     * In multi-channel setups, puts the audio channel name in the toolbar title, stops the
     * video-tab instance's player and turns off video mode here; onClickPlayPauseButton calls it
     * on each start.
     */
    public void refreshKissKiss() {

        Log.d(TAG, "checkKissKissGraphics 1a " + currentChannel);
        if (MainActivity.isMultiChannel()) {
            if (currentChannel != null) {
                currentTrackName = currentChannel.name;
            }
            titleTextView.setText(currentTrackName);

            Log.d(TAG, "checkKissKissGraphics 1b " + playMode);
            if (!RadioTelveniaApplication.getConfig().getVideoChannels().isEmpty()) {
                Log.d(TAG, "checkKissKissGraphics 1c ");
                PlaybackFragment videoFragment = (PlaybackFragment) host.getTabFragment(MainActivity.videoTabIndex);
                if (videoFragment != null) {
                    Log.d(TAG, "checkKissKissGraphics 2");
                    videoFragment.stopVideo();
                    setVideoFlag(false);
                    Log.d(TAG, "checkKissKissGraphics 3");
                }
            }
        }
    }

    /**
     * If the music stream is at 0, raises it to step 2 and redraws the volume icons; any other
     * volume is left as it is.
     */
    public void unmuteVideo() {
        if (MainActivity.sCurVolume == 0) {
            MainActivity.sCurVolume = 2;
            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.sCurVolume, 0);
            ((MainActivity) getActivity()).refreshVolumeGraphic();
        }
    }

    /**
     * On the video-tab instance of a multi-channel setup with video channels, shows the video
     * channel name in the toolbar (the first video channel if none is set), then shows the audio
     * instance's stopped controls and stops its video player.
     */
    public void showFirstChannel() {

        if (MainActivity.isMultiChannel() && playMode == MainActivity.videoTabIndex && !RadioTelveniaApplication.getConfig().getVideoChannels().isEmpty()
                && host.getTabFragment(MainActivity.videoTabIndex) != null) {
            if (videoChannel == null) {
                videoChannel = RadioTelveniaApplication.getConfig().getVideoChannels().get(0);
            }

            currentTrackName = videoChannel.name;
            titleTextView.setText(currentTrackName);

            PlaybackFragment audioFragment = (PlaybackFragment) host.getTabFragment(MainActivity.audioTabIndex);
            if (audioFragment != null) {
                audioFragment.showStoppedUi();
                audioFragment.stopVideo();
            }
        }
    }

    public void resizeLogoForBanner() {
        resizeLogoForBanner(null);
    }

    /**
     * Puts a new image in the logo, usually with a spin. A null bitmap while the view carries the
     * default-logo tag, or, with force false, a bitmap equal to the one shown, only redraws the
     * text. A visible play bar gets the bitmap or the default logo. While the host is paused the
     * image goes in without animation. Otherwise LogoSpinAnimation runs on the logo frame with a
     * listener that gets the bitmap and force.
     */
    void rotateLogo(final Bitmap bitmap, final Boolean force) {
        RadioTelveniaApplication.getConfig().getGraphics().logoRotation.intValue();

        if (bitmap == null) {
            // the default logo is already shown
            if (logoView.getTag() != null && logoView.getTag().equals(logoTag)) {
                Log.d(TAG, "rotateLogo 3 don't turn");
                refreshPlayGraphics();
                return;
            }
        } else if (!force) {
            try {
                // the same still image is already shown
                Log.d(TAG, "rotateLogo 4 don't turn");
                // With force false, a view already showing this same bitmap is not animated again.
                // Drawables of type GifDrawable, or any that are not bitmaps, skip this check.
                if (!(logoView.getDrawable() instanceof GifDrawable) && ((BitmapDrawable) logoView.getDrawable()).getBitmap().equals(bitmap)) {
                    refreshPlayGraphics();
                    return;
                }
            } catch (NullPointerException | ClassCastException npe) {
                Log.e(TAG, npe.toString());
            }
        }

        Log.d(TAG, "rotateLogo 5");

        // play_bar_view belongs to the activity; its logo is updated only while it shows.
        if (getActivity().findViewById(R.id.play_bar_view).getVisibility() == View.VISIBLE) {
            Log.d(TAG, "rotateLogo 5b");

            refreshPlayGraphics();
            if (playbarLogo != null) {
                if (bitmap != null) {
                    playbarLogo.setImageBitmap(bitmap);
                } else {
                    playbarLogo.setImageBitmap(defaultLogo);
                }
            }
        }

        if (host.isAppInPause()) {
            Log.d(TAG, "rotateLogo appIsInPause 1");
            loadCover(bitmap);
            refreshPlayGraphics();
            return;
        }

        Animation spinAnimation = new LogoSpinAnimation();
        spinAnimation.setAnimationListener(new LogoRotateAnimationListener(this, bitmap, force, spinAnimation));
        logoFrame.startAnimation(spinAnimation);
    }

    /**
     * Shrinks the logo by offset px from play_cover_dimen when the host has a banner or turns this
     * on through checkFeature; a null offset takes the banner height. With a 300 px cover and a 50
     * px banner the logo becomes 250 px square.
     */
    public void resizeLogoForBanner(Integer offset) {
        if (offset == null) {
            offset = MainActivity.bannerHeight;
        }

        if (host.checkFeature("resizeLogoForBanner") ||
                host.hasBanner()) {
            Log.d(TAG, "resizeLogoForBanner offset " + offset);
            logoView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset;
            logoView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset;
        }
    }

    /**
     * Shrinks the logo by offset px when the channel has a news url; refreshChannel passes 28 dp,
     * which is 56 px at density 2.
     */
    public void resizeLogoForNews(Integer offset) {
        if (!currentChannel.newsUrl.equals("")) {

            Log.d(TAG, "resizeLogoForNews offset " + offset);
            logoView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset;
            logoView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset;
        }
    }

    /**
     * Continues the paused player and shows the playing card.
     */
    public void resumeVideo() {
        if (player != null) {
            videoPaused = false;
            player.play();
            showVideoPlaying();
        }
    }

    /**
     * Moves the video into the activity's fullscreen view, if not already fullscreen and the
     * manager allows it. Phones turn to sensor landscape; TV keeps its orientation. The inline
     * view is remembered, the player moves to the fullscreen view, and 2 s later
     * updateVideoControls decides from the duration whether the controller shows.
     */
    public void enterFullScreen() {
        Log.d(TAG, "enterFullScreen 1 " + playMode);
        if (!host.getFullScreenManager().isFullScreen() && host.getFullScreenManager().isFullScreenAllowed()) {
            Log.d(TAG, "enterFullScreen 2 " + playMode);
            if (!MainActivity.isTv()) {
                host.getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            host.getHostActivity().findViewById(R.id.fullscreen_layout).setVisibility(View.VISIBLE);
            host.getHostActivity().findViewById(R.id.container).setVisibility(View.GONE);
            host.getHostActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            playerViewFullscreen = playerView;
            switchView(host.getHostActivity().findViewById(R.id.player_view_fullscreen));
            new Handler(Looper.getMainLooper()).postDelayed(() -> updateVideoControls(), 2000);

        }
    }

    /**
     * Shows a cover, or the default logo for null, with the spin, storing it as logoBitmap.
     */
    void updateCover(Bitmap bitmap) {
        rotateLogoAnimated(bitmap, false);
    }

    /**
     * Only the instance owning video undoes fullscreen: the video tab in multi-channel setups, the
     * audio tab otherwise. Phones return to portrait, the layouts swap back, and the player
     * returns to the inline view saved by enterFullScreen with its controller off.
     */
    public void exitFullScreen() {
        Log.d(TAG, "enterFullScreen exitFullScreen 3 " + playMode);
        if (host.getFullScreenManager().isFullScreen() && (MainActivity.isMultiChannel() && playMode == MainActivity.videoTabIndex
                || !MainActivity.isMultiChannel() && playMode == MainActivity.audioTabIndex
        )) {
            Log.d(TAG, "enterFullScreen exitFullScreen 4 " + playMode);
            if (!MainActivity.isTv()) {
                host.getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            host.getHostActivity().findViewById(R.id.fullscreen_layout).setVisibility(View.GONE);
            host.getHostActivity().findViewById(R.id.container).setVisibility(View.VISIBLE);
            host.getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            switchView(playerViewFullscreen);
            playerView.setUseController(false);
        }
    }

    /**
     * Runs the logo change on the main thread. With force false the bitmap becomes logoBitmap
     * unless it is defaultLogo; the rotation loop passes force true so alternating logo and cover
     * leaves logoBitmap alone. logoRotating stops a nested change; rotateLogo runs synchronously
     * and the finally clears the flag as soon as it returns.
     */
    void rotateLogoAnimated(final Bitmap bitmap, final Boolean force) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                scheduleBufferingCheck();
                Log.d(TAG, "rotateLogo 1a");
                if (!force) {
                    if (bitmap != defaultLogo) {
                        logoBitmap = bitmap;
                    }
                }

                if (!logoRotating) {
                    Log.d(TAG, "rotateLogo b");
                    logoRotating = true;
                    try {
                        rotateLogo(bitmap, force);
                    } finally {
                        Log.d(TAG, "rotateLogo 8b finally");
                        logoRotating = false;
                    }
                } else {
                    Log.d(TAG, "rotateLogo 2 don't turn");
                    refreshPlayGraphics();
                }

            }
        });
    }

    /**
     * When no cover is stored, loads through Picasso with placeholderDrawable as placeholder and
     * error image; the result reaches coverCallback, whose failure path calls updateCover(null).
     * An IllegalArgumentException from Picasso is logged.
     */
    public void loadDefaultLogo() {
        if (logoBitmap == null) {
            try {
                Picasso.with(getContext())
                        .load("http://")
                        .placeholder(placeholderDrawable)
                        .error(placeholderDrawable)
                        .transform(AppUtils.getImageTransformation())
                        .into(coverCallback);
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, iae.toString());
            }
        }
    }

    /**
     * Moves the player to a new view, first unhooking the previous one so two views do not share
     * it.
     */
    public void attachPlayerView(PlayerView playerView) {
        if (this.playerView != null) {
            this.playerView.setPlayer(null);
        }
        this.playerView = playerView;
        playerView.setPlayer(player);
    }

    public AppConfig currentChannelOrNull() {
        return currentChannel;
    }

    /**
     * Shows a cover in the logo view. With null, coverShown turns false and the view shows
     * defaultLogo, unless the channel or station cover url is a GIF, which Glide loads animated
     * with full disk caching. With a bitmap, coverShown turns true, podcasts fit the whole image
     * while others crop to fill, and a GIF song cover url is loaded by Glide instead of the
     * bitmap. That branch reads currentSong, so a null song ends in the caught
     * NullPointerException.
     */
    public void loadCover(Bitmap bitmap) {
        try {
            if (volumeArray != null) {
                volumeArray[0] = false;
            }

            if (bitmap == null) {
                coverShown = false;
                String cover;
                if (currentChannel != null && !currentChannel.coverUrl.equals("")) {
                    cover = currentChannel.coverUrl;
                } else {
                    cover = RadioTelveniaApplication.getConfig().getCoverUrl();
                }

                if (!AppUtils.isGif(cover)) {
                    logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    logoView.setImageBitmap(defaultLogo);
                    return;
                }

                Glide.with(getContext())
                        .asGif()
                        .load(cover)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(logoView);

            } else {
                if (volumeArray != null) {
                    volumeArray[0] = false;
                }
                coverShown = true;
                logoView.setScaleType(isPodcast() ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);

                if (AppUtils.isGif(currentSong.coverUrl)) {
                    Glide.with(getContext())
                            .asGif()
                            .load(currentSong.coverUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(logoView);

                } else {
                    logoView.setImageBitmap(bitmap);
                }

            }
        } catch (NullPointerException npe) {
            Log.e(TAG, npe.toString());
        }
    }

    /**
     * Video buffering: spinners shown, pause icon, and the video card hidden behind the progress
     * card until ready.
     */
    public void showVideoBuffering() {
        Log.d(TAG, "initializePlayer setVideoBufferingGraphic");
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoBufferingBar.setVisibility(View.VISIBLE);
        bufferingBar.setVisibility(View.VISIBLE);
    }

    public void setVideoFlag(Boolean isEnabled) {
        videoModeFlag = isEnabled;
    }

    public void initializePlayer(String streamUrl, String tagUrl) {
        initializePlayer(streamUrl, tagUrl, true);
    }

    /**
     * Video playing: video card shown, player moved to the fullscreen or inline view to match the
     * manager, controller off.
     */
    public void showVideoPlaying() {
        Log.d(TAG, "initializePlayer setVideoPlayGraphic");
        videoProgressCard.setVisibility(View.INVISIBLE);
        videoCard.setVisibility(View.VISIBLE);
        switchView(host.getFullScreenManager().isFullScreen() ? rootView.findViewById(R.id.player_view_fullscreen) : rootView.findViewById(R.id.player_view));
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoBufferingBar.setVisibility(View.INVISIBLE);
        bufferingBar.setVisibility(View.VISIBLE);
        playerView.setUseController(false);
    }

    /**
     * Video stopped: play icon, spinners hidden, and the stopped card gets the channel logo.
     */
    public void showVideoStopped() {
        Log.d(TAG, "initializePlayer setVideoStopGraphic");
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
        videoBufferingBar.setVisibility(View.INVISIBLE);
        bufferingBar.setVisibility(View.INVISIBLE);
        updateVideoCover();
    }

    /**
     * In multi-channel setups the tab decides: every tab other than audio counts as video. In
     * single-channel setups it is the flag set through setVideoFlag.
     */
    public Boolean isVideoMode() {
        if (MainActivity.isMultiChannel()) {
            Log.d(TAG, "isVideoModeEnabled 1 " + playMode + " " + MainActivity.audioTabIndex);
            if (playMode == MainActivity.audioTabIndex) {
                Log.d(TAG, "isVideoModeEnabled 2");
                return false;
            } else {
                Log.d(TAG, "isVideoModeEnabled 3");
                return true;
            }
        } else {
            Log.d(TAG, "isVideoModeEnabled 4 " + videoModeFlag);
            return videoModeFlag;
        }
    }

    /**
     * Routes a channel request. A running podcast is cleared first. A different audio channel goes
     * to updateRadioChannel, playing only when autoplay is enabled. A video channel that is new or
     * not playing starts at once with autoplay, or is shown stopped without it. The audio channel
     * already on air, a video channel already playing and a null channel do nothing.
     */
    public void startMediaLive(AppConfig appConfig) {
        if (appConfig != null) {

            if (isPodcast()) {
                clearPodcast();
                updateCover(null);
            }

            Log.d(TAG, "startMediaLive 1 " + appConfig.type.equals("AudioLive") + " " + !appConfig.equals(currentChannel));
            Boolean switchRadio;
            if (appConfig.type.equals("AudioLive") && !appConfig.equals(currentChannel)) {
                Log.d(TAG, "startMediaLive 2 ");
                switchRadio = host.isAutoPlayEnabled();
            } else {
                if (appConfig.type.equals("VideoLive") && (!appConfig.equals(videoChannel) || !isVideoPlaying())) {
                    if (host.isAutoPlayEnabled()) {

                        startVideoLive(appConfig);
                        return;

                    } else {
                        switchRadio = false;
                    }
                } else {
                    return;
                }
            }

            updateRadioChannel(appConfig, switchRadio);
        }
    }

    /**
     * Reads the now-playing tags from the BASS stream and looks the song up. Channels with a
     * provider url skip this, as polling supplies their data. At most one read per 500 ms. ICY
     * tags are tried first, then OGG comments, then a third tag type, with channel name and
     * subtitle as fallbacks.
     */
    @Override
    public void refreshStreamMetadata() {
        if (currentChannel != null && !currentChannel.metadataProviderUrl.equals("")) {
            return;
        }

        Log.d(TAG, "dometa 2");

        if (currentChannel != null) {
            scheduleBufferingCheck();
        }

        // Channels with metadata off stop here, after the buffering check is queued.
        if (currentChannel != null && !currentChannel.metadataEnabled) {
            return;
        }

        if (metaCheckFlag) {
            return;
        }

        metaCheckFlag = true;

        String meta = (String) BASS.BASS_ChannelGetTags(getBassChannel(), BASS.BASS_TAG_META);

        if (meta != null) {
            Log.d(TAG, "dometa 2a meta " + meta);
            String artist;
            String title;
            int start = meta.indexOf("StreamTitle='");
            if (start >= 0) {
                String artistTemp;
                String titleTemp;
                try {
                    // 13 is the length of "StreamTitle='", so start points at the first character
                    // of the value.
                    start += 13;
                    String[] tags = meta.substring(start).split("~");
                    // A value with three or more "~" parts takes artist and title from the first
                    // two: "A~B~C';" gives A and B.
                    if (tags.length > 2) {
                        artistTemp = tags[0];
                        titleTemp = tags[1];
                        Log.d(TAG, "dometa 2b meta " + artistTemp + " " + titleTemp);
                    } else {
                        // Otherwise the artist runs from the value start to the first dash after
                        // it, and the title from the first dash in the whole string to "';":
                        // "StreamTitle='Artist - Song';" gives Artist and Song after trimming.
                        if (meta.contains("-")) {
                            artistTemp = meta.substring(start, meta.indexOf("-", start)).trim();
                            titleTemp = meta.substring(meta.indexOf("-") + 1, meta.indexOf("';", start)).trim();
                            Log.d(TAG, "dometa 2c meta " + artistTemp + " " + titleTemp);
                        } else {
                            // No dash: the whole value is the artist, an empty one falls back to
                            // the channel name, and the subtitle is the title.
                            artistTemp = meta.substring(start, meta.indexOf("';", start)).trim();
                            if (artistTemp.equals("")) {
                                artistTemp = currentTrackName;
                            }
                            titleTemp = currentStationName;
                            Log.d(TAG, "dometa 2d meta " + artistTemp + " " + titleTemp);
                        }
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    // A missing "';" or dash ends here with the fallback names.
                    artistTemp = currentTrackName;
                    titleTemp = currentStationName;
                    Log.e(TAG, e.toString());
                }

                artist = StringCleaner.clean(artistTemp);
                title = StringCleaner.clean(titleTemp);

                // Both empty after cleaning means no usable tag, so the fallback names are used.
                if (artist.isEmpty() && title.isEmpty()) {
                    artist = currentTrackName;
                    title = currentStationName;
                }
            } else {
                artist = currentTrackName;
                title = currentStationName;
            }

            fetchSongInfo(artist, title);
        } else {
            String[] oggtags = (String[]) BASS.BASS_ChannelGetTags(getBassChannel(), BASS.BASS_TAG_OGG);
            if (oggtags != null) {
                String artist = null;
                String title = null;
                for (String tag : oggtags) {
                    // OGG comments are "NAME=value"; names match ignoring case and the value
                    // starts after the "=".
                    if (tag.regionMatches(true, 0, "artist=", 0, 7)) {
                        artist = tag.substring(7);
                        continue;
                    }

                    if (tag.regionMatches(true, 0, "title=", 0, 6)) {
                        title = tag.substring(6);
                    }
                }

                if (title == null) {
                    title = currentStationName;
                } else {
                    title = StringCleaner.clean(title);
                }

                if (artist == null) {
                    artist = currentTrackName;
                } else {
                    artist = StringCleaner.clean(artist);
                }
                fetchSongInfo(artist, title);
            } else {
                String meta2 = (String) BASS.BASS_ChannelGetTags(getBassChannel(), 81920);
                // The text after the first comma becomes the title with the channel name as
                // artist; no comma, or a comma first, does nothing.
                if (meta2 != null) {
                    int pos = meta2.indexOf(',');
                    if (pos > 0)
                        fetchSongInfo(currentTrackName, StringCleaner.clean(meta2.substring(pos + 1)));
                }
            }
        }

        // Releases the throttle 500 ms after this read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                metaCheckFlag = false;
            }
        }, 500);
    }

    /**
     * Polls the channel's metadata provider on a background thread every 15 s while the stream
     * plays; the do-while makes one request even when the stream is not playing yet. Channels
     * without a provider url return at once, and the lock keeps one loop per instance.
     */
    public void startMetadataMonitoring() {
        String metaUrl = "";
        if (currentChannel != null) {
            metaUrl = currentChannel.metadataProviderUrl;
        }
        Log.d(TAG, "startMetadataProviderMonitoring 1 " + metaUrl);
        if (metaUrl.equals("")) {
            return;
        }
        Log.d(TAG, "startMetadataProviderMonitoring 2");

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (metadataLock.tryLock()) {
                    try {
                        do {
                            fetchMetadataProvider();
                            try {
                                Thread.sleep(15000);
                            } catch (InterruptedException ie) {
                                Log.e(TAG, ie.toString());
                            }
                        } while (BASS.BASS_ChannelIsActive(getBassChannel()) == BASS.BASS_ACTIVE_PLAYING);
                    } finally {
                        metadataLock.unlock();
                    }
                }
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Runs when the stream starts: lets the first song lookup through even for the same song,
     * tells the host, and starts the progress, metadata and rotation loops and the podcast cover.
     */
    @Override
    public void showPlayingUi() {
        metaRefreshFlag = true;
        host.onStreamStarted();
        startProgressMonitor();
        refreshPodcastUi();
        startMetadataMonitoring();
        startRotationLoop();
    }

    /**
     * For podcasts, reloads the episode cover on the main thread.
     */
    @Override
    public void refreshPodcastUi() {
        if (isPodcast()) {
            new Handler(Looper.getMainLooper()).post(() -> loadCoverForCurrentTrack());
        }
    }

    /**
     * reason 1 autoplays the default channel when autoplay is on, the app is not in car mode and
     * the default is live audio; reason 2 resumes when resumeFlag is set and the host is paused.
     * && binds tighter than ||, so these are two separate cases. After 250 ms playback is toggled
     * only if the stream is stopped or paused, so a stream started meanwhile is not stopped.
     */
    @Override
    public void checkAutoPlay(int reason) {
        if (reason == 1 && host.isAutoPlayEnabled() && !MyAndroidAutoMusicService.isCarMode(getContext())
                && RadioTelveniaApplication.getConfig().getDefaultChannel().type.equals("AudioLive") || reason == 2 && resumeFlag && host.isAppInPause()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int isActive = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
                    if (isActive == BASS.BASS_ACTIVE_STOPPED || isActive == BASS.BASS_ACTIVE_PAUSED) {
                        Log.d(TAG, "autoPlayCheck");
                        togglePlayback();
                    }
                }
            }, 250);
        }
    }

    public void startProgressMonitor() {
        // Only podcasts have a position to track. stopMonitor is reset here and set by
        // stopProgressMonitor.
        if (!isPodcast()) {
            return;
        }
        stopMonitor = false;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // If another loop holds the lock, only the length is refreshed. Otherwise the
                // length is read once and the position every second until the stream stops playing
                // or stopProgressMonitor is called.
                if (progressLock.tryLock()) {
                    try {
                        updateLength();
                        do {
                            updatePosition();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        } while (BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING && !stopMonitor);
                    } finally {
                        progressLock.unlock();
                    }
                } else {
                    updateLength();
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Shows the buffering state on all three control sets and marks MyBass as starting. With
     * onlyBufferingText the artist lines show a percentage computed as 100 minus the value from
     * BASS_StreamGetFilePosition with mode 9, so a reading of 40 shows 60; if the title still
     * holds the looking-for text, they show the completed text instead and the album line clears.
     */
    @Override
    public void setBuffering(final Boolean onlyBufferingText) {
        Log.d(TAG, "setBufferingGraphic");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyBass.monitorEnd = MyBass.playerStarting = true;
                circleProgressBar.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageResource(R.drawable.ic_ms_pause);

                podcastProgressBar.setVisibility(View.VISIBLE);
                podcastPlayPauseButton.setVisibility(View.VISIBLE);
                podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

                playbarProgressBar.setVisibility(View.VISIBLE);
                playbarPlayPauseButton.setVisibility(View.VISIBLE);
                playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

                if (onlyBufferingText) {
                    int progress = 100 - (int) BASS.BASS_StreamGetFilePosition(MyBass.getStreamHandle(), 9);
                    artistText.setText(String.format(getString(R.string.buffering_msg), progress));
                    playbarArtistText.setText(String.format(getString(R.string.buffering_msg), progress));
                    if (titleText.getText().toString().contains(getString(R.string.buffering_msg_looking_for))) {
                        artistText.setText(R.string.buffering_completed);
                        albumText.setText("");
                        playbarArtistText.setText(R.string.buffering_completed);
                    }
                }

            }
        });

    }

    /**
     * When logoRotation is 1, alternates logo and cover on a background thread while the stream
     * plays: 20 s wait, the default logo for 3 s, the stored cover for 20 s, repeated. force true
     * leaves logoBitmap as it is. The lock keeps one loop per instance.
     */
    public void startRotationLoop() {
        if (RadioTelveniaApplication.getConfig().getGraphics().logoRotation == 1) {
            Log.d(TAG, "startRotationLoop");
            final Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    if (rotationLock.tryLock()) {
                        try {
                            try {
                                Thread.sleep(20000);
                            } catch (InterruptedException ie) {
                                Log.e(TAG, ie.toString());
                            }
                            do {

                                rotateLogoAnimated(defaultLogo, true);

                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException ie) {
                                    Log.e(TAG, ie.toString());
                                }
                                rotateLogoAnimated(logoBitmap, true);
                                try {
                                    Thread.sleep(20000);
                                } catch (InterruptedException ie) {
                                    Log.e(TAG, ie.toString());
                                }
                            } while (BASS.BASS_ChannelIsActive(getBassChannel()) == BASS.BASS_ACTIVE_PLAYING);
                        } finally {
                            rotationLock.unlock();
                        }
                    }
                }
            };
            Thread t = new Thread(runnable);
            t.start();
        }
    }

    /**
     * The assignment sets sVideoStarting and passes true as autoPlay, so the player is built if
     * needed and started; buffering shows at once.
     */
    public void startVideoPlayback() {
        if (videoChannel != null) {
            videoPaused = false;
            updateRadioChannel(videoChannel, sVideoStarting = true);
            showVideoBuffering();
        }
    }

    /**
     * Only VideoLive channels start; others are ignored.
     */
    public void startVideoLive(AppConfig appConfig) {
        if (appConfig.type.equals("VideoLive")) {
            videoChannel = appConfig;
            Log.d(TAG, "initializePlayer startVideo 4");
            startVideoPlayback();
        }
    }

    /**
     * Play-pause without raising a muted volume.
     */
    @Override
    public void togglePlayback() {
        onClickPlayPauseButton(false);
    }

    /**
     * Seen by the progress loop at its next 1 s check.
     */
    public void stopProgressMonitor() {
        stopMonitor = true;
    }

    /**
     * Shows msg in a dialog on the main thread 50 ms later, so it can be called from any thread.
     */
    @Override
    public void showError(final String msg) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        }, 50);

    }

    /**
     * With video playing, goes fullscreen at once. Otherwise it reloads the stream into an
     * existing player, or starts the video channel from scratch, and goes fullscreen 500 ms later.
     */
    public void launchFullScreen() {
        if (isVideoPlaying()) {
            Log.d(TAG, "enterFullScreen launchFullScreen 1 " + playMode);
            enterFullScreen();
        } else {
            if (player != null && videoChannel != null) {
                Log.d(TAG, "enterFullScreen launchFullScreen 2 " + playMode);
                initializePlayer(RemoteConfig.getStreamUrl(videoChannel), RemoteConfig.getVastTagUrl());
            } else {
                Log.d(TAG, "enterFullScreen launchFullScreen 3 " + playMode);
                startVideoPlayback();
            }

            new Handler().postDelayed(() -> enterFullScreenDelayed(), 500);
        }
    }

    /**
     * Stops and shows the stopped card; videoPaused clears so the next play reloads the stream.
     */
    public void stopVideo() {
        if (player != null) {
            videoPaused = false;
            player.stop();
            showVideoStopped();
        }
    }

    /**
     * 90 and 270 degrees are the landscape turns; they open fullscreen only while video plays, the
     * container shows and fullscreen is not already on. Other angles only log.
     */
    @Override
    public void onOrientationChange(int orientation) {
        if (orientation != 90 && orientation != 270) {
            Log.d(TAG, "onOrientationChange portrait " + orientation);
        } else {
            Log.d(TAG, "enterFullScreen 0 A " + playMode);
            if (isVideoPlaying() && host.getContainerView().getVisibility() == View.VISIBLE && !host.getFullScreenManager().isFullScreen()) {
                Log.d(TAG, "enterFullScreen 0 B " + playMode);
                launchFullScreen();
            }
        }
    }

    /**
     * The first call attaches the player to targetView. Later calls show targetView, hide the
     * current view and move the player across with PlayerView.switchTargetView; a null target
     * changes nothing.
     */
    public void switchView(PlayerView targetView) {
        Log.d(TAG, "switchView ");
        if (playerView == null) {
            Log.d(TAG, "switchView setPlayerView");
            attachPlayerView(targetView);

        } else {
            if (targetView != null) {
                playerView.setVisibility(View.INVISIBLE);
                targetView.setVisibility(View.VISIBLE);

                Log.d(TAG, "switchView " + playerView.getTag() + " -> " + targetView.getTag());
                PlayerView.switchTargetView(player, playerView, targetView);
                playerView = targetView;
                targetView.setKeepScreenOn(true);
            }
        }
    }

    /**
     * Schedules an episode switch for an ended episode or a prev or next tap. waitMs is 0 when the
     * progress loop is idle, or 1100 ms, just over its 1 s sleep, while it runs. switchLocked
     * drops further calls until waitMs + 1500 ms, that is 1500 ms or 2600 ms.
     */
    @Override
    public void finishPlayback(int offset, boolean ended) {
        if (!switchLocked) {
            long waitMs;
            // wait for the progress monitor to finish
            if (progressLock.tryLock()) {
                waitMs = 0;
                progressLock.unlock();
            } else {
                waitMs = 1100;
            }
            try {
                switchLocked = true;
                delayedSwitch(offset, ended, waitMs);
            } finally {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchLocked = false;
                    }
                }, waitMs + 1500);
            }
        }
    }

    /**
     * Tells the host playback stopped and ends the progress loop.
     */
    @Override
    public void resetPlayerUi() {
        host.onPlaybackStopped();
        stopProgressMonitor();
    }

    /**
     * Shows the playing state on the three control sets: pause icons, spinners gone. Clears
     * MyBass's starting flag, updates the notification and keeps a TV screen on.
     */
    @Override
    public void showLoadingUi() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MyBass.playerStarting = false;
                    playPauseButton.setVisibility(View.VISIBLE);
                    playPauseButton.setImageResource(R.drawable.ic_ms_pause);
                    circleProgressBar.setVisibility(View.GONE);

                    podcastPlayPauseButton.setVisibility(View.VISIBLE);
                    podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
                    podcastProgressBar.setVisibility(View.GONE);

                    playbarPlayPauseButton.setVisibility(View.VISIBLE);
                    playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
                    playbarProgressBar.setVisibility(View.GONE);

                    MyBass.instance.updateNotification();

                    if (MainActivity.isTv()) {
                        Log.d(TAG, "setKeepScreenOn true");
                        rootView.setKeepScreenOn(true);
                    }
                } catch (NullPointerException npe) {
                    Log.e(TAG, npe.toString());
                }
            }
        });
    }

    public void toggleFavorite() {
        toggleFavorite(true);
    }

    /**
     * Shows the stopped state: play icons, spinners gone, text redrawn, TV screen allowed to
     * sleep. The notification update sits outside the try, so it runs even if a view is missing.
     */
    @Override
    public void showStoppedUi() {
        MyBass.playerStarting = false;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    playPauseButton.setVisibility(View.VISIBLE);
                    playPauseButton.setImageResource(R.drawable.ic_ms_play);
                    circleProgressBar.setVisibility(View.GONE);

                    podcastPlayPauseButton.setVisibility(View.VISIBLE);
                    podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    podcastProgressBar.setVisibility(View.GONE);

                    playbarPlayPauseButton.setVisibility(View.VISIBLE);
                    playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    playbarProgressBar.setVisibility(View.GONE);
                    refreshPlayGraphics();

                    if (MainActivity.isTv()) {
                        Log.d(TAG, "setKeepScreenOn false");
                        rootView.setKeepScreenOn(false);
                    }

                } catch (NullPointerException npe) {
                    Log.e(TAG, npe.toString());
                }
                MyBass.instance.updateNotification();

            }
        });
    }

    /**
     * Adds currentSong to favorites; if that does nothing, removes it instead. The heart and the
     * optional snackbar follow whichever succeeded; if neither did, only the notification and the
     * host's favorites are refreshed.
     */
    public void toggleFavorite(Boolean showSnack) {
        if (currentSong != null) {
            if (currentSong.addToFavorites(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                if (showSnack) {
                    showFavoriteSnack(true);
                }
            } else if (currentSong.removeFromFavorites(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart);
                if (showSnack) {
                    showFavoriteSnack(false);
                }
            }
            MyBass.instance.updateNotification();
            host.refreshFavorites();
        }
    }

    /**
     * The host activity must implement the callback interface; any other context fails at once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof RadioXdevelInterface)) {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
        host = (RadioXdevelInterface) context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkTabletVideoPlayerGraphic();
    }

    /**
     * Missing arguments mean the audio tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playMode = getArguments() != null ? getArguments().getInt("param1") : MainActivity.audioTabIndex;
    }

    /**
     * Inflates the TV or phone layout, binds this screen's views and the activity's play bar and
     * toolbar, and wires their listeners. Then it picks the podcast or live layout, sizes the
     * video cards on TV, applies the theme, creates the shared MyBass player if none exists,
     * applies the channel and checks whether playback should resume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(MainActivity.isTv() ? R.layout.fragment_play_tv : R.layout.fragment_play, container, false);
        Log.d(TAG, "onCreateView isMultiChannel 1 " + playMode);
        logoBackgroundView = rootView.findViewById(R.id.logo_bg);
        logoFrame = rootView.findViewById(R.id.logo_radio_frame_layout);
        logoMaskView = rootView.findViewById(R.id.mask_imageview);
        logoCardView = rootView.findViewById(R.id.logo_radio_card_view);
        logoCardView.setCardElevation(0.0F);

        // Prev, next and channel buttons show only when this tab's list has more than one channel.
        boolean multipleChannels;
        if (MainActivity.isMultiChannel()) {
            if (playMode == MainActivity.videoTabIndex) {
                multipleChannels = RadioTelveniaApplication.getConfig().getVideoChannels().size() > 1;
            } else {
                multipleChannels = RadioTelveniaApplication.getConfig().getAudioChannels().size() > 1;
            }
        } else {
            multipleChannels = RadioTelveniaApplication.getConfig().getChannels().size() > 1;
        }

        overlayView = rootView.findViewById(R.id.play_overlay);
        audioLayout = rootView.findViewById(R.id.play_audio_layout);
        audioSupLayout = rootView.findViewById(R.id.play_audio_sup_layout);
        videoSupLayout = rootView.findViewById(R.id.play_video_sup_layout);
        audioBottomLayout = rootView.findViewById(R.id.play_audio_bottom_layout);
        podcastSupLayout = rootView.findViewById(R.id.play_podcast_sup_layout);
        podcastBottomLayout = rootView.findViewById(R.id.play_podcast_bottom_layout);
        videoLayout = rootView.findViewById(R.id.play_video_layout);
        if (isAudioIndex()) {
            audioLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);
        } else {
            audioLayout.setVisibility(View.INVISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
        }
        // The activity's back button is hidden while this screen is created.
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
        // Re-armed on each view creation so the first seek bar change is skipped again.
        creatingViewFlag = true;
        titleTextView = requireActivity().findViewById(R.id.main_textview_title);
        videoFrameLayout = rootView.findViewById(R.id.play_video_frame_layout);
        videoProgressCard = rootView.findViewById(R.id.play_video_progress_card_view);
        videoCard = rootView.findViewById(R.id.play_video_card_view);
        bufferingBar = rootView.findViewById(R.id.play_video_card_progress_bar);
        videoTitleLayout = rootView.findViewById(R.id.play_video_title_layout);
        videoTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the program line opens the details of the current slot, if there is one.
                ScheduleItem item = findCurrentSlot();
                RadioXdevelInterface currentHost = host;
                if (currentHost != null && item != null) {
                    currentHost.pushFragment(ScheduleDetailFragment.newInstance(item, currentDayCode()));
                }
            }
        });
        videoTitleText = rootView.findViewById(R.id.play_video_title);
        videoDateRangeText = rootView.findViewById(R.id.play_video_date_range);
        if (host.hasVideoLogo()) {
            rootView.findViewById(R.id.play_video_logo_image_view);
        }
        // On TV a touch on the video opens fullscreen; elsewhere it toggles play. Returning false
        // leaves the event to the view.
        videoFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MainActivity.isTv()) {
                    launchFullScreen();
                } else {
                    onVideoPlayPauseClick();
                }
                return false;
            }
        });
        videoShareButton = rootView.findViewById(R.id.play_video_share_button);
        videoShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("ONAIR_share_video");
                shareChannel();
            }
        });
        tvVideoChannelsLayout = rootView.findViewById(R.id.tv_video_channels_layout);
        tvVideoChannelsLayout.setVisibility(multipleChannels && MainActivity.isTv() ? View.VISIBLE : View.GONE);
        tvVideoChannelsCard = rootView.findViewById(R.id.tv_video_channels_cardview);
        tvVideoChannelsCard.setCardBackgroundColor(MainActivity.cardBackgroundColor);
        tvVideoChannelsCard.setOnFocusChangeListener(focusChangeListener);
        tvVideoChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelPicker(v);
            }
        });
        tvVideoChannelsText = rootView.findViewById(R.id.tv_video_channels_textview);
        tvVideoChannelsText.setTextColor(MainActivity.cardTextColor);
        videoChannelsCard = rootView.findViewById(R.id.play_video_channels_cardview);
        videoChannelsCard.setCardBackgroundColor(MainActivity.cardBackgroundColor);
        videoChannelsCard.setVisibility(multipleChannels && !MainActivity.isTv() ? View.VISIBLE : View.INVISIBLE);
        videoChannelsCard.setOnFocusChangeListener(focusChangeListener);
        videoChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelPicker(v);
            }
        });
        videoChannelsText = rootView.findViewById(R.id.play_video_channels_textview);
        videoChannelsText.setTextColor(MainActivity.cardTextColor);
        videoPlayPauseButton = rootView.findViewById(R.id.play_video_play_pause_button);
        videoPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVideoPlayPauseClick();
            }
        });
        videoPlayPauseButton.setOnFocusChangeListener(focusChangeListener);
        videoPrevButton = rootView.findViewById(R.id.play_video_prev_button);
        videoPrevButton.setVisibility(multipleChannels ? View.VISIBLE : View.GONE);
        videoPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchChannelStep(-1);
            }
        });
        videoPrevButton.setOnFocusChangeListener(focusChangeListener);
        videoNextButton = rootView.findViewById(R.id.play_video_next_button);
        videoNextButton.setVisibility(multipleChannels ? View.VISIBLE : View.GONE);
        videoNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchChannelStep(1);
            }
        });
        videoNextButton.setOnFocusChangeListener(focusChangeListener);
        videoBufferingBar = rootView.findViewById(R.id.play_video_circle_progress_bar);
        videoFullscreenButton = rootView.findViewById(R.id.play_video_fullscreen_button);
        videoFullscreenButton.setOnClickListener(v -> onFullscreenClick(v));
        videoFullscreenButton.setOnFocusChangeListener(focusChangeListener);
        videoVolumeButton = rootView.findViewById(R.id.play_video_volume_button);
        videoVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVolumeButtonClick();
            }
        });
        videoVolumeButton.setOnFocusChangeListener(focusChangeListener);
        videoVolumeButton.setVisibility(MainActivity.isTv() ? View.GONE : View.VISIBLE);
        shareButton = rootView.findViewById(R.id.play_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("ONAIR_share_audio");
                shareCurrentTrack();
            }
        });
        podcastShareButton = rootView.findViewById(R.id.podcast_share_button);
        podcastShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("PODCAST_share");
                shareCurrentTrack();
            }
        });
        tvChannelsLayout = rootView.findViewById(R.id.tv_channels_layout);
        tvChannelsLayout.setVisibility(multipleChannels && MainActivity.isTv() ? View.VISIBLE : View.GONE);
        tvChannelsCard = rootView.findViewById(R.id.tv_channels_cardview);
        tvChannelsText = rootView.findViewById(R.id.tv_channels_textview);
        tvChannelsCard.setCardBackgroundColor(MainActivity.cardBackgroundColor);
        tvChannelsCard.setOnFocusChangeListener(focusChangeListener);
        tvChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelPicker(v);
            }
        });
        tvChannelsText.setTextColor(MainActivity.cardTextColor);
        channelsCard = rootView.findViewById(R.id.play_channels_cardview);
        channelsCard.setCardBackgroundColor(MainActivity.cardBackgroundColor);
        channelsCard.setVisibility(multipleChannels && !MainActivity.isTv() ? View.VISIBLE : View.INVISIBLE);
        channelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelPicker(v);
            }
        });
        channelsCard.setOnFocusChangeListener(focusChangeListener);
        channelsText = rootView.findViewById(R.id.play_channels_textview);
        channelsText.setTextColor(MainActivity.cardTextColor);
        logoView = rootView.findViewById(R.id.logo_radio);
        // Focus moving up from the logo goes to the back-to-live card for podcasts and to the
        // channel card otherwise.
        logoView.setNextFocusUpId(isPodcast() ? R.id.play_podcast_back_to_live_cardview : R.id.play_channels_cardview);
        // The logo is tappable only when song info is on ("0" turns it off) or the channel has a
        // provider. A tap opens the channel info url if set, then shows song info: currentSong for
        // live audio, the podcast's own song for podcasts.
        if (!RadioTelveniaApplication.getConfig().settings.songInfoEnabled.equals("0")
                || (currentChannel != null && !currentChannel.metadataProviderUrl.equals(""))) {
            logoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("ONAIR_display_song_info");
                    if (currentChannel != null && !currentChannel.infoUrl.equals("") && !currentChannel.infoUrl.equals("null")) {
                        host.openUrl(currentChannel.infoUrl);
                    }
                    if (!isPodcast() && currentSong != null) {
                        host.showSongInfo(currentSong, false);
                    } else if (isPodcast() && RadioTelveniaApplication.currentPodcast.song != null) {
                        host.showSongInfo(RadioTelveniaApplication.currentPodcast.song, true);
                    }
                }
            });
        }
        // The focus background goes on the logo's grandparent so it surrounds the logo frame.
        logoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ((View) v.getParent().getParent()).setBackgroundResource(hasFocus ? R.drawable.focus_background_rounded : 0);
            }
        });
        // Phones only: the logo shrinks by the banner height.
        if (!MainActivity.isTablet() && !MainActivity.isTv()) {
            resizeLogoForBanner();
        }
        artistText = rootView.findViewById(R.id.play_artist_text_view);
        titleText = rootView.findViewById(R.id.play_title_text_view);
        albumText = rootView.findViewById(R.id.play_album_text_view);
        newsScrollLayout = rootView.findViewById(R.id.play_audio_news_scroll_layout);
        newsScrollLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.showTab(MainActivity.menuTabIndex);
                Fragment fragment = host.getTabFragment(MainActivity.menuTabIndex);
                if (fragment != null) {
                    FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                    // The news list gets a copy of the items under the single key "News".
                    NewsListFragment newsFragment = NewsListFragment.newInstance(new TreeMap<>(Collections.singletonMap("News", new ArrayList<>(newsList))), 0, "");
                    String tag = NewsListFragment.TAG;
                    transaction.replace(R.id.menu_wrapper_anchor, newsFragment, tag).addToBackStack(tag).commit();
                }
            }
        });
        newsScrollText = rootView.findViewById(R.id.play_audio_news_scroll_textview);
        heartButton = rootView.findViewById(R.id.play_heart_button);
        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
        heartButton.setOnFocusChangeListener(focusChangeListener);
        prevButton = rootView.findViewById(R.id.play_prev_button);
        prevButton.setVisibility(multipleChannels ? View.VISIBLE : View.GONE);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchChannelStep(-1);
            }
        });
        prevButton.setOnFocusChangeListener(focusChangeListener);
        nextButton = rootView.findViewById(R.id.play_next_button);
        nextButton.setVisibility(multipleChannels ? View.VISIBLE : View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchChannelStep(1);
            }
        });
        nextButton.setOnFocusChangeListener(focusChangeListener);
        playPauseButton = rootView.findViewById(R.id.play_play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        playPauseButton.setOnFocusChangeListener(focusChangeListener);
        circleProgressBar = rootView.findViewById(R.id.play_circle_progress_bar);
        MainActivity.tintProgressBar(circleProgressBar, MainActivity.progressBarColor);
        circleProgressBar.setVisibility(View.GONE);
        volumeButton = rootView.findViewById(R.id.play_volume_button);
        ((MainActivity) getActivity()).refreshVolumeGraphic();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVolumeClick();
            }
        });
        volumeButton.setOnFocusChangeListener(focusChangeListener);
        volumeButton.setVisibility(MainActivity.isTv() ? View.GONE : View.VISIBLE);
        Log.d(TAG, "sCurVolume " + MainActivity.sCurVolume);
        volumeSeekBar = rootView.findViewById(R.id.play_volume_seek_bar);
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.sCurVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // the first change comes from the initial setProgress
                if (creatingViewFlag && !MainActivity.isVolumeReady()) {
                    Log.d(TAG, "sCurVolume setStreamVolume mCreatingView " + progress);
                    creatingViewFlag = false;
                    return;
                }
                MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                Log.d(TAG, "sCurVolume setStreamVolume " + progress);
                lastVolumeChangeTime = SystemClock.uptimeMillis();
                MainActivity.sCurVolume = progress;
                ((MainActivity) getActivity()).refreshVolumeGraphic();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // These views belong to the activity's play bar, shared with other screens; they get the
        // play bar color here.
        playbarPlayPauseButton = requireActivity().findViewById(R.id.playbar_play_pause_button);
        playbarPlayPauseButton.setColorFilter(MainActivity.playbarColor, PorterDuff.Mode.SRC_IN);
        playbarProgressBar = getActivity().findViewById(R.id.playbar_circle_progress_bar);
        MainActivity.tintProgressBar(playbarProgressBar, MainActivity.progressBarColor);
        playbarVolumeButton = getActivity().findViewById(R.id.playbar_volume_button);
        playbarVolumeButton.setColorFilter(MainActivity.playbarColor, PorterDuff.Mode.SRC_IN);
        playbarArtistText = getActivity().findViewById(R.id.playbar_artist_text_view);
        playbarArtistText.setTextColor(MainActivity.playbarColor);
        playbarTitleText = getActivity().findViewById(R.id.playbar_title_text_view);
        playbarTitleText.setTextColor(MainActivity.playbarColor);
        playbarLogo = getActivity().findViewById(R.id.playbar_logo);
        playbarPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        Log.d(TAG, "onCreateView 1");
        podcastListButton = rootView.findViewById(R.id.play_podcast_list_button);
        backToLiveCard = rootView.findViewById(R.id.play_podcast_back_to_live_cardview);
        backToLiveText = rootView.findViewById(R.id.play_podcast_back_to_live_textview);
        podcastPrevButton = rootView.findViewById(R.id.play_podcast_prev_button);
        podcastPlayPauseButton = rootView.findViewById(R.id.play_podcast_play_pause_button);
        podcastProgressBar = rootView.findViewById(R.id.play_podcast_circle_progress_bar);
        podcastNextButton = rootView.findViewById(R.id.play_podcast_next_button);
        podcastSeekBar = rootView.findViewById(R.id.play_podcast_slider_seek_bar);
        podcastPosText = rootView.findViewById(R.id.play_podcast_timer_pos);
        podcastLengthText = rootView.findViewById(R.id.play_podcast_timer_length);
        podcastListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPodcastListClick();
            }
        });
        podcastListButton.setOnFocusChangeListener(focusChangeListener);
        backToLiveText.setText(R.string.podcast_back_to_live);
        backToLiveText.setTextColor(MainActivity.cardTextColor);
        backToLiveCard.setCardBackgroundColor(MainActivity.cardBackgroundColor);
        backToLiveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMediaLive(RadioTelveniaApplication.getConfig().getDefaultChannel());
            }
        });
        backToLiveCard.setOnFocusChangeListener(focusChangeListener);
        podcastProgressBar.setVisibility(View.GONE);
        podcastPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        podcastPlayPauseButton.setOnFocusChangeListener(focusChangeListener);
        PodcastCategory podcast = RadioTelveniaApplication.currentPodcast;
        // Prev and next are hidden when the podcast is a single song.
        podcastPrevButton.setVisibility(podcast != null && podcast.song != null ? View.GONE : View.VISIBLE);
        podcastPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPodcastPrevClick();
                if (MainActivity.isTv()) {
                    new Handler().postDelayed(() -> podcastPrevButton.requestFocus(), 100);
                }
            }
        });
        podcastPrevButton.setOnFocusChangeListener(focusChangeListener);
        podcastNextButton.setVisibility(podcast != null && podcast.song != null ? View.GONE : View.VISIBLE);
        podcastNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrevNext(1);
                if (MainActivity.isTv()) {
                    new Handler().postDelayed(() -> podcastNextButton.requestFocus(), 100);
                }
            }
        });
        podcastNextButton.setOnFocusChangeListener(focusChangeListener);
        // Only the audio-tab instance shows the podcast layout; it hides the ticker and artist
        // line and re-arms startupFlag and the ad flag.
        if (isPodcast() && isAudioIndex()) {
            Log.d(TAG, "onCreateView 2");
            audioSupLayout.setVisibility(View.GONE);
            audioBottomLayout.setVisibility(View.GONE);
            podcastSupLayout.setVisibility(View.VISIBLE);
            newsScrollLayout.setVisibility(View.GONE);
            podcastBottomLayout.setVisibility(View.VISIBLE);
            artistText.setVisibility(View.GONE);
            startupFlag = true;
            PlayVideoActivity.sVastAdvDisplayed = false;
        } else {
            Log.d(TAG, "onCreateView 3");
            audioSupLayout.setVisibility(View.VISIBLE);
            audioBottomLayout.setVisibility(View.VISIBLE);
            podcastSupLayout.setVisibility(View.GONE);
            podcastBottomLayout.setVisibility(View.GONE);
            artistText.setVisibility(View.VISIBLE);
        }
        if (MainActivity.isTv()) {
            // TV: the video cards take 75% of the screen width at 16:9, so a 1920 px screen gives
            // 1440 by 810 px; the cached width skips this when the card already has it.
            if (cachedVideoWidth == null || cachedVideoWidth != videoCard.getLayoutParams().width) {
                cachedVideoWidth = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75);
                videoCard.getLayoutParams().width = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75);
                videoCard.getLayoutParams().height = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75 * 0.5625);
                videoProgressCard.getLayoutParams().width = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75);
                videoProgressCard.getLayoutParams().height = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75 * 0.5625);
            }
            volumeSeekLayout = rootView.findViewById(R.id.play_volume_seek_bar_layout);
            volumeSeekLayout.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            videoShareButton.setVisibility(View.GONE);
            podcastShareButton.setVisibility(View.GONE);
            audioSupLayout.setVisibility(View.GONE);
            videoSupLayout.setVisibility(View.GONE);
        }
        podcastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in seconds, as updateLength sets the max in seconds, so 125 shows as
                // 2:05.
                podcastPosText.setText(DateUtils.formatElapsedTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The dropped position in seconds goes back to bytes for BASS; a failed seek with
                // error code 7 shows the no-position message, other failures are silent.
                long bytes = BASS.BASS_ChannelSeconds2Bytes(MyBass.getStreamHandle(), seekBar.getProgress());
                if (!BASS.BASS_ChannelSetPosition(MyBass.getStreamHandle(), bytes, BASS.BASS_POS_BYTE) && BASS.BASS_ErrorGetCode() == 7) {
                    Snackbar.make(rootView, R.string.podcast_no_position_snack_error_msg, Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }
                isSeeking = false;
            }
        });
        applyTheme();
        // The player is created with the first fragment to get here as its callback, and released
        // in that fragment's onDestroy.
        if (MyBass.instance == null) {
            Log.d(TAG, "onCreate 2b");
            MyBass.instance = new MyBass(this, getContext(), MainActivity.mediaSession);
            MyBass.instance.init();
        }
        // The audio tab applies the channel now; other tabs wait for a runnable posted to the root
        // view.
        if (isAudioIndex()) {
            refreshChannel();
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    refreshChannel();
                }
            });
        }
        // reason 2: resume playback that was running before, if the host is paused.
        checkAutoPlay(2);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops the stream and removes the notification if this fragment created the player.
        MyBass.release(this);
        // BASS_Free releases the whole BASS library, not only this stream; then audio focus is
        // given up and the ExoPlayer released.
        BASS.BASS_Free();
        MainActivity.audioManager.abandonAudioFocus(audioFocusListener);
        Log.d(TAG, "onDestroy abandon AUDIOFOCUS");
        releaseExoPlayer();
        super.onDestroy();
    }

    /**
     * Ends the marquee thread and drops the host; code running after this cannot use host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        textScrollRunning = false;
        host = null;
    }

    /**
     * Pauses or stops video, per the remote pause setting, when the config has an audio channel or
     * on TV; then ends the progress loop, saves the background, resets the rotation guard and
     * stops listening to orientation.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        if (RadioTelveniaApplication.getConfig().hasAudioChannel() || MainActivity.isTv()) {
            if (RemoteConfig.isVideoPauseEnabled()) {
                pausePlayer();
            } else {
                stopVideo();
            }
        }
        stopProgressMonitor();
        savedDrawable = logoBackgroundView.getDrawable();
        logoRotating = false;
        super.onPause();
        OrientationManager.getInstance().removeListener(this);
    }

    /**
     * Refreshes the screen. The toolbar title is set only if this tab is current. Video mode
     * restarts video when fullscreen, sizes the cards and returns. For the audio tab and podcasts,
     * playback restarts when resumeFlag is set or on TV, the controls follow BASS, volume and text
     * are reloaded, and logo and background are redrawn from logoBitmap or the default. resumeFlag
     * is consumed at the end, or, when clear, the progress loop and podcast cover start.
     */
    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("ONAIR_display");
        if (playMode == host.getCurrentTab()) {
            titleTextView.setText(currentTrackName);
        }
        OrientationManager.getInstance().addListener(this);
        Log.d(TAG, "onResume");
        final ScrollView scrollView = rootView.findViewById(R.id.play_scroll_view);
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
        if (isVideoMode()) {
            Log.d(TAG, "onResume 2");
            if (host.getFullScreenManager().isFullScreenAllowed() && host.getFullScreenManager().isFullScreen()) {
                Log.d(TAG, "onResume 3");
                startVideoPlayback();
            }
            checkTabletVideoPlayerGraphic();
            return;
        }
        checkTabletVideoPlayerGraphic();
        if (!isAudioIndex() && !isPodcast()) {
            return;
        }
        int isActive = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
        // With resumeFlag set or on TV, a stopped or paused stream starts again.
        if ((resumeFlag || MainActivity.isTv()) && (isActive == BASS.BASS_ACTIVE_STOPPED || isActive == BASS.BASS_ACTIVE_PAUSED)) {
            togglePlayback();
        }
        // The controls follow the state read before the toggle: playing, stopped unless stalled,
        // or buffering.
        if (isActive == BASS.BASS_ACTIVE_PLAYING) {
            showLoadingUi();
        } else if (isActive != BASS.BASS_ACTIVE_STALLED && !resumeGuard) {
            showStoppedUi();
        } else {
            setBuffering(false);
        }
        MainActivity.sCurVolume = MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        ((MainActivity) getActivity()).refreshVolumeGraphic();
        refreshPlayGraphics();
        startTextScroll();
        if (savedDrawable != null) {
            logoBackgroundView.setImageDrawable(savedDrawable);
        }
        // With a stored cover, bgOnair channels show their placeholder and others a blur of the
        // cover; the logo, its tag and the play bar get the cover.
        if (logoBitmap != null) {
            try {
                if (currentChannel.background.equals("bgOnair")) {
                    logoBackgroundView.setImageBitmap(placeholderBitmap);
                } else {
                    Blurry.with(getActivity()).radius(blurRadius).sampling(blurSampling).async().from(logoBitmap).into(logoBackgroundView);
                }
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            loadCover(logoBitmap);
            logoView.setTag(logoBitmap);
            playbarLogo.setImageBitmap(logoBitmap);
        } else {
            // Without one the default logo is shown and tagged, so rotateLogo can tell it is
            // already up.
            try {
                if (currentChannel.background.equals("bgOnair")) {
                    logoBackgroundView.setImageBitmap(placeholderBitmap);
                } else {
                    Blurry.with(getActivity()).radius(blurRadius).sampling(blurSampling).async().from(placeholderBitmap).into(logoBackgroundView);
                }
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            loadCover(null);
            logoView.setTag(logoTag);
            playbarLogo.setImageBitmap(defaultLogo);
        }
        // A set resumeFlag means playback was just restarted above; otherwise the monitor and
        // podcast cover start here.
        if (!resumeFlag) {
            startProgressMonitor();
            refreshPodcastUi();
        } else {
            resumeFlag = false;
        }
    }

    /**
     * Mutes, saving the volume in sPrevVolume, or restores sPrevVolume when muted. The play bar
     * swaps its volume row back for its info row, and the seek bar hides.
     */
    public void onClickMuteButton() {
        Log.d(TAG, "onClickMuteButton sCurVolume " + MainActivity.sCurVolume);
        Integer volume;
        if (MainActivity.sCurVolume > 0) {
            MainActivity.sPrevVolume = MainActivity.sCurVolume;
            volume = 0;
        } else {
            volume = MainActivity.sPrevVolume;
        }
        MainActivity.sCurVolume = volume;
        getActivity().findViewById(R.id.playbar_volume_layout).setVisibility(View.GONE);
        getActivity().findViewById(R.id.playbar_info_layout).setVisibility(View.VISIBLE);
        volumeSeekBar.setVisibility(View.INVISIBLE);
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.sCurVolume, 0);
        ((MainActivity) getActivity()).refreshVolumeGraphic();
    }

    public Boolean isVideoPaused() {
        return videoPaused;
    }

    /**
     * Steps the audio channel with the 1.5 s debounce; a tap inside the window is dropped.
     */
    public void onSwitchRadioChannelStep(int offset) {
        if (!actionLocked) {

            try {
                actionLocked = true;
                RadioTelveniaApplication.logEvent("ONAIR_switch_channels");
                switchRadioChannel(offset);

            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        actionLocked = false;
                    }
                }, 1500);
            }
        }
    }

    /**
     * False when no player exists.
     */
    public Boolean isVideoPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Steps this tab's channel with the same 1.5 s debounce.
     */
    public void onSwitchChannelStep(int offset) {
        if (!actionLocked) {

            try {
                actionLocked = true;
                RadioTelveniaApplication.logEvent("ONAIR_switch_channels");
                switchChannel(offset);

            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        actionLocked = false;
                    }
                }, 1500);
            }
        }
    }

    /**
     * A user prev or next counts as not ended.
     */
    public void onPrevNext(int step) {
        finishPlayback(step, false);
    }

    /**
     * Toggles the audio stream. While it runs, or is still starting, the media session goes
     * inactive and a podcast pauses or a live stream stops. Otherwise the session goes active and
     * MyBass starts; playMusicService gets true on the first play after creation or a channel
     * change, or while no VAST ad has been shown. Video on the other tab stops, and with unmute a
     * muted stream is raised.
     */
    public void onClickPlayPauseButton(Boolean unmute) {
        int isActive = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
        Log.d(TAG, "onClickPlayPauseButton 1 isActive " + isActive + " isPlayerStarting " + MyBass.playerStarting);
        // && binds tighter than ||: active and not paused, or starting, both count as running.
        if (isActive != BASS.BASS_ACTIVE_STOPPED && isActive != BASS.BASS_ACTIVE_PAUSED || MyBass.playerStarting) {
            Log.d(TAG, "onClickPlayPauseButton 3");
            if (MainActivity.mediaSession.isActive()) {
                MainActivity.mediaSession.setActive(false);
            }
            if (isPodcast()) {
                Log.d(TAG, "playMusic pauseMusic");
                MyBass.instance.pause();
            } else {
                Log.d(TAG, "playMusic stopMusic");
                MyBass.instance.stop();
            }
        } else {
            if (!MainActivity.mediaSession.isActive()) {
                MainActivity.mediaSession.setActive(true);
            }
            MyBass.playerStarting = true;
            MyBass.instance.playMusicService(startupFlag || !PlayVideoActivity.sVastAdvDisplayed);
            startupFlag = false;
            refreshKissKiss();
            if (unmute) {
                unmuteVideo();
            }
            Log.d(TAG, "onClickPlayPauseButton 2");
        }
    }

    /**
     * For a podcast list, opens the list in the podcast tab, when there is one and no list is
     * active, or in the menu tab, replacing that tab's anchor and adding it to the back stack. A
     * single-song podcast opens the podcast detail tab.
     */
    public void onPodcastListClick() {
        if (RadioTelveniaApplication.currentPodcast.song == null) {
            FragmentTransaction transaction;
            int id;
            if (MainActivity.hasPodcastTab() && !ListState.active) {
                host.showTab(MainActivity.podcastTabIndex);
                transaction = ((ContentFragment) host.getTabFragment(MainActivity.podcastTabIndex)).getChildFragmentManager().beginTransaction();
                id = R.id.podcast_wrapper_anchor;
            } else {
                host.showTab(MainActivity.menuTabIndex);
                transaction = ((MenuWrapperFragment) host.getTabFragment(MainActivity.menuTabIndex)).getChildFragmentManager().beginTransaction();
                id = R.id.menu_wrapper_anchor;
            }
            PodcastListFragment frag = PodcastListFragment.newInstanceFromPodcasts(PodcastDetailsFragment.podcasts);
            String tag = PodcastListFragment.TAG;
            transaction.replace(id, frag, tag).addToBackStack(tag).commit();
        } else {
            host.showTab(MainActivity.podcastDetailTabIndex);
        }
    }

    public void onPodcastPrevClick() {
        // restart the current podcast unless it has just started
        if (BASS.BASS_ChannelIsActive(getBassChannel()) == BASS.BASS_ACTIVE_STOPPED ||
                BASS.BASS_ChannelBytes2Seconds(getBassChannel(), BASS.BASS_ChannelGetPosition(getBassChannel(), BASS.BASS_POS_BYTE)) < 2) {
            // At 1.5 s in, or when stopped, the previous episode starts; at 45 s in, the episode
            // rewinds to 0.
            onPrevNext(-1);
        } else {
            podcastSeekBar.setProgress(0);
            BASS.BASS_ChannelSetPosition(getBassChannel(), 0, BASS.BASS_POS_BYTE);
        }
    }

    /**
     * Mutes or restores the previous volume like onClickMuteButton, but redraws only the video
     * volume icon.
     */
    public void onVolumeButtonClick() {

        Integer volume;
        if (MainActivity.sCurVolume != 0) {
            MainActivity.sPrevVolume = MainActivity.sCurVolume;
            volume = 0;
        } else {
            volume = MainActivity.sPrevVolume;
        }

        MainActivity.sCurVolume = volume;

        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.sCurVolume, 0);

        refreshVideoVolumeIcon();
    }

    /**
     * Handles a video tap. While playing, it pauses or stops per the remote setting. While still
     * starting, it shows stopped and, once, stops the player 1.5 s later. Otherwise it puts the
     * video channel in the toolbar, stops the audio tab's video, and resumes a paused player or
     * starts from scratch.
     */
    public void onVideoPlayPauseClick() {
        if (player != null && player.isPlaying()) {

            if (RemoteConfig.isVideoPauseEnabled()) {
                pausePlayer();
            } else {
                stopVideo();
            }

        } else if (sVideoStarting) {
            showVideoStopped();
            if (!videoTimerFlag) {
                videoTimerFlag = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sVideoStarting = false;
                            stopVideo();
                        } finally {
                            videoTimerFlag = false;
                        }
                    }
                }, 1500);
            }
        } else {

            RadioTelveniaApplication.logEvent("ONAIR_play_video_stream");
            showFirstChannel();

            if (isVideoPaused()) {
                resumeVideo();
            } else {
                startVideoPlayback();
            }
        }
    }

    /**
     * Syncs the bar with the current volume and shows it if hidden; a background thread hides it 3
     * s after the last change, checked every 250 ms. While that thread waits, showing again only
     * resets the deadline. A visible bar hides at once when hide is true.
     */
    public void toggleVolumeBar(Boolean hide) {
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.sCurVolume);
        if (volumeSeekBar.getVisibility() == View.INVISIBLE) {
            volumeSeekBar.setVisibility(View.VISIBLE);
            if (MainActivity.isTv()) {
                volumeSeekBar.requestFocus();
            }
            lastVolumeChangeTime = SystemClock.uptimeMillis();
            if (volumeLockFlag) {
                return;
            }
            volumeLockFlag = true;
            // hides the volume bar 3 seconds after the last change
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (SystemClock.uptimeMillis() < lastVolumeChangeTime + 3000L) {
                            Thread.sleep(250L);
                        }
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                volumeSeekBar.setVisibility(View.INVISIBLE);
                                if (MainActivity.isTv()) {
                                    volumeButton.requestFocus();
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        volumeLockFlag = false;
                    }
                }
            }.start();
        } else if (hide) {
            volumeSeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Receives every cover load: a bitmap goes to updateCover, and a null bitmap or a failure
     * shows the default logo.
     */
    private Target coverCallback = new Target() {

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            Log.d(TAG, "coverUrl 3a");
            if (bitmap != null) {
                Log.d(TAG, "coverUrl 3b");
                updateCover(bitmap);
            } else {
                updateCover(null);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

            updateCover(null);
            Log.d(TAG, "coverUrl 3c failded " + errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            Log.d(TAG, "coverUrl 3d");
        }

    };

    /**
     * Builds the ticker text: six leading spaces, then each title followed by "  ||  ", so items A
     * and B give "      A  ||  B  ||  "; selecting the view starts its marquee. A parse failure
     * leaves the list empty and the ticker text as it was.
     */
    private Response.Listener<String> newsCallback = new Response.Listener<String>() {
        @Override
        public void onResponse(String result) {
            JSONObject json = AppUtils.parseJson(result);
            try {
                newsList.clear();
                newsList.addAll(NewsItem.fromJson(json, false));

                StringBuilder builder = new StringBuilder();
                builder.append("      ");
                for (NewsItem item : newsList) {
                    builder.append(item.title);
                    builder.append("  ||  ");
                }
                newsScrollText.setText(builder.toString());
                newsScrollText.setSelected(true);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Cuts the value after shortUrl":" up to the next "} and removes backslashes, so escaped
     * slashes such as \/ become /, then opens the share chooser with it; any parse failure is only
     * logged.
     */
    private Response.Listener<String> shortUrlCallback = new Response.Listener<String>() {
        @Override
        public void onResponse(String result) {
            try {
                int posStart = result.indexOf("shortUrl\":\"") + 11;
                String shortUrl = result.substring(posStart, result.indexOf("\"}", posStart)).replaceAll("\\\\", "");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shortUrl);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_msg)));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

        }
    };

    private Response.Listener<String> shareCallback = new Response.Listener<String>() {
        @Override
        public void onResponse(String result) {
            try {
                int posStart = result.indexOf("shortUrl\":\"") + 11;
                String shortUrl = result.substring(posStart, result.indexOf("\"}", posStart)).replaceAll("\\\\", "");

                String subject = null;
                if (currentSong != null && currentSong.shareable && !currentSong.title.equals("") && !currentSong.title.equals(currentStationName) && !currentSong.artist.equals("") && !currentSong.artist.equals(currentTrackName)) {
                    String title = currentSong.title;
                    String artist = currentSong.artist;
                    String station = currentTrackName;
                    subject = getString(R.string.share_body, title, artist, station);
                } else {
                    if (!currentTrackName.equals("") && !currentTrackName.equals("null")) {
                        subject = getString(R.string.share_msg_1) + " " + currentTrackName;
                    }
                }

                Bitmap bitmapTemp = logoBitmap;

                if (bitmapTemp == null) {
                    bitmapTemp = defaultLogo;
                }

                SharePhotoContent.Builder builder = new SharePhotoContent.Builder();

                if (subject != null) {
                    builder.setShareHashtag(new ShareHashtag.Builder()
                            .setHashtag(subject + "\n" + shortUrl)
                            .build());
                }

                if (bitmapTemp != null) {
                    builder.addPhoto(new SharePhoto.Builder()
                            .setBitmap(bitmapTemp)
                            .build());
                }

                if (subject != null || bitmapTemp != null) {
                    new ShareDialog(getActivity()).show(builder.build(), ShareDialog.Mode.AUTOMATIC);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

        }
    };

    /**
     * Handles a provider poll. With a provider url, an answer without a cover first goes through
     * fetchSongCover; others are shown directly.
     */
    private Response.Listener<JSONObject> metadataProviderCallback = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            try {
                if (currentChannel != null && currentChannel.metadataEnabled) {
                    scheduleBufferingCheck();
                }

                if (currentChannel == null || currentChannel.metadataProviderUrl.equals("")) {
                    showMetadata(json);
                } else {
                    try {
                        SongInfo song = SongInfo.fromJson(json, true);
                        // the provider did not send a cover
                        if (song != null && song.coverUrl.equals("")) {
                            fetchSongCover(song.artist, song.title, json);
                        } else {
                            showMetadata(json);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            } catch (NullPointerException npe) {
                Log.e(TAG, npe.toString());
            }
        }
    };

    /**
     * Song-info answers are shown with their own cover.
     */
    private Response.Listener<JSONObject> metadataCallback = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            showMetadata(json);
        }
    };

    /**
     * Only logs the failure; the screen is left as it is.
     */
    private Response.ErrorListener fallbackErrorCallback = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + " " + error.toString());
                // getString throws IllegalStateException once the fragment is detached.
            } catch (NullPointerException | IllegalStateException npe) {
                Log.e(TAG, npe.toString());
            }
        }
    };

    /**
     * A failed song lookup clears the song, so the text falls back to channel name and subtitle
     * and the logo to the default.
     */
    private Response.ErrorListener errorCallback = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + " " + error.toString());
                currentSong = null;
                refreshPlayGraphics();
                updateCover(null);
            } catch (NullPointerException | IllegalStateException npe) {
                Log.e(TAG, npe.toString());
            }
        }
    };

    /**
     * Replaces the whole schedule and starts the refresh loop; bad JSON leaves the cleared map, so
     * the next fetchSchedule requests again.
     */
    private Response.Listener<JSONObject> scheduleCallback = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            try {
                scheduleMap.clear();
                scheduleMap.putAll(ScheduleItem.fromJson(json));
                startScheduleRefresh();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Follows audio focus for the BASS stream. Each loss records the state first; full and
     * transient losses toggle a playing stream off, and a duck lowers the volume to 1, saving the
     * old value. Gain restarts playback only if it was playing at the last loss and is now stopped
     * or paused, and restores a saved volume.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "AUDIOFOCUS focusChange " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "AUDIOFOCUS_GAIN");
                    int isActive = BASS.BASS_ChannelIsActive(getBassChannel());
                    if (stateBeforeFocusLoss == BASS.BASS_ACTIVE_PLAYING && (isActive == BASS.BASS_ACTIVE_STOPPED || isActive == BASS.BASS_ACTIVE_PAUSED)) {
                        togglePlayback();
                    }
                    if (savedVolume != null) {
                        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                        savedVolume = null;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "AUDIOFOCUS_LOSS");
                    // stateBeforeFocusLoss keeps the state from before the toggle, and the gain branch
                    // compares against it.
                    stateBeforeFocusLoss = BASS.BASS_ChannelIsActive(getBassChannel());
                    if (stateBeforeFocusLoss == BASS.BASS_ACTIVE_PLAYING) {
                        // togglePlayback toggles through onClickPlayPauseButton, so while playing
                        // this stops a live stream or pauses a podcast.
                        togglePlayback();
                    }

                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    stateBeforeFocusLoss = BASS.BASS_ChannelIsActive(getBassChannel());
                    if (stateBeforeFocusLoss == BASS.BASS_ACTIVE_PLAYING) {
                        togglePlayback();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lower the volume while ducking.
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    stateBeforeFocusLoss = BASS.BASS_ChannelIsActive(getBassChannel());
                    if (stateBeforeFocusLoss == BASS.BASS_ACTIVE_PLAYING) {
                        int currentVolume = MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // A volume of 0 or 1 is left as it is and nothing is saved.
                        if (currentVolume > 1) {
                            savedVolume = currentVolume;
                            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                        }
                    }
                    break;
                default:
                    Log.d(TAG, "AUDIOFOCUS focusChange2 " + focusChange);
            }
        }
    };
}

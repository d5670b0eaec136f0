/*
 * Shows one podcast entry picked from a list by position: its title, a description derived from
 * HTML, and a cover image that acts as the play or open button. A cover tap is routed by the
 * entry's fields. Video media goes to the video player, or to the host's URL opener for YouTube
 * URLs; other media is handed to the audio tab's playback; an entry with only a link opens that
 * link. Playback starts through deferred handler callbacks after the current player is stopped,
 * and the activity's back button is shown while this screen is resumed.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;

import java.util.ArrayList;

import callback.RadioXdevelInterface;
import model.PodcastCategory;
import util.AppUtils;
import util.RemoteConfig;

public class PodcastDetailsFragment extends Fragment {
    public static final String TAG = PodcastDetailsFragment.class.getSimpleName();

    private RadioXdevelInterface radioInterface;

    private PodcastCategory podcast;
    /**
     * Static, so each onCreate overwrites the list and position that every instance of this class
     * sees.
     */
    public static ArrayList<PodcastCategory> podcasts;
    public static Integer position = 0;

    private View rootView;
    private LinearLayout mainLayout;
    private FrameLayout overlayLayout;
    private AppCompatImageView coverImageView;
    private AppCompatImageView playImageView;
    private AppCompatTextView titleTextView;
    private AppCompatTextView descriptionTextView;
    private LinearLayout focusLayer;

    private void playVideo() {
        // The video player also receives the remote config string "video_on_demand". It runs
        // 250 ms after the tap, when this screen may be gone, so it starts from the activity.
        PlayVideoActivity.start(MainActivity.getInstance(), podcast.mediaUrl, RemoteConfig.getString("video_on_demand"), "video");
    }

    /**
     * The whole list is stored as a Serializable argument under "param2" and the index under
     * "param3"; onCreate reads them back under the same keys, including after the fragment is
     * recreated.
     */
    public static PodcastDetailsFragment newInstance(ArrayList<PodcastCategory> podcasts, Integer position) {
        PodcastDetailsFragment fragment = new PodcastDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("param2", podcasts);
        args.putInt("param3", position);
        fragment.setArguments(args);
        return fragment;
    }

    private void playAudio(final PodcastCategory podcastCategory) {
        // The audio tab's playback fragment owns the lock and flags used below, and this path
        // dereferences it directly.
        final PlaybackFragment radioFragment = (PlaybackFragment) MainActivity.getInstance().getTabFragment(MainActivity.audioTabIndex);
        // The current stream is stopped at once, before the delay below.
        MyBass.instance.stop();

        radioFragment.resumeFlag = true;
        // Wait a little longer when the player still holds its lock
        long delay = 0;
        // A successful tryLock means no one held the lock, so it is released straight away and the
        // delay stays 0; otherwise playback waits 1100 ms. Even a 0 delay runs only after the tap
        // handler returns.
        if (radioFragment.progressLock.tryLock()) {
            radioFragment.progressLock.unlock();
        } else {
            delay = 1100;
        }

        // The host is kept, as the screen may be left during the delay
        final RadioXdevelInterface host = radioInterface;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The shared current podcast is set before the tab switch and the playback start,
                // in that order.
                RadioTelveniaApplication.currentPodcast = podcastCategory;
                radioFragment.setVideoFlag(false);
                host.showTab(MainActivity.audioTabIndex);
                host.startPlayback();
            }
        }, delay);
    }

    private void openPodcast(final PodcastCategory podcastCategory) {
        PlaybackFragment radioFragment = (PlaybackFragment) MainActivity.getInstance().getTabFragment(MainActivity.audioTabIndex);

        // Audio and any running video in the playback tab are both stopped before a video opens;
        // without that tab fragment, nothing is stopped.
        if (radioFragment != null) {
            MyBass.instance.stop();
            radioFragment.stopVideo();
        }

        // Any media URL containing "youtube.com", with or without a trailing slash, goes to the
        // host instead of the built-in player.
        if (podcast.mediaUrl.contains("youtube.com")) {
            radioInterface.openUrl(podcast.mediaUrl);
        } else {
            new Handler().postDelayed(() -> playVideo(), 250);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            radioInterface = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            podcasts = (ArrayList<PodcastCategory>) getArguments().getSerializable("param2");
            // A missing index defaults to 0; podcasts.get throws if the index falls outside the
            // list.
            position = getArguments().getInt("param3", 0);
            if (podcasts != null) {
                podcast = podcasts.get(position);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_details, container, false);

        mainLayout = rootView.findViewById(R.id.podcast_details_main_layout);
        overlayLayout = rootView.findViewById(R.id.podcast_details_overlay);
        coverImageView = rootView.findViewById(R.id.podcast_details_cover_imageview);
        playImageView = rootView.findViewById(R.id.podcast_details_play_imageview);
        titleTextView = rootView.findViewById(R.id.podcast_details_title_textview);
        descriptionTextView = rootView.findViewById(R.id.podcast_details_description_textview);
        focusLayer = rootView.findViewById(R.id.podcast_details_focus_layer);

        titleTextView.setTextColor(MainActivity.textColor);
        descriptionTextView.setTextColor(MainActivity.textColor);

        coverImageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (MainActivity.isTv()) {
                    // Resource 0 clears the background, so the highlight shows only while the
                    // cover has focus, and only on TV.
                    focusLayer.setBackgroundResource(hasFocus ? R.drawable.focus_background : 0);
                }
            }
        });

        if (podcast != null) {
            titleTextView.setText(podcast.title);
            // The description is converted from HTML, then U+FFFC object replacement characters
            // are removed, first those after a blank line so the blank line goes with them. An
            // empty description hides its view and centres the rest of the layout.
            if (!podcast.description.equals("")) {
                descriptionTextView.setText(AppUtils.htmlToText(podcast.description).replaceAll("\\n\\n\\uFFFC", "").replaceAll("\\uFFFC", ""));
            } else {
                mainLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                descriptionTextView.setVisibility(View.GONE);
            }
            // Picasso's load rejects an empty path with IllegalArgumentException; in that case the
            // default cover is set directly instead of through the placeholder.
            try {
                Picasso.with(getContext()).load(podcast.imageUrl)
                        .transform(AppUtils.getImageTransformation())
                        .placeholder(new BitmapDrawable(getResources(), RadioTelveniaApplication.getInstance().getDefaultCover()))
                        .into(coverImageView);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
                coverImageView.setImageBitmap(RadioTelveniaApplication.getInstance().getDefaultCover());
            }

            // The literal string "null" counts as no URL. Media takes priority over a link; with
            // neither, the cover has no click handler and keeps its play icon.
            if (!podcast.mediaUrl.equals("") && !podcast.mediaUrl.equals("null")) {
                coverImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // mediaType only needs to contain "video"; every other type goes to audio
                        // playback.
                        if (podcast.mediaType.contains("video")) {
                            openPodcast(podcast);
                        } else {
                            playAudio(podcast);
                        }
                    }
                });
            } else if (!podcast.linkUrl.equals("") && !podcast.linkUrl.equals("null")) {
                // When the cover opens a link instead of playing, the play icon is swapped for a
                // touch icon.
                playImageView.setImageResource(R.drawable.ic_touch_app_24dp);
                coverImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Held in a local for the same reason as in playAudio, because the 250 ms
                        // callback may run after detach.
                        final RadioXdevelInterface host = radioInterface;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                host.openUrl(podcast.linkUrl);
                            }
                        }, 250);
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        radioInterface = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The activity's back button is visible only while this screen is resumed; pausing hides
        // it again.
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.VISIBLE);
    }

}

/*
 * Builds the menu tab's grid of cards, showing only the sections the application singleton has
 * configured and colouring them with the activity's menu colours. Each card click builds the
 * matching section fragment and swaps it into the parent fragment's anchor. That replaces this
 * menu and adds the change to the back stack. While visibility is set, a bitmask of configured
 * sections is filled in, and it decides whether a lone section opens straight away instead of the
 * menu being shown. The host activity must implement RadioXdevelInterface, which supplies the
 * audio tab, URL opening and the current tab for the title.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import callback.RadioXdevelInterface;
import model.AppConfig;
import util.AppUtils;

public class MenuFragment extends Fragment {
    /**
     * Simple class name, used as the log tag when a fragment transaction fails.
     */
    public static final String TAG = MenuFragment.class.getSimpleName();

    /**
     * Host activity, set in onAttach and cleared in onDetach; the click handlers and onResume call
     * through it, so they rely on the fragment being attached.
     */
    private RadioXdevelInterface radioInterface;
    /** Set once the podcast-only menu has opened its list. */
    private boolean defaultFragmentShown;

    private String param1Value;
    private String param2Value;

    View rootView;

    /**
     * One card per menu entry, each paired by name with a layout, icon and label below; all are
     * filled by findViewById in onCreateView and are null before it runs.
     */
    CardView channelsCard;
    CardView lastSongsCard;
    CardView planningCard;
    CardView newsCard;
    CardView podcastCard;
    CardView htmlCard;
    CardView videoPodcastCard;
    CardView jsonFeed1Card;
    CardView jsonFeed2Card;

    /**
     * Inner layouts that carry each card's background; they get the menu item background here and
     * again from focusListener when focus leaves.
     */
    LinearLayout channelsLayout;
    LinearLayout lastSongsLayout;
    LinearLayout planningLayout;
    LinearLayout newsLayout;
    LinearLayout podcastLayout;
    LinearLayout htmlLayout;
    LinearLayout videoPodcastLayout;
    LinearLayout jsonFeed1Layout;
    LinearLayout jsonFeed2Layout;

    AppCompatImageView channelsImageView;
    AppCompatImageView lastSongsImageView;
    AppCompatImageView planningImageView;
    AppCompatImageView newsImageView;
    AppCompatImageView podcastImageView;
    AppCompatImageView htmlImageView;
    AppCompatImageView videoPodcastImageView;
    AppCompatImageView jsonFeed1ImageView;
    AppCompatImageView jsonFeed2ImageView;

    AppCompatTextView channelsTextView;
    AppCompatTextView lastSongsTextView;
    AppCompatTextView planningTextView;
    AppCompatTextView newsTextView;
    AppCompatTextView podcastTextView;
    AppCompatTextView htmlTextView;
    AppCompatTextView videoPodcastTextView;
    AppCompatTextView jsonFeed1TextView;
    AppCompatTextView jsonFeed2TextView;

    /**
     * Shared by all nine cards. On TV only, the focused card's first child takes the activity's
     * focus colour, and it gets the normal menu background back when focus leaves; elsewhere focus
     * changes nothing. The cast needs the view to be a ViewGroup, which a CardView is.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (MainActivity.isTv()) {
                View layout = ((ViewGroup) view).getChildAt(0);
                if (hasFocus) {
                    layout.setBackgroundColor(MainActivity.focusColor);
                } else {
                    layout.setBackground(AppUtils.getMenuItemBackground());
                }
            }
        }
    };

    /**
     * Shows target fragment
     *
     * @param fragment fragment to show
     */
    private void showFragment(Fragment fragment) {
        // Every tap-opened section goes through here, so each is added to the back stack and back
        // returns to this menu.
        commitFragment(fragment, true);
    }

    /**
     * Commits a new fragment
     *
     * @param fragmentToChange fragment to place in the menu anchor
     * @param addToBackStack whether the transaction is added to the back stack
     */
    private void commitFragment(Fragment fragmentToChange, boolean addToBackStack) {
        // Without a parent fragment there is no anchor to fill, so the call does nothing. The
        // replace runs in the parent's child manager, so it swaps out this menu itself.
        if (this.getParentFragment() != null) {
            try {
                // Tag and back-stack name are both the simple class name, which matches how the
                // wrapper names this menu.
                FragmentTransaction fragmentTransaction = this.getParentFragment().getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.menu_wrapper_anchor, fragmentToChange, fragmentToChange.getClass().getSimpleName());
                if (addToBackStack) {
                    fragmentTransaction.addToBackStack(fragmentToChange.getClass().getSimpleName());
                }
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Target of the delayed podcast-only open; it builds the same list as a tap on the podcast
     * card.
     */
    private void showDefaultFragment() {
        showFragment(PodcastCategoryFragment2.newInstance());
    }

    /**
     * No arguments are set here, so onCreate leaves both parameter values null.
     */
    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException at attach time when the host activity lacks the interface,
        // since every callback here needs it.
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
            param1Value = getArguments().getString("param1");
            param2Value = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        // Each lookup group below keeps the same nine-entry order, and all of them run again every
        // time the view is rebuilt.
        channelsCard = rootView.findViewById(R.id.menu_channels_card_view);
        lastSongsCard = rootView.findViewById(R.id.menu_last_songs_card_view);
        planningCard = rootView.findViewById(R.id.menu_planning_card_view);
        newsCard = rootView.findViewById(R.id.menu_news_card_view);
        podcastCard = rootView.findViewById(R.id.menu_podcast_card_view);
        htmlCard = rootView.findViewById(R.id.menu_html_card_view);
        videoPodcastCard = rootView.findViewById(R.id.menu_video_podcast_card_view);
        jsonFeed1Card = rootView.findViewById(R.id.menu_jsonfeed1_card_view);
        jsonFeed2Card = rootView.findViewById(R.id.menu_jsonfeed2_card_view);

        channelsLayout = rootView.findViewById(R.id.menu_channels_layout_view);
        lastSongsLayout = rootView.findViewById(R.id.menu_last_songs_layout_view);
        planningLayout = rootView.findViewById(R.id.menu_planning_layout_view);
        newsLayout = rootView.findViewById(R.id.menu_news_layout_view);
        podcastLayout = rootView.findViewById(R.id.menu_podcast_layout_view);
        htmlLayout = rootView.findViewById(R.id.menu_html_layout_view);
        videoPodcastLayout = rootView.findViewById(R.id.menu_video_podcast_layout_view);
        jsonFeed1Layout = rootView.findViewById(R.id.menu_jsonfeed1_layout_view);
        jsonFeed2Layout = rootView.findViewById(R.id.menu_jsonfeed2_layout_view);

        channelsImageView = rootView.findViewById(R.id.menu_channels_imageview);
        lastSongsImageView = rootView.findViewById(R.id.menu_last_songs_imageview);
        planningImageView = rootView.findViewById(R.id.menu_planning_imageview);
        newsImageView = rootView.findViewById(R.id.menu_news_imageview);
        podcastImageView = rootView.findViewById(R.id.menu_podcast_imageview);
        htmlImageView = rootView.findViewById(R.id.menu_html_imageview);
        videoPodcastImageView = rootView.findViewById(R.id.menu_video_podcast_imageview);
        jsonFeed1ImageView = rootView.findViewById(R.id.menu_jsonfeed1_imageview);
        jsonFeed2ImageView = rootView.findViewById(R.id.menu_jsonfeed2_imageview);

        channelsTextView = rootView.findViewById(R.id.menu_channels_textview);
        lastSongsTextView = rootView.findViewById(R.id.menu_last_songs_textview);
        planningTextView = rootView.findViewById(R.id.menu_planning_textview);
        newsTextView = rootView.findViewById(R.id.menu_news_textview);
        podcastTextView = rootView.findViewById(R.id.menu_podcast_textview);
        htmlTextView = rootView.findViewById(R.id.menu_html_textview);
        videoPodcastTextView = rootView.findViewById(R.id.menu_video_podcast_textview);
        jsonFeed1TextView = rootView.findViewById(R.id.menu_jsonfeed1_textview);
        jsonFeed2TextView = rootView.findViewById(R.id.menu_jsonfeed2_textview);

        // Each layout gets its own getMenuItemBackground() call, the same call focusListener uses
        // to restore the background.
        channelsLayout.setBackground(AppUtils.getMenuItemBackground());
        lastSongsLayout.setBackground(AppUtils.getMenuItemBackground());
        planningLayout.setBackground(AppUtils.getMenuItemBackground());
        newsLayout.setBackground(AppUtils.getMenuItemBackground());
        podcastLayout.setBackground(AppUtils.getMenuItemBackground());
        htmlLayout.setBackground(AppUtils.getMenuItemBackground());
        videoPodcastLayout.setBackground(AppUtils.getMenuItemBackground());
        jsonFeed1Layout.setBackground(AppUtils.getMenuItemBackground());
        jsonFeed2Layout.setBackground(AppUtils.getMenuItemBackground());

        // SRC_IN keeps each icon's shape and paints it fully in the menu foreground colour, so the
        // icons match the label colour set further down.
        channelsImageView.setColorFilter(MainActivity.menuForegroundColor, PorterDuff.Mode.SRC_IN);
        lastSongsImageView.setColorFilter(MainActivity.menuForegroundColor, PorterDuff.Mode.SRC_IN);
        planningImageView.setColorFilter(MainActivity.menuForegroundColor, PorterDuff.Mode.SRC_IN);
        newsImageView.setColorFilter(MainActivity.menuForegroundColor, PorterDuff.Mode.SRC_IN);
        podcastImageView.setColorFilter(MainActivity.menuForegroundColor, PorterDuff.Mode.SRC_IN);
        htmlImageView.setColorFilter(MainActivity.menuForegroundColor, PorterDuff.Mode.SRC_IN);
        videoPodcastImageView.setColorFilter(MainActivity.menuForegroundColor, PorterDuff.Mode.SRC_IN);
        jsonFeed1ImageView.setColorFilter(MainActivity.menuForegroundColor, PorterDuff.Mode.SRC_IN);
        jsonFeed2ImageView.setColorFilter(MainActivity.menuForegroundColor, PorterDuff.Mode.SRC_IN);

        // Focus is tracked on the cards, but the highlight lands on their inner layouts through
        // focusListener.
        channelsCard.setOnFocusChangeListener(focusListener);
        lastSongsCard.setOnFocusChangeListener(focusListener);
        planningCard.setOnFocusChangeListener(focusListener);
        newsCard.setOnFocusChangeListener(focusListener);
        podcastCard.setOnFocusChangeListener(focusListener);
        htmlCard.setOnFocusChangeListener(focusListener);
        videoPodcastCard.setOnFocusChangeListener(focusListener);
        jsonFeed1Card.setOnFocusChangeListener(focusListener);
        jsonFeed2Card.setOnFocusChangeListener(focusListener);

        channelsTextView.setTextColor(MainActivity.menuForegroundColor);
        lastSongsTextView.setTextColor(MainActivity.menuForegroundColor);
        planningTextView.setTextColor(MainActivity.menuForegroundColor);
        newsTextView.setTextColor(MainActivity.menuForegroundColor);
        podcastTextView.setTextColor(MainActivity.menuForegroundColor);
        htmlTextView.setTextColor(MainActivity.menuForegroundColor);
        videoPodcastTextView.setTextColor(MainActivity.menuForegroundColor);
        jsonFeed1TextView.setTextColor(MainActivity.menuForegroundColor);
        jsonFeed2TextView.setTextColor(MainActivity.menuForegroundColor);

        channelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Channel selection belongs to the playback fragment of the audio tab, which
                // receives the tapped view; if that tab fragment is not available, the tap does
                // nothing.
                PlaybackFragment radioFragment = (PlaybackFragment) radioInterface.getTabFragment(MainActivity.audioTabIndex);
                if (radioFragment != null) {
                    radioFragment.showChannelPicker(view);
                }
            }
        });
        lastSongsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every tap creates a fresh section fragment; nothing is reused between taps.
                Fragment fragment = LastSongsFragment.newInstance();
                showFragment(fragment);
            }
        });
        planningCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = PlanningFragment.newInstance();
                showFragment(fragment);
            }
        });
        newsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = NewsCategoryFragment.newInstance();
                showFragment(fragment);
            }
        });
        podcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = PodcastCategoryFragment2.newInstance();
                showFragment(fragment);
            }
        });
        htmlCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The HTML section is read again at tap time; the card is only visible when this
                // section was non-null while the view was built.
                AppConfig appConfig = RadioTelveniaApplication.getInstance().getHtmlSection();
                if (appConfig.url != null && appConfig.url.contains("youtube.com/")) {
                    // YouTube links are handed to the activity
                    radioInterface.openUrl(appConfig.url);
                } else {
                    // Other pages are shown inside the menu
                    Fragment fragment = WebViewFragment.newInstance(appConfig.url, appConfig.title);
                    showFragment(fragment);
                }
            }
        });
        videoPodcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = PodcastVideoListFragment.newInstance();
                showFragment(fragment);
            }
        });
        jsonFeed1Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each feed card passes its own feed config to the shared category fragment, so
                // the two cards differ only in their source.
                Fragment fragment = PodcastCategoryFragment.newInstance(RadioTelveniaApplication.getInstance().getJsonFeed1());
                showFragment(fragment);
            }
        });
        jsonFeed2Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = PodcastCategoryFragment.newInstance(RadioTelveniaApplication.getInstance().getJsonFeed2());
                showFragment(fragment);
            }
        });

        // Bit flags, one per optional section, so options ends up as the OR of the configured
        // ones. Example: only planning and news configured gives 2 | 4 = 6. The channels card has
        // no bit and never takes part in the direct opening below.
        int options = 0;
        int lastSongsOption = 1;
        int planningOption = 2;
        int newsOption = 4;
        int podcastOption = 8;
        int htmlOption = 16;
        int videoPodcastOption = 32;
        int jsonfeed1Option = 64;
        int jsonfeed2Option = 128;

        // Last songs needs a non-empty URL as well as a config; the sections after it only need to
        // be non-null.
        if (RadioTelveniaApplication.getInstance().getLastSongs() != null && RadioTelveniaApplication.getInstance().getLastSongs().url != null && !RadioTelveniaApplication.getInstance().getLastSongs().url.equals("")) {
            options |= lastSongsOption;
            lastSongsCard.setVisibility(View.VISIBLE);
        } else {
            lastSongsCard.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getInstance().getPlanning() != null) {
            options |= planningOption;
            planningCard.setVisibility(View.VISIBLE);
        } else {
            planningCard.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getInstance().getNews() != null) {
            options |= newsOption;
            newsCard.setVisibility(View.VISIBLE);
        } else {
            newsCard.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getInstance().getPodcastSection() != null) {
            options |= podcastOption;
            podcastCard.setVisibility(View.VISIBLE);
            // Configurable sections take their label from their config title; the last songs,
            // planning and news cards keep the label from the layout.
            podcastTextView.setText(RadioTelveniaApplication.getInstance().getPodcastSection().title);
        } else {
            podcastCard.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getInstance().getHtmlSection() != null) {
            options |= htmlOption;
            htmlCard.setVisibility(View.VISIBLE);
            htmlTextView.setText(RadioTelveniaApplication.getInstance().getHtmlSection().title);
        } else {
            htmlCard.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getInstance().getVideoPodcastSection() != null) {
            options |= videoPodcastOption;
            videoPodcastCard.setVisibility(View.VISIBLE);
            videoPodcastTextView.setText(RadioTelveniaApplication.getInstance().getVideoPodcastSection().title);
        } else {
            videoPodcastCard.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getInstance().getJsonFeed1() != null) {
            options |= jsonfeed1Option;
            jsonFeed1Card.setVisibility(View.VISIBLE);
            jsonFeed1TextView.setText(RadioTelveniaApplication.getInstance().getJsonFeed1().title);
        } else {
            jsonFeed1Card.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getInstance().getJsonFeed2() != null) {
            options |= jsonfeed2Option;
            jsonFeed2Card.setVisibility(View.VISIBLE);
            jsonFeed2TextView.setText(RadioTelveniaApplication.getInstance().getJsonFeed2().title);
        } else {
            jsonFeed2Card.setVisibility(View.GONE);
        }

        // The channels card shows only on TV and only when there is more than one channel to
        // choose from.
        if (RadioTelveniaApplication.getInstance().getChannels().size() > 1  && MainActivity.isTv()) {
            channelsCard.setVisibility(View.VISIBLE);
        } else {
            channelsCard.setVisibility(View.GONE);
        }

        // Only exact single-bit values have a case. Two or more sections (such as 6 above) keep
        // the menu, and so does a lone HTML section (16) or a lone feed (64 or 128), because those
        // values have no case.
        Fragment fragment;

        // When only one of these sections is available, open it directly
        switch (options) {
            case 1:
                fragment = LastSongsFragment.newInstance();
                // Committed without a back-stack entry, so this replacement of the menu is not
                // reversed by back.
                commitFragment(fragment, false);
                break;
            case 2:
                fragment = PlanningFragment.newInstance();
                commitFragment(fragment, false);
                break;
            case 4:
                fragment = NewsCategoryFragment.newInstance();
                commitFragment(fragment, false);
                break;
            case 8:
                // Only the podcast-only case is deferred, by 1000 ms on the current thread's
                // looper. It goes through showFragment, so unlike the other single-section cases
                // it is added to the back stack; back then stays on this menu, so it opens once.
                if (!defaultFragmentShown) {
                    defaultFragmentShown = true;
                    new Handler().postDelayed(() -> showDefaultFragment(), 1000);
                }
                break;
            // Example: with only a video podcast section configured, options is 32, so the video
            // list replaces the menu at once.
            case 32:
                fragment = PodcastVideoListFragment.newInstance();
                commitFragment(fragment, false);
                break;
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference taken in onAttach; onResume and the click handlers need it
        // set again by the next attach.
        radioInterface = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title view belongs to the activity and is shared by all tabs, so the menu label is
        // written only while the menu tab is current; otherwise the other tab's title stays.
        AppCompatTextView title = getActivity().findViewById(R.id.main_textview_title);
        if (radioInterface.getCurrentTab() == MainActivity.menuTabIndex) {
            title.setText(R.string.tab_menu_name);
        }
    }

}

package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import callback.RadioXdevelInterface;
import model.AppConfig;
import util.AppUtils;

/**
 * Phone menu: one button per configured section, with the same sections, targets and
 * single-section auto-open as MenuFragment.
 */
public class MobileMenuFragment extends Fragment {
    public static final String TAG = MobileMenuFragment.class.getSimpleName();

    private RadioXdevelInterface radioInterface;

    public static Fragment newInstance() {
        return new MobileMenuFragment();
    }

    /** Layout of one menu entry; the grid menu uses its own. */
    protected int itemLayout() {
        return R.layout.menu_row_item;
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        if (getParentFragment() != null) {
            try {
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName());
                if (addToBackStack) {
                    transaction.addToBackStack(fragment.getClass().getSimpleName());
                }
                transaction.commit();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void addItem(LayoutInflater inflater, ViewGroup list, CharSequence label, int icon, View.OnClickListener click) {
        View item = inflater.inflate(itemLayout(), list, false);
        item.findViewById(R.id.menu_row_layout).setBackground(AppUtils.getMenuItemBackground());
        AppCompatImageView imageView = item.findViewById(R.id.menu_row_imageview);
        imageView.setImageResource(icon);
        imageView.setColorFilter(MainActivity.menuForegroundColor, PorterDuff.Mode.SRC_IN);
        AppCompatTextView textView = item.findViewById(R.id.menu_row_textview);
        textView.setText(label);
        textView.setTextColor(MainActivity.menuForegroundColor);
        item.setOnClickListener(click);
        list.addView(item);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mobile_menu, container, false);
        ViewGroup list = rootView.findViewById(R.id.mobile_menu_items_layout);
        RadioTelveniaApplication app = RadioTelveniaApplication.getInstance();
        // One bit per optional section, as in MenuFragment
        int options = 0;

        if (app.getChannels().size() > 1 && MainActivity.isTv()) {
            addItem(inflater, list, getString(R.string.play_channels), R.drawable.ic_volume_3_24dp, view -> {
                PlaybackFragment radioFragment = (PlaybackFragment) radioInterface.getTabFragment(MainActivity.audioTabIndex);
                if (radioFragment != null) {
                    radioFragment.showChannelPicker(view);
                }
            });
        }
        if (app.getLastSongs() != null && !app.getLastSongs().url.equals("")) {
            options |= 1;
            addItem(inflater, list, getString(R.string.last_songs), R.drawable.ic_music_note_white_24dp,
                    view -> showFragment(LastSongsFragment.newInstance(), true));
        }
        if (app.getPlanning() != null) {
            options |= 2;
            addItem(inflater, list, getString(R.string.menu_planning), R.drawable.ic_calendar,
                    view -> showFragment(PlanningFragment.newInstance(), true));
        }
        if (app.getNews() != null) {
            options |= 4;
            addItem(inflater, list, getString(R.string.menu_news), R.drawable.ic_list,
                    view -> showFragment(NewsCategoryFragment.newInstance(), true));
        }
        if (app.getPodcastSection() != null) {
            options |= 8;
            addItem(inflater, list, app.getPodcastSection().title, R.drawable.ic_ms_play,
                    view -> showFragment(PodcastCategoryFragment2.newInstance(), true));
        }
        if (app.getHtmlSection() != null) {
            options |= 16;
            addItem(inflater, list, app.getHtmlSection().title, R.drawable.ic_fullscreen, view -> {
                AppConfig appConfig = RadioTelveniaApplication.getInstance().getHtmlSection();
                if (appConfig.url != null && appConfig.url.contains("youtube.com/")) {
                    radioInterface.openUrl(appConfig.url);
                } else {
                    showFragment(WebViewFragment.newInstance(appConfig.url, appConfig.title), true);
                }
            });
        }
        if (app.getVideoPodcastSection() != null) {
            options |= 32;
            addItem(inflater, list, app.getVideoPodcastSection().title, R.drawable.ic_contact_youtube_2,
                    view -> showFragment(PodcastVideoListFragment.newInstance(), true));
        }
        if (app.getJsonFeed1() != null) {
            options |= 64;
            addItem(inflater, list, app.getJsonFeed1().title, R.drawable.ic_list,
                    view -> showFragment(PodcastCategoryFragment.newInstance(RadioTelveniaApplication.getInstance().getJsonFeed1()), true));
        }
        if (app.getJsonFeed2() != null) {
            options |= 128;
            addItem(inflater, list, app.getJsonFeed2().title, R.drawable.ic_list,
                    view -> showFragment(PodcastCategoryFragment.newInstance(RadioTelveniaApplication.getInstance().getJsonFeed2()), true));
        }

        // When only one of these sections is available, open it directly
        switch (options) {
            case 1:
                showFragment(LastSongsFragment.newInstance(), false);
                break;
            case 2:
                showFragment(PlanningFragment.newInstance(), false);
                break;
            case 4:
                showFragment(NewsCategoryFragment.newInstance(), false);
                break;
            case 8:
                new Handler().postDelayed(() -> showFragment(PodcastCategoryFragment2.newInstance(), true), 1000);
                break;
            case 32:
                showFragment(PodcastVideoListFragment.newInstance(), false);
                break;
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        radioInterface = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatTextView title = getActivity().findViewById(R.id.main_textview_title);
        if (radioInterface.getCurrentTab() == MainActivity.menuTabIndex) {
            title.setText(R.string.tab_menu_name);
        }
    }
}

/*
 * Hosts the app: it reads the station configuration into static colours and flags, builds a tab
 * bar whose tabs map to fragments tagged "tab" plus the index in one container, and switches tabs
 * by hiding the others and capping their lifecycle. Tab fragments are created up front but added
 * only when first shown; pushed screens go on the activity back stack above the tabs and are
 * cleared whenever a tab is shown. Much is static so other screens can read it without a
 * reference, so readConfig must run before the tabs are built. Back leaves full screen first, then
 * pops the activity stack, then the current tab's child stack.
 */
package com.telvenia.radioxdevel;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.primantennafm.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.interfaces.RadioTelveniaInterface;
import app.ui.ChartWrapperFragment;
import app.ui.ContentFragment;
import app.ui.DefaultFragment;
import app.ui.MediaWrapperFragment;
import app.ui.MenuWrapperFragment;
import app.ui.PlaybackFragment;
import app.ui.PodcastDetailsFragment;
import app.ui.SongDetailsFragment;
import app.ui.UserFragment;
import callback.RadioInterface;
import model.AppConfig;
import model.SongInfo;
import model.StationConfig;
import util.RemoteConfig;

/**
 * The host activity: a tab bar over the configured sections, the header, the play bar and the
 * full-screen video layer. Colours and modes come from the station configuration.
 */
public class MainActivity extends AppCompatActivity implements RadioTelveniaInterface, RadioInterface {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * These indices are tab tags and fragment tag suffixes, not positions in the bar; a tab the
     * configuration leaves out makes a gap, so code maps an index to its tab through the tab's
     * tag.
     */
    public static int audioTabIndex = 0;
    public static int videoTabIndex = 1;
    public static int menuTabIndex = 2;
    public static int podcastTabIndex = 3;
    public static int podcastDetailTabIndex = 4;
    public static int userTabIndex = 5;
    public static int favoritesTabIndex = 6;
    public static int mediaTabIndex = 7;
    public static int chartTabIndex = 8;

    /**
     * readConfig replaces this with the columnCount flag, or 3 on tablets and 2 otherwise.
     */
    public static int columnCount = 2;
    public static int bannerHeight = 0;
    public static int maxVolume;
    public static int sCurVolume;
    public static int sPrevVolume;
    public static AudioManager audioManager;
    public static MediaSessionCompat mediaSession;

    /**
     * Static so list holders can read them when built; all are 0 until readConfig runs.
     */
    public static int accentColor, accentTextColor, cardBackgroundColor, cardContentColor, cardTextColor, categoryTitleColor,
            dashboardColor, defaultTextColor, dividerColor, focusColor, iconColor, menuForegroundColor, playbarColor,
            progressBarColor, textColor, themeColor, titleColor;

    /**
     * Cleared in onDestroy only while it still points here, so a recreated activity whose onCreate
     * ran first is not cleared by the old one's onDestroy.
     */
    private static MainActivity instance;
    /**
     * Starts empty, so every flag lookup returns false until configuration is read; optBoolean
     * also returns false for any missing key.
     */
    private static JSONObject flags = new JSONObject();
    private static boolean tv, tablet, volumeReady;

    /**
     * -1 until the first tab is shown, so getTabFragment(-1) finds nothing and goBack has no child
     * stack to pop.
     */
    private int currentTab = -1;
    /**
     * Fragments for tabs not yet in the manager, keyed by tab index; showTab removes an entry when
     * it first adds it, so each is added at most once.
     */
    private final Map<Integer, Fragment> unbuiltTabs = new HashMap<>();
    private boolean paused;
    private TabLayout tabLayout;

    public static MainActivity getInstance() {
        return instance;
    }

    public static boolean isTv() {
        return tv;
    }

    public static boolean isTablet() {
        return tablet;
    }

    public static boolean isLargeScreen() {
        return tablet;
    }

    public static boolean isMultiChannel() {
        StationConfig config = RadioTelveniaApplication.getConfig();
        // Multi-channel means an audio channel plus at least one video channel; the video tab
        // exists only then.
        return config != null && config.hasAudioChannel() && !config.getVideoChannels().isEmpty();
    }

    public static boolean hasPodcastTab() {
        return RadioTelveniaApplication.getInstance().getPodcastSection() != null;
    }

    public static boolean hasFavoritesTab() {
        return RadioTelveniaApplication.getConfig().isFavoritesEnabled();
    }

    public static boolean isVerticalItemLayout() {
        return flags.optBoolean("verticalItemLayout");
    }

    public static boolean isHostsSplitEnabled() {
        return flags.optBoolean("hostsSplitEnabled");
    }

    public static boolean isVolumeReady() {
        return volumeReady;
    }

    public static boolean useJsonRequests() {
        return flags.optBoolean("useJsonRequests");
    }

    public static boolean isPolicyHidden() {
        return flags.optBoolean("policyHidden");
    }

    public static boolean isIubendaEnabled() {
        return flags.optBoolean("iubendaEnabled");
    }

    public static boolean isStatusMode() {
        return flags.optBoolean("statusMode");
    }

    public static boolean isInfoMode() {
        return flags.optBoolean("infoMode");
    }

    public static boolean isAndroidAutoDisabled() {
        return flags.optBoolean("androidAutoDisabled");
    }

    public static boolean isBluetoothConnected() {
        // getDevices needs API 23, so older systems and an unset audio manager report no
        // connection.
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            // Both A2DP (media) and SCO (call audio) outputs count as connected.
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }
        return false;
    }

    public static void tintProgressBar(ProgressBar progressBar, int color) {
        // SRC_IN keeps the drawable's shape and paints it wholly in the given colour.
        if (progressBar != null && progressBar.getIndeterminateDrawable() != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so code reached during the rest of onCreate can use getInstance.
        instance = this;
        StationConfig config = RadioTelveniaApplication.getConfig();
        // Runs before the tabs and their screens are built so they see the configured flags,
        // colours and column count.
        readConfig(config);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        sCurVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The level to return to on unmute: the start volume, or half the maximum when starting
        // muted, e.g. maximum 15 and volume 0 give 7 by integer division.
        sPrevVolume = sCurVolume > 0 ? sCurVolume : maxVolume / 2;
        // The session is static and outlives activity recreation, so only the first onCreate
        // builds it, on the application context.
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(getApplicationContext(), TAG);
        }
        // Notification permission is asked at run time only from API 33 on.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.back_imagebutton).setOnClickListener(v -> goBack());
        findViewById(R.id.playbar_volume_button).setOnClickListener(v -> {
            // Null until the audio tab has been shown once, or when there is no audio channel.
            PlaybackFragment player = (PlaybackFragment) getTabFragment(audioTabIndex);
            if (player != null) {
                player.onClickMuteButton();
            }
        });
        tabLayout = findViewById(R.id.main_tab_layout);
        if (config != null) {
            // With no configuration the bar stays empty and no tab is shown below.
            addTabs(config);
        }
        volumeReady = true;
        // The listener is attached after the tabs were added unselected, so building the bar does
        // not call showTab; the first tab is shown explicitly below.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag holds the tab index, not the tab's position in the bar.
                showTab((Integer) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        if (tabLayout.getTabCount() > 0) {
            // The first tab in the bar is the audio tab when there is an audio channel, else the
            // menu tab, which is always added.
            showTab((Integer) tabLayout.getTabAt(0).getTag());
        }
    }

    private void readConfig(StationConfig config) {
        if (config == null) {
            return;
        }
        // From here on missing keys read as false or as the default given.
        flags = config.settings.getJson();
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // TV mode is forced by the flag or detected from the UI mode.
        tv = flags.optBoolean("tv") || uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        // Tablet means a smallest width of at least 600 dp, which does not change with rotation.
        tablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        // For example, no columnCount flag on a 600 dp device gives 3.
        columnCount = flags.optInt("columnCount", tablet ? 3 : 2);
        StationConfig.Graphics graphics = config.getGraphics();
        accentColor = graphics.getColor("accent");
        accentTextColor = graphics.getColor("accentText");
        cardBackgroundColor = graphics.getColor("cardBackground");
        cardContentColor = graphics.getColor("cardContent");
        cardTextColor = graphics.getColor("cardText");
        categoryTitleColor = graphics.getColor("categoryTitle");
        dashboardColor = graphics.getColor("dashboard");
        defaultTextColor = graphics.getColor("defaultText");
        dividerColor = graphics.getColor("divider");
        focusColor = graphics.getColor("focus");
        iconColor = graphics.getColor("icon");
        menuForegroundColor = graphics.getColor("menuForeground");
        playbarColor = graphics.getColor("playbar");
        progressBarColor = graphics.getColor("progressBar");
        textColor = graphics.getColor("text");
        themeColor = graphics.getColor("theme");
        titleColor = graphics.getColor("title");
    }

    private void addTabs(StationConfig config) {
        RadioTelveniaApplication app = RadioTelveniaApplication.getInstance();
        if (config.hasAudioChannel()) {
            addTab(audioTabIndex, R.string.tab_radio, PlaybackFragment.newInstanceWithArgs(audioTabIndex));
        }
        // isMultiChannel also requires an audio channel, so the video tab always follows the audio
        // tab.
        if (isMultiChannel()) {
            addTab(videoTabIndex, R.string.tab_video, PlaybackFragment.newInstanceWithArgs(videoTabIndex));
        }
        addTab(menuTabIndex, R.string.tab_menu_name, MenuWrapperFragment.newInstance());
        if (hasPodcastTab()) {
            addTab(podcastTabIndex, R.string.podcast, new ContentFragment());
        }
        if (hasFavoritesTab()) {
            addTab(favoritesTabIndex, R.string.tab_favorites, DefaultFragment.newInstance());
        }
        if (app.getDashboardConfig() != null) {
            addTab(mediaTabIndex, R.string.tab_media, MediaWrapperFragment.newInstance());
        }
        if (config.getSection("chart") != null) {
            addTab(chartTabIndex, R.string.tab_chart, ChartWrapperFragment.newInstance());
        }
        addTab(userTabIndex, R.string.tab_user, UserFragment.newInstance());
    }

    /** A tab's fragment is added when the tab is first shown, as a tab bar does. */
    private void addTab(int index, int label, Fragment fragment) {
        // A recreated activity (a theme switch) keeps the tab fragments it restored.
        if (getTabFragment(index) == null) {
            // The fragment built by addTabs is dropped when a restored one already holds the tag.
            unbuiltTabs.put(index, fragment);
        }
        // false adds the tab unselected, so no selection event fires; calls run in bar order,
        // leaving the user tab last.
        tabLayout.addTab(tabLayout.newTab().setText(label).setTag(index), false);
    }

    /**
     * For example tab 2 is "tab2"; showTab finds every tab fragment by the "tab" prefix.
     */
    private static String tabTag(int index) {
        return "tab" + index;
    }

    @Override
    public Fragment getTabFragment(int tabIndex) {
        // Null for a tab that is not configured or has not been shown yet.
        return getSupportFragmentManager().findFragmentByTag(tabTag(tabIndex));
    }

    @Override
    public void showTab(int tabIndex) {
        FragmentManager manager = getSupportFragmentManager();
        // Showing a tab closes the pushed screens (song or programme details); the back stack
        // can't be popped once the state is saved (a tap on the player notification)
        if (!manager.isStateSaved()) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry.
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = manager.beginTransaction();
        // On a tab's first showing its fragment is added and committed at once so the tag lookups
        // below find it; it starts capped at STARTED and is raised below.
        Fragment unbuilt = unbuiltTabs.remove(tabIndex);
        if (unbuilt != null) {
            transaction.add(R.id.main_content, unbuilt, tabTag(tabIndex)).setMaxLifecycle(unbuilt, Lifecycle.State.STARTED).commitNow();
            // A committed transaction can't be reused, so a fresh one gathers the remaining
            // changes.
            transaction = manager.beginTransaction();
        }
        // The podcast details tab is rebuilt on every showing from PodcastDetailsFragment's static
        // podcasts and position, replacing any earlier instance, so it shows the latest selection.
        if (tabIndex == podcastDetailTabIndex) {
            Fragment old = getTabFragment(podcastDetailTabIndex);
            if (old != null) {
                transaction.remove(old);
            }
            transaction.add(R.id.main_content, PodcastDetailsFragment.newInstance(PodcastDetailsFragment.podcasts, PodcastDetailsFragment.position), tabTag(tabIndex));
            transaction.commitNow();
            transaction = manager.beginTransaction();
        }
        // Every other tab is hidden and capped at STARTED, so it pauses but keeps its view; pushed
        // screens have no tag and are skipped.
        for (Fragment fragment : manager.getFragments()) {
            String tag = fragment.getTag();
            if (tag != null && tag.startsWith("tab") && !tag.equals(tabTag(tabIndex))) {
                transaction.hide(fragment).setMaxLifecycle(fragment, Lifecycle.State.STARTED);
            }
        }
        Fragment target = getTabFragment(tabIndex);
        if (target != null) {
            transaction.show(target).setMaxLifecycle(target, Lifecycle.State.RESUMED);
        }
        // The user tab's screen is in this manager too, so it pauses and resumes with its tab
        Fragment userScreen = manager.findFragmentById(R.id.user_fragment_anchor_point);
        if (userScreen != null) {
            transaction.setMaxLifecycle(userScreen, tabIndex == userTabIndex ? Lifecycle.State.RESUMED : Lifecycle.State.STARTED);
        }
        // Allowing state loss lets a tab switch go through after the state is saved, at the cost
        // of losing it if the activity is then recreated.
        transaction.commitAllowingStateLoss();
        currentTab = tabIndex;
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab.getTag().equals(tabIndex)) {
                ((TextView) findViewById(R.id.main_textview_title)).setText(tab.getText());
                if (!tab.isSelected()) {
                    // When showTab is called from code, select fires the listener, which runs
                    // showTab once more; this check stops a third run because the tab is then
                    // selected.
                    tab.select();
                }
            }
        }
        refreshPlayBar();
    }

    @Override
    public int getCurrentTab() {
        return currentTab;
    }

    private void refreshPlayBar() {
        // The mini play bar shows only off the player tabs and only once the audio tab has been
        // added, e.g. visible on the menu tab after the radio tab was shown.
        boolean onPlayer = currentTab == audioTabIndex || currentTab == videoTabIndex;
        findViewById(R.id.play_bar_view).setVisibility(!onPlayer && getTabFragment(audioTabIndex) != null ? View.VISIBLE : View.GONE);
    }

    private void goBack() {
        Fragment tab = getTabFragment(currentTab);
        // Pushed screens are popped first; the tab's own stack is popped only while it holds more
        // than one entry, so its base screen stays.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (tab != null && tab.getChildFragmentManager().getBackStackEntryCount() > 1) {
            tab.getChildFragmentManager().popBackStack();
        }
    }

    @Override
    public void onBackPressed() {
        // Full screen belongs to the video player: the video tab in multi-channel mode, else the
        // audio tab.
        Fragment video = getTabFragment(isMultiChannel() ? videoTabIndex : audioTabIndex);
        // A full-screen video only leaves full screen on Back; nothing is popped.
        if (fullScreenManager.isFullScreen() && video instanceof PlaybackFragment) {
            ((PlaybackFragment) video).exitFullScreen();
            return;
        }
        Fragment tab = getTabFragment(currentTab);
        // Same tests as goBack, so Back leaves the activity only when neither stack has an entry
        // to pop.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0
                || tab != null && tab.getChildFragmentManager().getBackStackEntryCount() > 1) {
            goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void refreshVolumeGraphic() {
        // Two icons only: muted at 0 or below, full otherwise.
        int image = sCurVolume <= 0 ? R.drawable.ic_volume_0_24dp : R.drawable.ic_volume_3_24dp;
        ((AppCompatImageButton) findViewById(R.id.playbar_volume_button)).setImageResource(image);
        Fragment player = getTabFragment(audioTabIndex);
        // The player's view is null before it is built or after it is destroyed, so its button is
        // updated only when present.
        if (player != null && player.getView() != null) {
            ((AppCompatImageButton) player.getView().findViewById(R.id.play_volume_button)).setImageResource(image);
        }
    }

    @Override
    public void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException | NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void openVideo(String url) {
        // YouTube pages open like the app's other YouTube links; video files play in the app
        if (url.contains("youtube.com")) {
            openUrl(url);
        } else {
            PlayVideoActivity.start(this, url, RemoteConfig.getString("video_on_demand"), "video");
        }
    }

    @Override
    public void startPlayback() {
        PlaybackFragment player = (PlaybackFragment) getTabFragment(audioTabIndex);
        if (player == null) {
            return;
        }
        // The player takes up the current podcast or channel when its view is built, and resumes
        // playback in onResume; a hidden player tab is not resumed, so it is resumed here.
        getSupportFragmentManager().beginTransaction().detach(player).commitNowAllowingStateLoss();
        getSupportFragmentManager().beginTransaction().attach(player).commitNowAllowingStateLoss();
        // A resumed player restarts playback in its own onResume, so it is toggled here only when
        // it is not resumed.
        if (!player.isResumed() && player.resumeFlag) {
            player.togglePlayback();
        }
    }

    @Override
    public void showSongInfo(SongInfo song, boolean isPodcast) {
        // The flag is inverted: a podcast passes true here and reaches the details screen as
        // false.
        pushFragment(SongDetailsFragment.newInstance(song, !isPodcast));
    }

    @Override
    public void pushFragment(Fragment fragment) {
        // Pushed screens are added over the tabs without a tag, so showTab's hiding skips them and
        // its back stack pop removes them.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_content, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void refreshFavorites() {
        // The favourites tab and a DefaultFragment registered under its own tag are both
        // refreshed, each only while its view exists.
        for (Fragment fragment : new Fragment[]{getTabFragment(favoritesTabIndex), getSupportFragmentManager().findFragmentByTag(DefaultFragment.TAG)}) {
            if (fragment instanceof DefaultFragment && fragment.getView() != null) {
                ((DefaultFragment) fragment).refresh();
            }
        }
    }

    @Override
    public void onStreamStarted() {
        refreshPlayBar();
    }

    @Override
    public void onPlaybackStopped() {
        refreshPlayBar();
    }

    @Override
    public boolean checkFeature(String name) {
        // Any settings key can be queried; missing keys are false.
        return flags.optBoolean(name);
    }

    @Override
    public boolean isAppInPause() {
        return paused;
    }

    @Override
    public boolean isAutoPlayEnabled() {
        return flags.optBoolean("autoPlay");
    }

    @Override
    public boolean hasBanner() {
        return bannerHeight > 0;
    }

    @Override
    public boolean hasVideoLogo() {
        return flags.optBoolean("videoLogo");
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    public View getContainerView() {
        return findViewById(R.id.container);
    }

    private final FullScreenManager fullScreenManager = new FullScreenManager() {
        @Override
        public boolean isFullScreen() {
            // Full screen is read from the overlay's visibility, so no separate state can drift
            // from it.
            return findViewById(R.id.fullscreen_layout).getVisibility() == View.VISIBLE;
        }

        @Override
        public boolean isFullScreenAllowed() {
            return true;
        }

        @Override
        public void playChannel(AppConfig channel, int tabIndex) {
            // A never-shown tab is added with commitNow inside showTab, so the lookup on the next
            // line finds the player even on first use.
            showTab(tabIndex);
            PlaybackFragment player = (PlaybackFragment) getTabFragment(tabIndex);
            if (player != null) {
                player.startMediaLive(channel);
            }
        }
    };

    @Override
    public FullScreenManager getFullScreenManager() {
        return fullScreenManager;
    }

    private final ContactActions contactActions = new ContactActions() {
        @Override
        public void openFacebook(String id, String url) {
            // Every social action opens its link through openUrl, so a missing handler is only
            // logged.
            openUrl(url);
        }

        @Override
        public void openTiktok(String url) {
            openUrl(url);
        }

        @Override
        public void openTwitter(String url) {
            openUrl(url);
        }

        @Override
        public void openYoutube(String url) {
            openUrl(url);
        }

        @Override
        public void openInstagram(String url) {
            openUrl(url);
        }

        @Override
        public void openWhatsapp() {
            openUrl("https://api.whatsapp.com/send?phone=+" + RadioTelveniaApplication.getConfig().settings.whatsappNumber);
        }
    };

    @Override
    public ContactActions getContactActions() {
        return contactActions;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Backs isAppInPause, letting screens check whether the activity is in the foreground.
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}

/*
 * Declares what screens may ask of their host: opening links, reading the current tab and feature
 * flags, pushing fragments or song details, and notices when playback starts or stops. The nested
 * FullScreenManager groups the full-screen video queries with starting a channel in a given tab.
 */
package callback;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.host.ActivityHost;
import model.AppConfig;
import model.SongInfo;

/**
 * Main host interface the screens call into.
 */
public interface RadioXdevelInterface extends ActivityHost {

    void openUrl(String url);

    int getCurrentTab();

    boolean checkFeature(String name);

    boolean isAppInPause();

    boolean isAutoPlayEnabled();

    boolean hasBanner();

    boolean hasVideoLogo();

    Activity getHostActivity();

    View getContainerView();

    FullScreenManager getFullScreenManager();

    void pushFragment(Fragment fragment);

    void showSongInfo(SongInfo song, boolean isPodcast);

    void refreshFavorites();

    void onStreamStarted();

    void onPlaybackStopped();

    /**
     * Full-screen video state, and the channel start in multi-channel mode.
     */
    interface FullScreenManager {

        boolean isFullScreen();

        boolean isFullScreenAllowed();

        /**
         * MainActivity shows tabIndex first, then starts the channel on that tab's player.
         */
        void playChannel(AppConfig channel, int tabIndex);
    }
}

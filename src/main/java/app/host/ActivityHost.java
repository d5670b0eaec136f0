/*
 * Contract the activity offers its fragments: finding and switching tabs, starting podcast
 * playback and opening a video by url.
 */
package app.host;

import androidx.fragment.app.Fragment;

/**
 * Base host interface: tab lookup and switching, podcast start and video opening.
 */
public interface ActivityHost {

    Fragment getTabFragment(int tabIndex);

    void showTab(int tabIndex);

    void startPlayback();

    void openVideo(String url);
}

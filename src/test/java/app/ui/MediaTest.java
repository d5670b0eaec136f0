/*
 * Robolectric tests of the media tab. With the shipped dashboardType 4 the tab shows a dashboard
 * of labelled buttons, each opening a link or the selfie screen; with dashboardType 0 it shows the
 * card-based media screen. Links are checked through the data URI of the next activity the shadow
 * activity recorded, and config values are changed before Station.startApp so the screens are
 * built from them. openTab and nextUrl are shared with other tests in the package.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testutil.Station;

/** The media tab: the dashboard (dashboardType 4, shipped) or the media screen, and the selfie screen. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * The chat link expected from the shipped whatsappNumber setting.
     */
    private static final String WHATSAPP = "https://api.whatsapp.com/send?phone=+390200000000";

    /** Taps the main tab bar entry of that tab index. */
    static void openTab(MainActivity activity, int index) {
        TabLayout tabs = activity.findViewById(R.id.main_tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tags hold the tab index, so the match is by index rather than by position in the tab
            // bar; equals compares against the boxed int.
            if (tabs.getTabAt(i).getTag().equals(index)) {
                tabs.getTabAt(i).view.performClick();
            }
        }
        // Runs the queued fragment transactions so the tab's screen exists when the caller looks
        // for it.
        ShadowLooper.idleMainLooper();
    }

    static String nextUrl(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // launches; null means nothing was started.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    private static Fragment mediaScreen(MainActivity activity) {
        return activity.getTabFragment(MainActivity.mediaTabIndex).getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor);
    }

    /**
     * Labels in on-screen order, read from each button's text view.
     */
    private static List<String> labels(ViewGroup flexbox) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < flexbox.getChildCount(); i++) {
            labels.add(((TextView) flexbox.getChildAt(i).findViewById(R.id.button_textview)).getText().toString());
        }
        return labels;
    }

    private static View button(ViewGroup flexbox, String label) {
        // An absent label gives index -1, so getChildAt returns null and the lookup fails with a
        // NullPointerException.
        return flexbox.getChildAt(labels(flexbox).indexOf(label)).findViewById(R.id.dashboard_kisskiss_button_layout);
    }

    private static ViewGroup openDashboard(MainActivity activity) {
        openTab(activity, MainActivity.mediaTabIndex);
        // With the shipped dashboardType the media screen must be the dashboard.
        assertTrue(mediaScreen(activity) instanceof DashboardKissFragment);
        return mediaScreen(activity).getView().findViewById(R.id.dashboard_kisskiss_flexbox_layout);
    }

    @Test
    public void dashboardButtonsOpenTheirLinks() throws Exception {
        MainActivity activity = Station.startApp();
        ViewGroup flexbox = openDashboard(activity);
        // Both the labels and their order are part of the check.
        assertEquals(Arrays.asList("MESSAGE THE STUDIO", "FACEBOOK", "INSTAGRAM", "YOUTUBE", "TIKTOK", "TWITTER", "TAKE A PHOTO"), labels(flexbox));
        String[][] links = {{"MESSAGE THE STUDIO", WHATSAPP}, {"FACEBOOK", "facebook"}, {"INSTAGRAM", "instagram"},
                {"YOUTUBE", "youtube"}, {"TIKTOK", "tiktok"}, {"TWITTER", "twitter"}};
        for (String[] link : links) {
            button(flexbox, link[0]).performClick();
            // Only the messaging link is a full https URL; the other buttons open pages named
            // after the service on the local test server.
            String url = link[1].startsWith("https") ? link[1] : "http://127.0.0.1:8765/info/" + link[1] + ".html";
            assertEquals(url, nextUrl(activity));
        }
    }

    @Test
    public void dashboardSelfieOpensCameraAndBackReturns() throws Exception {
        MainActivity activity = Station.startApp();
        button(openDashboard(activity), "TAKE A PHOTO").performClick();
        // The button's action goes through the main looper, so it is idled before looking for the
        // new screen.
        ShadowLooper.idleMainLooper();
        assertTrue(mediaScreen(activity) instanceof SelfieFragment);
        View back = activity.findViewById(R.id.back_imagebutton);
        // The back button shows only while the selfie screen is on top.
        assertEquals(View.VISIBLE, back.getVisibility());

        mediaScreen(activity).getView().findViewById(R.id.selfie_take_photo_button).performClick();
        // The photo button launches the camera through the image-capture action.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, Shadows.shadowOf(activity).getNextStartedActivity().getAction());

        back.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(mediaScreen(activity) instanceof DashboardKissFragment);
        // Going back also hides the back button again.
        assertEquals(View.GONE, back.getVisibility());
    }

    @Test
    public void dashboardWithoutWhatsappNumberHasNoWhatsappButton() throws Exception {
        // An empty number removes the messaging button, while the other buttons keep their order.
        RadioTelveniaApplication.getConfig().settings.whatsappNumber = "";
        MainActivity activity = Station.startApp();
        assertEquals(Arrays.asList("FACEBOOK", "INSTAGRAM", "YOUTUBE", "TIKTOK", "TWITTER", "TAKE A PHOTO"), labels(openDashboard(activity)));
    }

    @Test
    public void mediaScreenCardsOpenWhatsappAndSelfie() throws Exception {
        // Changing the live layout settings before the app starts makes the tab use the card-based
        // media screen.
        RadioTelveniaApplication.getConfig().getLayoutSettings().dashboardType = 0;
        MainActivity activity = Station.startApp();
        openTab(activity, MainActivity.mediaTabIndex);
        assertTrue(mediaScreen(activity) instanceof MediaFragment);
        View root = mediaScreen(activity).getView();

        // Without WhatsApp installed the store page opens, with it the chat with the number
        root.findViewById(R.id.media_whatsapp_card_view).performClick();
        assertEquals("market://details?id=com.whatsapp", nextUrl(activity));
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Registers the package with the shadow package manager so the installed-app check now
        // succeeds.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        root.findViewById(R.id.media_whatsapp_card_view).performClick();
        assertEquals(WHATSAPP, nextUrl(activity));

        root.findViewById(R.id.media_photo_card_view).performClick();
        ShadowLooper.idleMainLooper();
        // The photo card leads to the same selfie screen as the dashboard button.
        assertTrue(mediaScreen(activity) instanceof SelfieFragment);
    }

    @Test
    public void mediaScreenHidesWhatsappCardWithoutNumber() throws Exception {
        RadioTelveniaApplication.getConfig().getLayoutSettings().dashboardType = 0;
        RadioTelveniaApplication.getConfig().settings.whatsappNumber = "";
        MainActivity activity = Station.startApp();
        openTab(activity, MainActivity.mediaTabIndex);
        // The whole messaging container is hidden, not just the card inside it.
        assertEquals(View.GONE, mediaScreen(activity).getView().findViewById(R.id.media_whatsapp_sup_layout).getVisibility());
    }
}

package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.Objects;

import model.AppConfig;
import model.DashboardItem;
import app.interfaces.RadioTelveniaInterface;

/**
 * Dashboard of one button per configured item, shown when the layout settings select it. The host
 * activity must implement RadioTelveniaInterface, and the fragment must be a child of a parent
 * fragment, which the selfie button needs.
 */
public class DashboardKissFragment extends Fragment {

    public static final String TAG = DashboardKissFragment.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String param1Value;
    private String param2Value;

    View rootView;

    private RadioTelveniaInterface callback;

    AppConfig dashboardData;

    /**
     * Focus handler for the dashboard buttons.
     * <p>
     * On TV mode it highlights the parent of the focused button
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        // Only TV mode draws a focus highlight. It goes on the parent of the focused view, so the
        // whole button shows it, and is cleared by setting resource 0 when focus leaves.
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (MainActivity.isTv()) {
                v = (View)v.getParent();

                if (hasFocus) {
                    v.setBackgroundResource( R.drawable.focus_background_rounded );

                }
                else {
                    v.setBackgroundResource(0);
                }
            }
        }
    };

    /**
     * Handler for the DashboardKissFragment listener events.
     * <p>
     * This handler receives the events for the clicking on the dashboard elements
     */
    View.OnClickListener facebookListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses dashboardData and callback. Both are set before a button can be clicked, but
            // callback is null again after onDetach.
            callback.getContactActions().openFacebook(dashboardData.getFacebookId(), dashboardData.getFacebookUrl());
        }
    };
    /**
     * Handler for the DashboardKissFragment listener events.
     * <p>
     * This handler receives the events for the clicking on the dashboard elements
     */
    View.OnClickListener tiktokListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.getContactActions().openTiktok(dashboardData.getTiktokUrl());
        }
    };
    /**
     * Handler for the DashboardKissFragment listener events.
     * <p>
     * This handler receives the events for the clicking on the dashboard elements
     */
    View.OnClickListener twitterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.getContactActions().openTwitter(dashboardData.getTwitterUrl());
        }
    };
    /**
     * Handler for the DashboardKissFragment listener events.
     * <p>
     * This handler receives the events for the clicking on the dashboard elements
     */
    View.OnClickListener youtubeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.getContactActions().openYoutube(dashboardData.getYoutubeUrl());
        }
    };
    /**
     * Handler for the DashboardKissFragment listener events.
     * <p>
     * This handler receives the events for the clicking on the dashboard elements
     */
    View.OnClickListener instagramListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.getContactActions().openInstagram(dashboardData.getInstagramUrl());
        }
    };
    /**
     * Handler for the DashboardKissFragment listener events.
     * <p>
     * This handler receives the events for the clicking on the dashboard elements
     *
     * opens Whatsapp to contact with the station
     */
    View.OnClickListener whatsappListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Takes no configured value; the button only exists when a WhatsApp number is set.
            callback.getContactActions().openWhatsapp();
        }
    };
    /**
     * Handler for the DashboardKissFragment listener events.
     * <p>
     * This handler receives the events for the clicking on the dashboard elements
     */
    View.OnClickListener selfieListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the selfie screen in place of this dashboard inside its parent fragment.
            RadioTelveniaApplication.logEvent ("MEDIA_selfie");

            // getParentFragment() is non-null only when this fragment was added by a parent's
            // child manager, as MediaWrapperFragment does. media_wrapper_anchor is that parent's
            // container.
            FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment selfieFragment = SelfieFragment.newInstance();

            fragmentTransaction.replace(R.id.media_wrapper_anchor, selfieFragment, SelfieFragment.TAG)
                .addToBackStack(SelfieFragment.TAG)
                .commit();
        }
    };

    /**
     * Creates a new DashboardKissFragment Instance.
     *
     * @return A new DashboardKissFragment instance.
     */
    public static DashboardKissFragment newInstance() {
        return new DashboardKissFragment();
    }

    public DashboardKissFragment() {
        // Required empty public constructor
    }

    /**
     * Get the ImageView icon Resource ID
     *
     * @param button name
     *
     * @return Icon Resource ID
     */
    private int iconFor (String button)
    {
        // Stays -1 for any type not listed. populateButtons only calls this for types listenerFor
        // accepts, so both switches must keep the same keys.
        int resourceID = -1;  // Error code to know if there was problem calculating the icon

        switch (button) {
            case "facebook":
                resourceID = R.drawable.ic_contact_facebook;
                break;

            case "tiktok":
                resourceID = R.drawable.ic_contact_tiktok_2;
                break;

            case "twitter":
                resourceID = R.drawable.ic_contact_twitter;
                break;

            case "youtube":
                resourceID = R.drawable.ic_contact_youtube_2;
                break;

            case "instagram":
            // Both spellings map to the Instagram icon, the same as in listenerFor.
            case "instragram":
                resourceID = R.drawable.ic_contact_instagram_3;
                break;

            case "whatsapp":
                resourceID = R.drawable.ic_dashboard_whatsapp;
                break;

            case "selfie":
                resourceID = R.drawable.ic_ms_camera_fill;
                break;
        }

        return resourceID;
    }

    /**
     * Get the OnClick Listener for the element
     *
     * @param button name
     *
     * @return onClick Listener
     */
    private View.OnClickListener listenerFor (String button)
    {
        // Null marks an unsupported type. populateButtons then hides the button instead of wiring
        // it.
        View.OnClickListener listener = null;

        switch (button) {
            case "facebook":
                listener = facebookListener;
                break;

            case "tiktok":
                listener = tiktokListener;
                break;

            case "twitter":
                listener = twitterListener;
                break;

            case "youtube":
                listener = youtubeListener;
                break;

            case "instagram":
            case "instragram":
                listener = instagramListener;
                break;

            case "whatsapp":
                listener = whatsappListener;
                break;

            case "selfie":
                listener = selfieListener;
                break;
        }

        return listener;
    }

    /**
     * Populate the layout with the Kiss&Kiss configuration dashboard.
     */
    private void populateButtons (LayoutInflater inflater) {

        // Button order is WhatsApp (only when a number is configured), then the configured items,
        // then selfie, which is always last.
        FlexboxLayout layout = rootView.findViewById(R.id.dashboard_kisskiss_flexbox_layout);

        ArrayList<DashboardItem> items = new ArrayList<DashboardItem>();

        // If Whatsapp is configured add its button
        if (!Objects.equals(RadioTelveniaApplication.getConfig().settings.whatsappNumber, ""))
        {
            // The item's id and type are both "whatsapp", so listenerFor and iconFor pick the
            // WhatsApp handlers.
            items.add(DashboardItem.Builder.withId("whatsapp").withType("whatsapp").withLabel(getString(R.string.contact_whatsapp_to_live)).build());
        }

        items.addAll(dashboardData.getDashboardItems());

        items.add(DashboardItem.Builder.withId("selfie").withType("selfie").withLabel(getString(R.string.photo_dialog_take_a_photo)).build());

        // i indexes the combined list, so a skipped item still uses up an index. The tag on each
        // button is its position in that list, not among the visible buttons.
        for(int i=0; i<items.size(); i++)
        {
            DashboardItem item = items.get(i);

            // Items without an id get no view at all.
            if (item.id == null || item.id.equals(""))
                continue;

            View button = inflater.inflate( R.layout.fragment_dashboard_kiss_kiss_button_layout, layout, false );

            FrameLayout background = button.findViewById(R.id.dashboard_kisskiss_button_layout);
            AppCompatImageView icon = button.findViewById(R.id.button_icon);
            AppCompatImageView arrow = button.findViewById(R.id.button_arrow);
            TextView name = button.findViewById(R.id.button_textview);

            // item.type must be non-null: a switch on a null String throws NullPointerException.
            View.OnClickListener listener = listenerFor(item.type);

            if (listener != null)
            {
                background.setTag(i);
                background.setOnClickListener(listener);
                background.setOnFocusChangeListener(focusListener);

                // iconFor only runs here, where listenerFor has accepted the type, so it never
                // returns -1 on this path.
                icon.setImageResource(iconFor(item.type));
                // Set the global dashboard buttons color
                icon.setColorFilter(MainActivity.iconColor, PorterDuff.Mode.SRC_IN);
                icon.getBackground().setColorFilter(MainActivity.dashboardColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                // The unsupported item's view is still added. Only its clickable frame is hidden,
                // and the label below still shows.
                background.setVisibility(View.GONE);
            }

            // With no label the type is shown instead, e.g. type "selfie" with an empty label
            // shows "SELFIE".
            String title = ((item.label == null) || item.label.equals("")) ? item.type : item.label;

            name.setText(title.toUpperCase());
            // Set the global dashboard font color
            name.setTextColor(MainActivity.dashboardColor);

            layout.addView(button);
        }

        return;
    }

    /*
     * Attach this fragment to the activity and check that the activity implements the communication with em
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioTelveniaInterface) {
            callback = (RadioTelveniaInterface) context;
        } else {
            // Fails fast at attach time; every click handler goes through callback.
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    /*
     * If Arguments are passed gets them and process
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1Value = getArguments().getString(ARG_PARAM1);
            param2Value = getArguments().getString(ARG_PARAM2);
        }
    }

    /*
     * Inflate the layout and build the content elements on it
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss, container, false);

        // Must come before populateButtons, which reads the configured items from it.
        dashboardData = RadioTelveniaApplication.getInstance().getDashboardConfig();

        populateButtons(inflater);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
    }
}

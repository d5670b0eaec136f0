/*
 * Builds the information screen: the station logo, name and app version, rows that open the
 * privacy, cookie and consent pages, and a row of brand logos. onAttach takes the host activity as
 * the RadioXdevelInterface that opens the URLs from most handlers, and onDetach drops that
 * reference. onCreateView reads the shared station config and MainActivity's static colours and
 * flags once. It tints every view and sets click handlers, most of which log an analytics event
 * and then pass a URL to the host. onResume logs a display event each time the screen returns to
 * the front.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.iubenda.iab.IubendaCMP;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import callback.RadioXdevelInterface;

import model.StationConfig;

public class InfoFragment2 extends Fragment {

    public static final String TAG = InfoFragment2.class.getSimpleName();
    private String firstArg;
    private String secondArg;
    private RadioXdevelInterface listener;
    View rootView;

    public static InfoFragment2 newInstance() {
        return new InfoFragment2();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RadioXdevelInterface. Any other host fails here with a
        // RuntimeException before a view is built.
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. newInstance attaches none, so both fields stay null unless a
        // caller supplies a bundle with the keys param1 and param2.
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_info, container, false);

        // The title view belongs to the activity layout, not to this fragment, so it is found
        // through requireActivity(). That call throws if the fragment is not attached.
        AppCompatTextView tvAppTitle =  requireActivity().findViewById(R.id.main_textview_title);
        tvAppTitle.setText(R.string.info_main_title);

        LinearLayout layoutPrivacy = (LinearLayout) rootView.findViewById(R.id.info_privacy_layout);
        LinearLayout layoutCookie = (LinearLayout) rootView.findViewById(R.id.info_cookie_layout);
        LinearLayout layoutIubenda = (LinearLayout) rootView.findViewById(R.id.info_iubenda_layout);
        LinearLayout layoutBrand = (LinearLayout) rootView.findViewById(R.id.info_brand_layout);


        AppCompatImageView imageViewLogo = (AppCompatImageView) rootView.findViewById(R.id.info_radio_logo);
        AppCompatTextView textViewRadioName = (AppCompatTextView) rootView.findViewById(R.id.info_radio_name);
        AppCompatTextView textViewAppVersion = (AppCompatTextView) rootView.findViewById(R.id.info_app_version);
        AppCompatTextView textViewPrivacy = (AppCompatTextView) rootView.findViewById(R.id.info_privacy_text_view);
        AppCompatTextView textViewCookie = (AppCompatTextView) rootView.findViewById(R.id.info_cookie_text_view);
        AppCompatTextView textViewIubenda = (AppCompatTextView) rootView.findViewById(R.id.info_iubenda_text_view);
        AppCompatTextView textViewPowered = (AppCompatTextView) rootView.findViewById(R.id.info_powered_text_view);
        ImageView imageViewPrivacy = (AppCompatImageView) rootView.findViewById(R.id.info_privacy_image_view);
        ImageView imageViewCookie = (AppCompatImageView) rootView.findViewById(R.id.info_cookie_image_view);
        ImageView imageViewIubenda = (AppCompatImageView) rootView.findViewById(R.id.info_iubenda_image_view);

        AppCompatImageButton firstBrandButton = (AppCompatImageButton) rootView.findViewById(R.id.info_telvenia_image_button);
        AppCompatImageButton secondBrandButton = (AppCompatImageButton) rootView.findViewById(R.id.info_earone_image_button);
        AppCompatImageButton thirdBrandButton = (AppCompatImageButton) rootView.findViewById(R.id.info_stream_solution_image_button);

        View policyLayout = rootView.findViewById(R.id.policy_layout);
        // INVISIBLE, unlike GONE, still reserves the policy block's space, so the views below it
        // keep their position when policies are hidden.
        policyLayout.setVisibility(MainActivity.isPolicyHidden() ? View.INVISIBLE : View.VISIBLE);

        StationConfig station = RadioTelveniaApplication.getConfig();

        imageViewLogo.setImageBitmap(station.getLogoBitmap());
        textViewRadioName.setText(station.getStationName());
        // The version label is the resource text followed by a literal written in this line. The
        // shown version changes only when that literal is edited.
        String appVersion = getString(R.string.info_app_version) + " 1.3.0:205";
        textViewAppVersion.setText(appVersion);

        // SRC_IN keeps each icon's shape (its alpha) and paints it in iconColor, so the icons
        // follow the theme whatever colours the drawables have.
        imageViewPrivacy.setColorFilter(MainActivity.iconColor, PorterDuff.Mode.SRC_IN);
        imageViewCookie.setColorFilter(MainActivity.iconColor, PorterDuff.Mode.SRC_IN);
        imageViewIubenda.setColorFilter(MainActivity.iconColor, PorterDuff.Mode.SRC_IN);

        textViewRadioName.setTextColor(MainActivity.textColor);
        textViewAppVersion.setTextColor(MainActivity.textColor);
        textViewPrivacy.setTextColor(MainActivity.textColor);
        textViewCookie.setTextColor(MainActivity.textColor);
        textViewIubenda.setTextColor(MainActivity.textColor);
        textViewPowered.setTextColor(MainActivity.textColor);

        // The divider lines under the rows take the text colour as their background, matching the
        // labels.
        rootView.findViewById(R.id.info_radio_name_line).setBackgroundColor(MainActivity.textColor);
        rootView.findViewById(R.id.info_app_version_line).setBackgroundColor(MainActivity.textColor);
        rootView.findViewById(R.id.info_privacy_line).setBackgroundColor(MainActivity.textColor);
        rootView.findViewById(R.id.info_cookie_line).setBackgroundColor(MainActivity.textColor);

        imageViewLogo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The event is logged before the URL check, so a tap is counted even when no
                // website is configured. A URL that is null or the literal text "null" is ignored.
                String url = station.settings.websiteUrl;
                RadioTelveniaApplication.logEvent("CONTACTS_website");
                if (url != null && !url.equals("null")) {
                    listener.openUrl(url);
                }
            }
        });

        layoutPrivacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("INFO_privacy");
                // Same rule as the logo: the event is always logged, and only a URL that is
                // neither null nor "null" reaches the host.
                String url = station.settings.privacyUrl;
                if (url != null && !url.equals("null")) {
                    listener.openUrl(url);
                }
            }
        });

        // The cookie row delegates to openCookieUrl, which applies the same null and "null" checks
        // to the cookie URL.
        layoutCookie.setOnClickListener((v) -> openCookieUrl(station, v));

        // The consent row is made visible and clickable only when MainActivity reports it enabled.
        // Otherwise it keeps the visibility set in the layout.
        if (MainActivity.isIubendaEnabled()) {
            layoutIubenda.setVisibility(View.VISIBLE);
            layoutIubenda.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("INFO_iubenda");
                // Opens the Iubenda CMP preferences screen with the fragment's current context.
                IubendaCMP.openPreferences(getContext());
            }
            });
        }

        // brandMode selects how the brand row behaves. "0" hides it. Any other value shows the
        // tinted logos, and only "2" also makes them open their sites. For example, "1" shows the
        // logos with no click handlers.
        if (station.settings.brandMode.equals("0")) {
            // nascondere tutti i brand
            layoutBrand.setVisibility(View.INVISIBLE);
        } else {
            layoutBrand.setVisibility(View.VISIBLE);
            // loghi dei brand - START
            Drawable firstBrandLogo = ContextCompat.getDrawable(getActivity(), R.drawable.logo_telvenia);
            // Each logo is tinted with the text colour through SRC_IN before it is placed on its
            // button, so the logos follow the theme like the labels.
            firstBrandLogo.setColorFilter(MainActivity.textColor, PorterDuff.Mode.SRC_IN);
            firstBrandButton.setImageDrawable(firstBrandLogo);

            Drawable secondBrandLogo = ContextCompat.getDrawable(getActivity(), R.drawable.logo_earone);
            secondBrandLogo.setColorFilter(MainActivity.textColor, PorterDuff.Mode.SRC_IN);
            secondBrandButton.setImageDrawable(secondBrandLogo);

            Drawable thirdBrandLogo = ContextCompat.getDrawable(getActivity(), R.drawable.logo_streamsolution);
            thirdBrandLogo.setColorFilter(MainActivity.textColor, PorterDuff.Mode.SRC_IN);
            thirdBrandButton.setImageDrawable(thirdBrandLogo);

            if (station.settings.brandMode.equals("2")) {
                // aprire i siti solo quando esplicitamente tutto il brand è chiesto
                firstBrandButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each brand button opens a URL taken from string resources, not from the
                    // station config.
                    listener.openUrl(getString(R.string.info_url_telvenia));
                }
                });

                secondBrandButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.openUrl(getString(R.string.info_url_earone));
                    }
                });

                thirdBrandButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.openUrl(getString(R.string.info_url_streamsolution));
                    }
                });
            }
            // loghi dei brand - END
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host reference taken in onAttach.
        listener = null;
    }

    /**
     * Logs the cookie event, then passes the station's cookie URL to the host unless it is null or
     * the literal text "null".
     */
    private void openCookieUrl(StationConfig station, View v) {
        RadioTelveniaApplication.logEvent("INFO_cookie");

        String url = station.settings.cookieUrl;
        if (url != null && !url.equals("null")) {
            listener.openUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts a display on every resume, including returns from other screens, not only on
        // first creation.
        RadioTelveniaApplication.logEvent("INFO_display");
    }
}

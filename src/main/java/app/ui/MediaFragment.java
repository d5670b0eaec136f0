/*
 * Shows two cards: one opens a selfie screen and one opens a WhatsApp chat with the station's
 * number. onCreateView hides the WhatsApp block when the config has no number, gives both cards a
 * background from AppUtils, and tints their icons and text with MainActivity's card content
 * colour. The selfie card swaps a SelfieFragment into the parent fragment's container, so this
 * fragment must be hosted as a child fragment. The host listener is taken in onAttach and dropped
 * in onDetach.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import callback.RadioXdevelInterface;

import util.AppUtils;

public class MediaFragment extends Fragment {

    public static final String TAG = MediaFragment.class.getSimpleName();
    private String firstArg;
    private String secondArg;
    private RadioXdevelInterface listener;
    CardView photoCard;
    CardView whatsappCard;
    LinearLayout photoLayout;
    LinearLayout whatsappLayout;
    AppCompatImageView photoImage;
    AppCompatImageView whatsappImage;
    AppCompatTextView photoText;
    AppCompatTextView whatsappText;
    View rootView;
    LinearLayout whatsappSupportLayout;

    public static MediaFragment newInstance() {
        return new MediaFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same host contract as the other screens: a host without RadioXdevelInterface causes a
        // RuntimeException.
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
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_media_original, container, false);

        whatsappSupportLayout = rootView.findViewById(R.id.media_whatsapp_sup_layout);

        photoCard = rootView.findViewById(R.id.media_photo_card_view);
        whatsappCard = rootView.findViewById(R.id.media_whatsapp_card_view);

        photoLayout = rootView.findViewById(R.id.media_photo_layout_view);
        whatsappLayout = rootView.findViewById(R.id.media_whatsapp_layout_view);

        photoImage = rootView.findViewById(R.id.media_photo_imageview);
        whatsappImage = rootView.findViewById(R.id.media_whatsapp_imageview);

        photoText = rootView.findViewById(R.id.media_photo_textview);
        whatsappText = rootView.findViewById(R.id.media_whatsapp_textview);

        String phoneNumber = RadioTelveniaApplication.getConfig().settings.whatsappNumber;
        // A missing number, the literal text "null" or an empty string hides the whole WhatsApp
        // block, so its card cannot be tapped.
        if (phoneNumber == null || phoneNumber.equals("null") || phoneNumber.equals("")) {
            whatsappSupportLayout.setVisibility(View.GONE);
        }

        photoLayout.setBackground(AppUtils.createCardBackground());
        whatsappLayout.setBackground(AppUtils.createCardBackground());

        // SRC_IN repaints each icon in cardContentColor while keeping its shape.
        photoImage.setColorFilter(MainActivity.cardContentColor, PorterDuff.Mode.SRC_IN);
        whatsappImage.setColorFilter(MainActivity.cardContentColor, PorterDuff.Mode.SRC_IN);

        photoText.setTextColor(MainActivity.cardContentColor);
        whatsappText.setTextColor(MainActivity.cardContentColor);

        photoCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                RadioTelveniaApplication.logEvent("MEDIA_selfie");

                // The transaction uses the parent fragment's child manager to replace whatever
                // sits in media_wrapper_anchor with a SelfieFragment. Adding it to the back stack
                // under its tag lets Back return to this screen.
                FragmentTransaction ft = MediaFragment.this.getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.media_wrapper_anchor, SelfieFragment.newInstance(),
                        SelfieFragment.TAG).addToBackStack(SelfieFragment.TAG).commit();

            }
        });

        whatsappCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                RadioTelveniaApplication.logEvent("MEDIA_whatsapp");

                // If the package com.whatsapp is not installed, a toast says so and a market: link
                // to its store page is opened. An ActivityNotFoundException, thrown when nothing
                // handles that link, is only logged.
                if (!AppUtils.isAppInstalled(getContext(), "com.whatsapp")) {

                    Toast.makeText(getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, e.toString());
                    }

                } else {

                    // The number is read again from the config at tap time and follows a "+" in
                    // the send URL. For example, 12345 becomes .../send?phone=+12345.
                    String phone = RadioTelveniaApplication.getConfig().settings.whatsappNumber;
                    if (phone != null && !phone.equals("null")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+"+phone)));
                    }

                }

            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host reference taken in onAttach.
        listener = null;
    }
}

/*
 * Lets the user take a photo with an external camera app and shows the thumbnail it returns. The
 * button launches ACTION_IMAGE_CAPTURE for a result with request code 1. onActivityResult accepts
 * only that code with RESULT_OK and a non-null extras bundle, then shows the bitmap from the
 * "data" extra. While this screen is resumed the activity's back button is shown, and it is hidden
 * again on pause.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

/**
 * "Take a photo": the camera app takes the picture and its thumbnail is shown here.
 */
public class SelfieFragment extends Fragment {
    public static final String TAG = SelfieFragment.class.getSimpleName();
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Holds only the thumbnail, which is never saved, so a rebuilt view starts empty.
     */
    private AppCompatImageView photoView;

    public static Fragment newInstance() {
        return new SelfieFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_selfie, container, false);
        photoView = rootView.findViewById(R.id.selfie_photo_imageview);
        rootView.findViewById(R.id.selfie_take_photo_button).setOnClickListener(v -> {
            try {
                // With no EXTRA_OUTPUT given, the camera app returns just a small bitmap in the
                // result extras.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or a result without extras leaves the previous photo in place.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            photoView.setImageBitmap((Bitmap) data.getExtras().get("data"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("SELFIE_display");
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);
    }
}

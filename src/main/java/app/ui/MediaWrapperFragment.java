/*
 * Hosts the media area's screen inside its own child fragment manager. On the first view creation
 * it places either a MediaFragment or, when the layout settings' dashboardType is 4, a
 * DashboardKissFragment into media_wrapper_anchor. Children such as the dashboard's selfie screen
 * then replace that same anchor through this fragment's child manager. The host context must
 * implement RadioTelveniaInterface.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import app.interfaces.RadioTelveniaInterface;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MediaWrapperFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class MediaWrapperFragment extends Fragment {

    public static final String TAG = MediaWrapperFragment.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String param1Value;
    private String param2Value;

    private RadioTelveniaInterface callback;

    View rootView;

    public MediaWrapperFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MediaWrapperFragment.
     */
    public static MediaWrapperFragment newInstance() {
        return new MediaWrapperFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any other context throws, so callback is non-null from onAttach until
        // onDetach clears it.
        if (context instanceof RadioTelveniaInterface) {
            callback = (RadioTelveniaInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional; without them both values stay null.
        if (getArguments() != null) {
            param1Value = getArguments().getString(ARG_PARAM1);
            param2Value = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_media_wrapper, container, false);
        // A recreated view keeps the screen that the child fragment manager restored
        if (getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor) != null) {
            return rootView;
        }

        Fragment mediaFragment;
        // Only the value 4 selects the dashboard; any other value, including 0, selects
        // MediaFragment.
        if (RadioTelveniaApplication.getInstance().getLayoutSettings().dashboardType != 4)
            mediaFragment = MediaFragment.newInstance ();
        else
            mediaFragment = DashboardKissFragment.newInstance();

        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The tag and back stack name are the child's simple class name, for example
        // "MediaFragment". Because even this first screen is added to the back stack, popping the
        // child stack down to empty also removes it from the anchor.
        fragmentTransaction.replace(R.id.media_wrapper_anchor, mediaFragment, mediaFragment.getClass().getSimpleName())
            .addToBackStack(mediaFragment.getClass().getSimpleName())
            .commit();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it has left.
        callback = null;
    }
}

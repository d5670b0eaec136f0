/*
 * Hosts the menu tab's content in a single anchor and picks the first menu screen from the layout
 * settings' menu style and whether the app runs on TV. Sections opened later by the menu are
 * placed in this same anchor through this fragment's child fragment manager, so the wrapper stays
 * in place while its child changes. The host activity must implement RadioXdevelInterface.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import callback.RadioXdevelInterface;

public class MenuWrapperFragment extends Fragment {
    public static final String TAG = MenuWrapperFragment.class.getSimpleName();

    private RadioXdevelInterface radioInterface;

    private String param1Value;
    private String param2Value;

    View rootView;

    public static MenuWrapperFragment newInstance() {
        return new MenuWrapperFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same fail-fast contract as MenuFragment: the host must implement the interface or attach
        // throws.
        if (context instanceof RadioXdevelInterface) {
            radioInterface = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1Value = getArguments().getString("param1");
            param2Value = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu_wrapper, container, false);
        // A recreated view keeps the menu or section that the child fragment manager restored
        if (getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor) != null) {
            return rootView;
        }

        Fragment fragment = null;

        // Styles 1, 2, 3 and 5 pick MobileMenuFragment off TV and MenuFragment on TV. Style 4
        // always uses AlternateMenuFragment, and any other value falls back to MenuFragment even
        // off TV. Example: style 5 off TV opens MobileMenuFragment.
        switch (RadioTelveniaApplication.getInstance().getLayoutSettings().menuStyle) {
            case 1:
            case 2:
            case 3:
                if (!MainActivity.isTv()) {
                    fragment = MobileMenuFragment.newInstance();
                } else {
                    fragment = MenuFragment.newInstance();
                }
                // The child is tagged and stacked under its simple class name, the same naming
                // MenuFragment uses for the sections it opens. This runs when the anchor is empty.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName())
                        .addToBackStack(fragment.getClass().getSimpleName())
                        .commit();
                break;
            case 4:
                fragment = AlternateMenuFragment.newInstance();
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName())
                        .addToBackStack(fragment.getClass().getSimpleName())
                        .commit();
                break;
            case 5:
                if (!MainActivity.isTv()) {
                    fragment = MobileMenuFragment.newInstance();
                } else {
                    fragment = MenuFragment.newInstance();
                }
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName())
                        .addToBackStack(fragment.getClass().getSimpleName())
                        .commit();
                break;
            default:
                // The initial menu is also on the back stack, so popping that entry reverses the
                // replace and leaves the anchor empty.
                fragment = MenuFragment.newInstance();
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName())
                        .addToBackStack(fragment.getClass().getSimpleName())
                        .commit();
                break;
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference taken in onAttach.
        radioInterface = null;
    }

}

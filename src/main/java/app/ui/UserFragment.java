/*
 * Fills the user area with one of several screens and, in one case, a tab bar that switches
 * between them. setupTabs picks the content in priority order: status mode shows StatusFragment,
 * info mode shows InfoFragment2, and otherwise DefaultFragment, with one tab per configured name
 * only when the user area is enabled and the user is registered. Content is swapped into the
 * anchor view through the activity's fragment manager. onCreateView must load tabNames and
 * tabLayout before calling setupTabs, and selectTab relies on both having run.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import callback.RadioInterface;

public class UserFragment extends Fragment
{
    public static final String TAG = UserFragment.class.getSimpleName();

    /** @noinspection unused*/
    private RadioInterface listener;

    private View rootView;

// Argument fragment (Not In Use)
    /** @noinspection unused*/
    private String firstArg;
    /** @noinspection unused*/
    private String secondArg;

// ui components
    private TabLayout tabLayout;
    /**
     * One tab is created per entry of the string array resource loaded in onCreateView.
     */
    private String[] tabNames;

    public UserFragment()
    { }

    /**
     * Creates an instance with no arguments bundle, so the argument fields stay null.
     */
    public static UserFragment newInstance()
    {
        UserFragment fragment = new UserFragment();
        return fragment;
    }

    private void setupTabs()
    {
        // Status mode is checked first, so it wins when info mode is also set.
        if (MainActivity.isStatusMode())
        {
            tabLayout.setVisibility(View.GONE);
            StatusFragment statusFragment = StatusFragment.newInstance();

            // commitAllowingStateLoss lets the swap go ahead even after the activity has saved its
            // state, at the cost of the change being lost if that state is restored.
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.user_fragment_anchor_point, statusFragment, StatusFragment.TAG)
                    .commitAllowingStateLoss();
        }
        else if (MainActivity.isInfoMode())
        {
            tabLayout.setVisibility(View.GONE);
            InfoFragment2 infoFragment = InfoFragment2.newInstance();

            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.user_fragment_anchor_point, infoFragment, InfoFragment2.TAG)
                    .commitAllowingStateLoss();
        }
        else
        {
            if (RadioTelveniaApplication.getInstance().isUserAreaEnabled() && RadioTelveniaApplication.getInstance().isUserRegistered())
            {
                // Tab i is tagged with i and gets the shared custom view; only the first two
                // positions are styled here, so any further tab keeps the layout's default look.
                for (int i = 0; i < tabNames.length; i++)
                {
                    TabLayout.Tab tab = tabLayout.newTab().setTag(i);
                    tab.setCustomView(R.layout.user_fragment_tab_view);
                    TextView tabTextView = tab.getCustomView().findViewById(R.id.tab_view_textview);
                    tabTextView.setText(tabNames[i]);
                    tabLayout.addTab(tab);

                    // TabLayout selects the first tab added, but the listener is attached only
                    // after this loop, so no callback fires; tab 0 is therefore painted as
                    // selected by hand and DefaultFragment is committed below to match it.
                    if (tab.getPosition() == 0)
                    {
                        CardView cardView = tab.getCustomView().findViewById(R.id.user_tab_view_cardview);
                        cardView.setCardBackgroundColor(MainActivity.accentColor);
                        TextView textView = tab.getCustomView().findViewById(R.id.tab_view_textview);
                        textView.setTextColor(MainActivity.accentTextColor);
                    }
                    else if (tab.getPosition() == 1)
                    {
                        CardView cardView = tab.getCustomView().findViewById(R.id.user_tab_view_cardview);
                        // Tab 1 starts in the same unselected look that onTabUnselected gives.
                        cardView.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.nocolor));
                        TextView textView = tab.getCustomView().findViewById(R.id.tab_view_textview);
                        textView.setTextColor(MainActivity.defaultTextColor);
                    }
                }

                DefaultFragment defaultFragment = DefaultFragment.newInstance();

                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.user_fragment_anchor_point, defaultFragment, DefaultFragment.TAG)
                        .commitAllowingStateLoss();

                // The indicator under the selected tab uses the same accent colour as the selected
                // card.
                tabLayout.setSelectedTabIndicatorColor(MainActivity.accentColor);

                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
                {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab)
                    {

                        Log.d(TAG, "Tab onTabSelected");

                        CardView cardView = tab.getCustomView().findViewById(R.id.user_tab_view_cardview);
                        cardView.setCardBackgroundColor(MainActivity.accentColor);
                        TextView textView = tab.getCustomView().findViewById(R.id.tab_view_textview);
                        textView.setTextColor(MainActivity.accentTextColor);

                        // Position 0 shows DefaultFragment and position 1 InfoFragment2; other
                        // positions are only restyled. Unlike the setup paths, commit() here
                        // throws IllegalStateException if the activity's state has already been
                        // saved.
                        if (tab.getPosition() == 0)
                        {
                            DefaultFragment defaultFragment = DefaultFragment.newInstance();

                            requireActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.user_fragment_anchor_point, defaultFragment, DefaultFragment.TAG)
                                    .commit();
                        }
                        else if (tab.getPosition() == 1)
                        {
                            InfoFragment2 infoFragment = InfoFragment2.newInstance();

                            requireActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.user_fragment_anchor_point, infoFragment, InfoFragment2.TAG)
                                    .commit();
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab)
                    {
                        Log.d(TAG, "Tab onTabUnselected");

                        // The tab losing selection goes back to the neutral look, so the accent
                        // colour moves with the selection.
                        CardView cardView = tab.getCustomView().findViewById(R.id.user_tab_view_cardview);
                        cardView.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.nocolor));
                        TextView textView = tab.getCustomView().findViewById(R.id.tab_view_textview);
                        textView.setTextColor(MainActivity.defaultTextColor);
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab)
                    { }
                });
            }
            else
            {
                // Without an enabled user area and a registered user, no tabs are created and
                // DefaultFragment is shown alone.
                tabLayout.setVisibility(View.GONE);
                DefaultFragment defaultFragment = DefaultFragment.newInstance();

                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.user_fragment_anchor_point, defaultFragment, DefaultFragment.TAG)
                        .commitAllowingStateLoss();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        rootView = inflater.inflate(R.layout.fragment_user, container, false);

        TextView titleTextView = requireActivity().findViewById(R.id.main_textview_title);

        // Must be loaded before setupTabs, whose tab loop reads it.
        tabNames = getResources().getStringArray(R.array.user_fragment_tab_names);

        tabLayout = rootView.findViewById(R.id.user_tab_layout);
        // Each new view brings a freshly inflated, empty TabLayout, so recreating the view does
        // not duplicate tabs, while the content fragment is replaced again each time.
        setupTabs();
        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof RadioInterface)
        {
            listener = (RadioInterface) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
         listener = null;
    }

    public void selectTab(int tabPosition)
    {
        // Positions past the last tab are ignored; in the status, info and default-only paths no
        // tabs exist, so any non-negative position is ignored there. Selecting a tab fires
        // onTabSelected, which swaps the content.
        if (tabPosition < tabLayout.getTabCount())
        {
            TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
            tab.select();
        }
    }
}

package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.TreeMap;

import app.interfaces.RadioTelveniaInterface;

import model.AppConfig;
import model.PodcastCategory;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.list.DividerItemDecoration;
import app.ui.list.PodcastCategoryAdapter;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PodcastCategoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PodcastCategoryFragment extends Fragment {

    public static final String TAG = PodcastCategoryFragment.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM3 = "param3";

    private AppConfig channel;

    private View rootView;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout refreshLayout;

    private RadioTelveniaInterface callback;

    private int columns = 1;                                        // Number of columns
    private DividerItemDecoration itemDecoration;                   // List Divider decoration
    /**
     * Only lastFetchTime is static and shared by every instance in the process. lastFetchTime is in
     * SystemClock.uptimeMillis() units.
     */
    private static Long lastFetchTime;                              // Timestamp in milliseconds of last data fetch
    // Define a map to store categories and their corresponding PodcastCategory instances
    private TreeMap<String, ArrayList<PodcastCategory>> categories = new TreeMap<>();
    /**
     * Holds categories passed in through newInstanceFromCategories. Every onCreate overwrites it,
     * with null when the argument is absent.
     */
    private TreeMap<String, ArrayList<PodcastCategory>> cachedCategories = new TreeMap<>();

    /**
     * Call back listener with the Volley request response data
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() { // The volley version async request
        @Override
        public void onResponse(JSONObject response) {

            try {

                // On a parse error this assignment does not happen, and categories keeps its
                // previous contents.
                categories = PodcastCategory.parseCategories(response);
            }
            catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
            finally
            {
                // Runs on success and failure alike. With fewer categories than dividerMinItems
                // the divider decoration is removed.
                if (itemDecoration != null && categories.size() < PodcastCategoryAdapter.dividerMinItems)
                    recyclerView.removeItemDecoration(itemDecoration);

                stopRefreshing();
            }

            // A single category skips the category list and opens its podcast list directly,
            // without updating the adapter.
            if (categories.size() == 1)
            {
                showCategories();
                return;
            }

            try {
                ((PodcastCategoryAdapter) adapter).setCategories(categories);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };
    /**
     * Podcast categories error listener
     * <p>
     * This handler receives all the error events from the HTTP requests (volley async requests)
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            try {
                // getString throws IllegalStateException when the fragment is no longer attached.
                // The catch keeps that from escaping, and finally still stops the spinner.
                Log.d(TAG, getString(R.string.connection_error_msg) + volleyError.toString());
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
        }
    };

    /*
     *  Stop the refreshing Listview animation
     */
    private void stopRefreshing() {
        // Update the list
        if (refreshLayout != null) try {
            refreshLayout.setRefreshing(false);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Volley get podcast categories for the current channel
     *
     */
    private void loadCategories(Boolean force) {

      // Categories passed in as arguments are never refetched; a single one still opens its list
      // directly, once the transaction showing this screen is done, so that it can be popped.
      if (cachedCategories != null)
      {
          if (cachedCategories.size() == 1) new Handler().post(() -> showCategories());
          return;
      }

      long actualTime = SystemClock.uptimeMillis();

      // Refetch only when forced, when nothing is loaded yet, or when 5 * 60 * 1000 = 300000 ms
      // have passed since the last fetch.
      if (!categories.isEmpty() && !force && lastFetchTime != null && actualTime <= (lastFetchTime + 5 * 60 * 1000)) // 5 Minutes cached time
      {
          if (categories.size() == 1) showCategories();
          return;
      }

      // Stamped before the request is sent, so a failed request also starts a new five-minute
      // window.
      lastFetchTime = actualTime;

      AppConfig appConfig = channel;
      // Without a channel argument the current configuration supplies the URL. With no podcastUrl
      // nothing is requested.
      if (appConfig == null)  // Fall back to the current configuration
      {
          appConfig = RadioTelveniaApplication.getInstance().getCurrentConfig();
      }

       if (appConfig != null && appConfig.podcastUrl != null) {

           Log.d(TAG, "volleyGetPodcastCategories GetUrl " + appConfig.podcastUrl);

           // The spinner is turned on only when the list is empty; a swipe refresh shows its own.
           if (categories.isEmpty())
               refreshLayout.setRefreshing(true);

           // Request the categories JSON from the provided URL.
           RadioTelveniaApplication.requestJson(appConfig.podcastUrl, responseListener, errorListener);
       }
    }

    /**
     * Show the podcast categories list
     */
    private void showCategories() {
        try {
            // The list goes into the podcast tab's container when this screen is in it,
            // otherwise into the menu section's. Either way it starts at category index 0.
            if (getParentFragment() instanceof ContentFragment) {
                FragmentManager fragmentManager = ((ContentFragment)callback.getTabFragment(MainActivity.podcastTabIndex)).getChildFragmentManager();

                try {
                    fragmentManager.popBackStackImmediate();
                }
                catch (IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Fragment podcastlistFragment = PodcastListFragment.newInstanceFromCategories(categories, 0);

                fragmentTransaction.replace(R.id.podcast_wrapper_anchor, podcastlistFragment, PodcastListFragment.TAG)
                    .addToBackStack(PodcastListFragment.TAG)
                    .commitAllowingStateLoss();  // Commit the transition
            }
            else {
                FragmentManager fragmentManager = ((MenuWrapperFragment)callback.getTabFragment(MainActivity.menuTabIndex)).getChildFragmentManager();

                try {
                    fragmentManager.popBackStackImmediate();
                }
                catch (IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Fragment podcastlistFragment = PodcastListFragment.newInstanceFromCategories(categories, 0);

                fragmentTransaction.replace(R.id.menu_wrapper_anchor, podcastlistFragment, PodcastListFragment.TAG)
                    .addToBackStack(PodcastListFragment.TAG)
                    .commitAllowingStateLoss();  // Commit the transition
            }
        }
        catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
        }
    }

    public PodcastCategoryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of create from cached Categories.
     *
     * @return A new instance of fragment PodcastCategoryFragment.
     */
    public static PodcastCategoryFragment newInstanceFromCategories(TreeMap<String, ArrayList<PodcastCategory>> previousCategories) {
        PodcastCategoryFragment fragment = new PodcastCategoryFragment ();
        Bundle args = new Bundle();

        // Passing the map makes onCreateView use it and skips the network fetch.
        args.putSerializable(ARG_PARAM3, previousCategories);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param channel The app configuration.
     * @return A new instance of fragment PodcastCategoryFragment.
     */
    public static PodcastCategoryFragment newInstance(AppConfig channel) {
        PodcastCategoryFragment fragment = new PodcastCategoryFragment ();
        Bundle args = new Bundle();

        // No ARG_PARAM3 here, so getSerializable returns null for it and the categories are
        // fetched.
        args.putSerializable(ARG_PARAM1, channel);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioTelveniaInterface) {
            callback = (RadioTelveniaInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            channel = (AppConfig) getArguments().getSerializable(ARG_PARAM1);
            cachedCategories = (TreeMap<String, ArrayList<PodcastCategory>>) getArguments().getSerializable(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);

        Context context = rootView.getContext();

        AppConfig cfg = RadioTelveniaApplication.getInstance().getCurrentConfig();

        // Two columns when the grid layout is set outside TV mode, or on any large screen, e.g. TV
        // on a large screen gives 2. Otherwise MainActivity.columnCount applies.
        columns = (cfg.useGridLayout && !MainActivity.isTv()) || MainActivity.isLargeScreen() ? 2 : MainActivity.columnCount;

        // GridLayoutManager extends LinearLayoutManager, which is why the casts below hold for
        // either choice.
        RecyclerView.LayoutManager layoutManager  =  (columns <= 1) ? new LinearLayoutManager (context) : new GridLayoutManager(context, columns);

        itemDecoration = new DividerItemDecoration();

        // Without passed-in categories this screen's map is emptied, so loadCategories' cache
        // check sees nothing loaded.
        if (cachedCategories == null)
        {
            categories.clear();
        }
        else
        {
            categories = cachedCategories;
        }

        // Set the adapter
        adapter = new PodcastCategoryAdapter(categories, callback, columns);

        recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);
        refreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                /*
                 * This method performs the actual data-refresh operation.
                 * The method calls setRefreshing(false) when it's finished.
                 */

                loadCategories(true);  // Reload the categories (async request)
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        ((LinearLayoutManager) layoutManager).scrollToPosition(0);

        // Attach the adapter after a short delay
        Handler handler = new Handler();
        // The adapter is attached 50 ms later on this thread's looper, after the layout manager
        // and decoration are in place.
        handler.postDelayed(new Runnable() {
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        // The divider is only used for a single-column list outside TV mode.
        if (!cfg.useGridLayout && !MainActivity.isTv()) recyclerView.addItemDecoration(itemDecoration);

        // Load the categories
        loadCategories(channel != null);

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

        // The activity layout must contain back_imagebutton. It is shown while this fragment is
        // resumed and hidden again on pause.
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);

        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);

        backButton.setVisibility(View.VISIBLE);

        AppCompatTextView textviewTitle = getActivity().findViewById(R.id.main_textview_title);

        if (channel != null && !channel.title.equals("") && !channel.title.equals("null"))
        {
            textviewTitle.setText(channel.title);
        }
    }
}

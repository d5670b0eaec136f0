/*
 * Loads the video podcast categories from the URL in the current app configuration and shows them
 * as a list or grid. The parsed map and the time of the last fetch are static, so all instances
 * share one cache. A non-forced load within five minutes of the last fetch reuses that cache;
 * swipe-to-refresh always refetches. Results arrive through responseListener and errorListener,
 * which replace the shared map and update the adapter. When exactly one category results, the top
 * back stack entry of the menu tab's child fragment manager is popped and a PodcastListFragment
 * built from the categories at index 0 is opened in its place.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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

import callback.RadioXdevelInterface;
import model.AppConfig;
import model.PodcastCategory;
import app.ui.list.DividerItemDecoration;
import app.ui.list.PodcastCategoryAdapter;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class PodcastVideoListFragment extends Fragment {

    public static final String TAG = PodcastVideoListFragment.class.getSimpleName();

    /**
     * Static, so the parsed categories outlive this fragment and are shared by every instance. The
     * TreeMap keeps the keys sorted.
     */
    private static TreeMap<String, ArrayList<PodcastCategory>> podcastCategories = new TreeMap<>();

    private View rootView;
    private RecyclerView recyclerView;

    private RadioXdevelInterface callback;
    private int columns = 1;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView.Adapter adapter;

    /**
     * newInstance sets no arguments, so fragments created through it leave both fields null.
     */
    private String listKey;
    private String listName;
    /**
     * The uptimeMillis stamp of when the last fetch started; it is null until the first fetch.
     */
    private static Long lastRefreshTime;

    private void hideRefreshing() {
        if (swipeRefresh != null) {
            try {
                (swipeRefresh).setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(final JSONObject response) {
            try {
                // On a parse error the previous map is kept; hideRefreshing runs either way.
                podcastCategories = PodcastCategory.parseCategories(response);
            } catch (JSONException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }

            // A single category skips the category list and opens that category directly;
            // otherwise the adapter gets the new map.
            if (podcastCategories.size() == 1) {
                // if there is only one category, don't show the category list but
                // just the podcasts of this single category
                showCategories();
            } else {
                // If the adapter is null, the call throws and the exception is logged.
                try {
                    (((PodcastCategoryAdapter) adapter)).setCategories(podcastCategories);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // getString throws IllegalStateException once the fragment is no longer attached,
                // which this catch covers. The spinner stops in either case.
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }
        }
    };

    private void showCategories() {
        try {
            // Needs a non-null callback, that is, an attached fragment. The tab fragment at
            // menuTabIndex must be a MenuWrapperFragment. A null anywhere along the way is logged.
            FragmentManager fm = ((MenuWrapperFragment) callback.getTabFragment(MainActivity.menuTabIndex))
                    .getChildFragmentManager();
            try {
                // Pops the top entry first, so the new PodcastListFragment takes its place in the
                // stack instead of being stacked above it.
                fm.popBackStackImmediate();
            } catch (IllegalStateException e2) {
                Log.e(TAG, e2.toString());
            }

            String tag = PodcastListFragment.TAG;
            // Index 0 is the single category whenever this runs from a one-category result.
            fm.beginTransaction()
                    .replace(R.id.menu_wrapper_anchor, PodcastListFragment.newInstanceFromCategories(podcastCategories, 0), tag)
                    .addToBackStack(tag)
                    .commit();

        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void fetchPodcasts(Boolean forceRefresh) {
        // uptimeMillis does not advance during deep sleep, so the five-minute window counts awake
        // time only.
        long updateTime = SystemClock.uptimeMillis();

        // Reuse needs a non-empty map, no force, and a fetch started within 300000 ms. With the
        // last fetch at 1,000,000 ms, a call at 1,200,000 ms reuses the cache and one at 1,400,000
        // ms refetches. forceRefresh is unboxed here, so it must be non-null.
        if (!podcastCategories.isEmpty() && !forceRefresh) {
            // this fragment already loaded before so reuse the cached list
            if (lastRefreshTime != null &&
                    updateTime <= lastRefreshTime + 300000L) {
                // A cached single category also redirects straight to that category's screen.
                if (podcastCategories.size() == 1) {
                    showCategories();
                }
                return;
            }
        }

        // Stamped when the fetch starts, before the config check below and before any response
        // arrives.
        lastRefreshTime = updateTime;

        AppConfig appConfig = RadioTelveniaApplication.getInstance().getCurrentConfig();

        // With no config or URL yet, the spinner stops and no request is made.
        if (appConfig == null || appConfig.podcastVideoUrl == null) {
            // configuration not available yet
            hideRefreshing();
            return;
        }

        Log.d(TAG, "GetUrl " + appConfig.podcastVideoUrl);

        // The spinner is shown here only for a first load. A pull-to-refresh already shows the
        // layout's own spinner.
        if (podcastCategories.isEmpty()) {
            // Only show refreshing if empty list
            swipeRefresh.setRefreshing(true);
        }

        // The response or error comes back through the two listener fields above.
        RadioTelveniaApplication.requestJson(appConfig.podcastVideoUrl, responseListener, errorListener);
    }

    /**
     * A non-forced load, so a recent cache is reused when the view is created.
     */
    private void loadPodcasts() {
        fetchPodcasts(false);
    }

    public PodcastVideoListFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Creates the fragment without arguments.
     */
    public static PodcastVideoListFragment newInstance() {
        PodcastVideoListFragment fragment = new PodcastVideoListFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            callback = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            listKey = getArguments().getString("param1");
            listName = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);

        Context context = rootView.getContext();

        // set the number of columns in the grid
        AppConfig appConfig = RadioTelveniaApplication.getInstance().getCurrentConfig();
        // appConfig must be non-null here. With podcastGrid set, phones get two columns; tablets
        // and non-grid phones use MainActivity.columnCount.
        if (appConfig.podcastGrid && !MainActivity.isTablet()) {
            columns = 2;
        } else {
            columns = MainActivity.columnCount;
        }

        RecyclerView.LayoutManager recyclerViewLayoutManager = null;
        if (columns <= 1) {
            recyclerViewLayoutManager = new LinearLayoutManager(context);
        } else {
            recyclerViewLayoutManager = new GridLayoutManager(context, columns);
        }

        // Set the adapter
        adapter = new PodcastCategoryAdapter(podcastCategories, callback, columns);
        recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);
        swipeRefresh = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A forced fetch ignores the five-minute cache.
                fetchPodcasts(true);
            }
        });

        // GridLayoutManager extends LinearLayoutManager, so the casts below hold for either
        // choice.
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        ((LinearLayoutManager) recyclerViewLayoutManager).setOrientation(RecyclerView.VERTICAL);
        ((LinearLayoutManager) recyclerViewLayoutManager).scrollToPosition(0);
        // attach the adapter after a short delay
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        // divider line
        if (!appConfig.podcastGrid && !MainActivity.isTablet()) {
            // Dividers are added only for the phone list layout, not for grids or tablets.
            recyclerView.addItemDecoration(new DividerItemDecoration());
        }

        // Comes last because swipeRefresh must already be found: fetchPodcasts calls setRefreshing
        // on it without a null check. The response listener also uses the adapter built above.
        loadPodcasts();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    @SuppressWarnings("all")
    public void onPause() {
        super.onPause();

        // hide the back button
        (getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    @Override
    @SuppressWarnings("all")
    public void onResume() {
        super.onResume();

        // Records a display event each time this screen resumes.
        RadioTelveniaApplication.logEvent("PODCAST_video_display");

        // show the back button
        (getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        AppCompatTextView textView = getActivity().findViewById(R.id.main_textview_title);
        textView.setText(R.string.video_podcast);
    }

} // PodcastVideoListFragment.java

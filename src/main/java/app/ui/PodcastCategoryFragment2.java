/*
 * Shows a two-level podcast catalog as a list or a two-column grid, and when the catalog has a
 * single top-level entry it opens that entry's sub-categories in place of itself. onCreateView
 * reads the podcast section config to choose the layout, creates the adapter over this instance's
 * map, and calls loadCategories, which requests the catalog as JSON. categoriesListener parses the
 * reply into a new map, adjusts the divider, and stops the spinner. It then either navigates
 * through showCategories or passes the map to the adapter. A static timestamp shared by all
 * instances limits automatic refetches to one per five minutes.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import app.ui.list.DividerItemDecoration;
import app.ui.list.PodcastCategoryAdapter;
import app.ui.list.PodcastCategoryAdapter2;
import callback.RadioXdevelInterface;
import model.AppConfig;
import model.PodcastCategory;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastCategoryFragment2 extends Fragment {

    public static final String TAG = PodcastCategoryFragment2.class.getSimpleName();

    private RadioXdevelInterface listener;
    private AppConfig category;
    /**
     * Created in onCreateView and added only in list mode. categoriesListener removes it when a
     * reply has few top-level categories.
     */
    private DividerItemDecoration itemDecoration;
    private View rootView;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * This map is this screen's own, not shared. It maps each top-level name to its own map
     * of sub-category name to podcasts. Each response replaces it by assignment, so the adapter
     * receives the new map through setCategories.
     */
    private TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> categories = new TreeMap<>();
    /**
     * Static, unlike categories. A new instance starts with an empty map and fetches anyway, but
     * the window set by one instance still governs when another instance's filled map is
     * refetched.
     */
    private static Long lastFetchTime;
    /**
     * Set to 2 in onCreateView when the podcast section config asks for a grid. Otherwise it keeps
     * its starting value of 1.
     */
    private int columns = 1;
    private Response.Listener<JSONObject> categoriesListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // On a parse error the assignment is skipped, so categories keeps its previous map
                // instead of being emptied.
                categories = PodcastCategory.parseCatalog(response);
            } catch (JSONException | IllegalStateException ex){
                Log.e(TAG, ex.toString());
            }
            finally {
                // Drop the divider when there are only a few categories
                if (itemDecoration != null && categories.size() < PodcastCategoryAdapter.dividerMinItems) {
                    recyclerView.removeItemDecoration(itemDecoration);
                }
                stopRefreshing();
            }
            // A single top-level entry skips this screen. Zero or several go to the adapter.
            if (categories.size() == 1) {
                // only one category, proceed directly to its list
                showCategories();
            } else {
                // show list of categories
                try {
                    ((PodcastCategoryAdapter2) adapter).setCategories(categories);
                } catch (NullPointerException ex) {
                    // There may not been an adapter yet
                    Log.e(TAG, ex.toString());
                }
            }
        }
    };
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            String exceptionMsg;
            try {
                exceptionMsg = getString(R.string.connection_error_msg) + error.toString();
                Log.d(TAG, exceptionMsg);
            } catch (NullPointerException ex) {
                Log.e(TAG, ex.toString());
            } catch (IllegalStateException ex) {
                // Avoid crash 'not attached to context'
                Log.e(TAG, ex.toString());
            } finally {
                stopRefreshing();
            }
        }
    };

    private void stopRefreshing() {
        try {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Fetches when the map is empty, when refreshNow is true, when nothing has been fetched yet,
     * or when 300000 ms have passed since the last fetch began. Example: with the last fetch at
     * uptime 50000 ms and the time now 400000 ms, 400000 > 350000 holds, so a filled map is
     * refetched without a forced refresh.
     */
    private void loadCategories(Boolean refreshNow) {
        final long current = SystemClock.uptimeMillis();
        if ((categories.isEmpty() || refreshNow) ||
                (lastFetchTime == null || current > lastFetchTime + 300000)) {
            // Stamped before the request, and even when no URL is configured. A skipped or failed
            // fetch still starts a new five-minute window.
            lastFetchTime = current;
            // A category passed in the arguments takes priority over the application's podcast
            // section.
            AppConfig config = (category == null ?
                    RadioTelveniaApplication.getInstance().getPodcastSection() :
                    category);
            if (config != null) {
                String exceptionMsg = "volleyGetMainPodcastCategories GetUrl " + config.url;
                if (config.url != null) {
                    Log.d(TAG, exceptionMsg);
                    if (categories.isEmpty()) {
                        // Only show progress indicator if cache is not yet present
                        swipeRefreshLayout.setRefreshing(true);
                    }
                    // Unlike the news screen, this fragment has no string-request path; every
                    // reply arrives as JSON.
                    RadioTelveniaApplication.requestJson(config.url, categoriesListener, errorListener);
                }
            }
        } else if (categories.size() == 1) {
            showCategories();
        }
    }

    /**
     * Pushes the sub-category screen for the catalog's single top-level entry into whichever
     * wrapper hosts this screen. In each branch, popBackStackImmediate first removes the wrapper's
     * top back-stack entry, so Back does not return to it.
     */
    private void showCategories() {
        try {
            // The target container is the wrapper holding this screen: the podcast tab's
            // ContentFragment, or otherwise the menu anchor.
            if (getParentFragment() instanceof ContentFragment) {
                ContentFragment podcastWrapper = (ContentFragment) listener.getTabFragment(MainActivity.podcastTabIndex);
                FragmentManager manager = podcastWrapper.getChildFragmentManager();
                try {
                    manager.popBackStackImmediate();
                } catch (IllegalStateException ex) {
                    Log.e(TAG, ex.toString());
                }
                // The first key of the key set is the first key in sorted order. Both callers
                // reach this method only when the map has one entry, so this is that entry.
                String selectedKey = (String) categories.keySet().toArray()[0];
                FragmentTransaction transaction = manager.beginTransaction();
                PodcastCategoryFragment fragment = PodcastCategoryFragment.newInstanceFromCategories(categories.get(selectedKey));
                transaction.replace(R.id.podcast_wrapper_anchor, fragment, PodcastCategoryFragment.TAG)
                        .addToBackStack(PodcastCategoryFragment.TAG)
                        .commitAllowingStateLoss();
            } else {
                MenuWrapperFragment menuWrapper = (MenuWrapperFragment) listener.getTabFragment(MainActivity.menuTabIndex);
                FragmentManager manager = menuWrapper.getChildFragmentManager();
                try {
                    manager.popBackStackImmediate();
                } catch (IllegalStateException ex) {
                    Log.e(TAG, ex.toString());
                }
                String selectedKey = (String) categories.keySet().toArray()[0];
                FragmentTransaction transaction = manager.beginTransaction();
                PodcastCategoryFragment fragment = PodcastCategoryFragment.newInstanceFromCategories(categories.get(selectedKey));
                transaction.replace(R.id.menu_wrapper_anchor, fragment, PodcastCategoryFragment.TAG)
                        .addToBackStack(PodcastCategoryFragment.TAG)
                        .commit();
            }
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    public static PodcastCategoryFragment2 newInstance() {
        PodcastCategoryFragment2 fragment = new PodcastCategoryFragment2();
        return fragment;
    }

    /**
     * The category is stored under "param1" and read back in onCreate.
     */
    public static PodcastCategoryFragment2 newInstanceForCategory(AppConfig category) {
        PodcastCategoryFragment2 fragment = new PodcastCategoryFragment2();
        Bundle args = new Bundle();
        args.putSerializable("param1", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            // The host activity must implement RadioXdevelInterface. It supplies the tab wrappers
            // used in showCategories and is passed to the adapter.
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = (AppConfig) getArguments().getSerializable("param1");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);

        //we prepare a list view
        Context context = rootView.getContext();
        AppConfig cnf = RadioTelveniaApplication.getInstance().getPodcastSection();
        // The layout choice always comes from the application's podcast section, even when a
        // category was passed in.
        if (cnf.gridLayout) {
            columns = 2;
        }
        LinearLayoutManager layoutManager;
        if (columns <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columns);
        }

        itemDecoration = new DividerItemDecoration();
        // In JSON mode this screen's map is cleared and loadCategories is forced below, so every new
        // view fetches again. Otherwise the cached map and the time window apply.
        if (MainActivity.useJsonRequests()) {
            // Start from an empty cache in this mode
            categories.clear();
        }

        adapter = new PodcastCategoryAdapter2(categories, listener);
        recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCategories(true);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);
        // The adapter is attached 50 ms later through this thread's message queue, after the
        // layout manager is set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        // Only list mode gets a divider; grids get none.
        if (!cnf.gridLayout) {
            recyclerView.addItemDecoration(itemDecoration);
        }

        // In JSON mode, true forces a fetch. Otherwise, false leaves the decision to the empty
        // check and time window in loadCategories.
        loadCategories(MainActivity.useJsonRequests());
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * super is not called and nothing in this class reads savedInstanceState. A recreated screen
     * is rebuilt from its arguments and a new fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally saves nothing
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared back button is hidden while this screen is paused and shown again in
        // onResume.
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("PODCAST_display");
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);

        TextView title = (AppCompatTextView) getActivity().findViewById(R.id.main_textview_title);
        // The title falls back to the podcast string when the category title is empty or is the
        // literal text "null".
        if (category != null && !category.title.equals("") && !category.title.equals("null")) {
            title.setText(category.title);
        } else {
            title.setText(R.string.podcast);
        }
    }

}

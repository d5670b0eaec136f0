/*
 * Shows the news categories in a swipe-to-refresh list, and when the feed holds exactly one
 * category it replaces itself with that category's news list. onCreateView picks the feed config,
 * builds the adapter over a static map that every instance shares, and calls loadNews, which
 * requests the feed through the application's JSON or string request path. Either response
 * listener replaces the map's contents, stops the spinner, and then either jumps to the news list
 * or hands the map to the adapter. A static timestamp allows one automatic refetch per five
 * minutes, unless the map is empty or a refresh is forced.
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
import app.ui.list.ImageUtils;
import callback.RadioXdevelInterface;
import model.AppConfig;
import model.NewsItem;
import util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsCategoryFragment extends Fragment {
    public static final String TAG = NewsCategoryFragment.class.getSimpleName();
    private RadioXdevelInterface listener;
    /**
     * Static, so every instance and every later view reads and overwrites the same category map.
     * Its keys stay in sorted order, and showNewsFragment builds the news list from the whole map.
     */
    private static TreeMap<String, ArrayList<NewsItem>> cache = new TreeMap<>();
    private AppConfig category;
    private AppConfig newsCategory;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter adapter;
    /**
     * Static uptime in milliseconds at which the last request started, shared by all instances. It
     * stays null until the first request.
     */
    private static Long lastFetchTime;
    /**
     * Read from the "param2" argument in onCreate. Neither factory in this class sets that key, so
     * instances built through them keep false.
     */
    private boolean includeAll = false;
    private int page = 1;
    private Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // The map is emptied before parsing, so a JSONException leaves it empty rather
                // than holding the previous categories.
                cache.clear();
                cache.putAll(NewsItem.parseCategories
                        (response, includeAll));
            } catch (JSONException ex) {
                Log.e(TAG, ex.toString());
            } finally {
                // The spinner started in loadNews is stopped whether parsing succeeded or not.
                stopRefreshing();
            }
            // Exactly one category skips the category list. Zero or several go to the adapter,
            // including the empty map left by a parse failure.
            if (cache.size() == 1) {
                // only one category, proceed directly to its news
                showNewsFragment();
            } else {
                // adapter stays null until onCreateView has run. The cast holds because
                // onCreateView builds it as an ImageUtils.
                try{
                    ((ImageUtils) adapter).setCategories(cache);
                } catch (NullPointerException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        }
    };
    private Response.Listener<String> stringListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // Same flow as jsonListener, except the body arrives as text and is turned into a
            // JSONObject before parsing.
            JSONObject js = AppUtils.parseJson(response);
            try {
                cache.clear();
                cache.putAll(NewsItem.parseCategories(js, includeAll));
            } catch (JSONException ex) {
                Log.e(TAG, ex.toString());
            } finally {
                stopRefreshing();
            }
            if (cache.size() == 1) {
                // only one category, proceed directly to its news
                showNewsFragment();
            } else {
                try{
                    ((ImageUtils) adapter).setCategories(cache);
                } catch (NullPointerException ex) {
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
                // getString needs an attached context, so a reply that arrives after detach throws
                // IllegalStateException, which is logged here. The error message only reaches the
                // debug log, never the screen.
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
    /**
     * Fetches when the map is empty, when refreshNow is true, when nothing has been fetched yet,
     * or when the last fetch began more than 300000 ms (five minutes) ago. Example: with the last
     * fetch at uptime 1000 ms, the time now 200000 ms, a filled map and no force, 200000 > 301000
     * is false, so no request is made. If that map holds a single category, the screen goes
     * straight to its news.
     */
    private void loadNews(Boolean refreshNow) {
        final long current = SystemClock.uptimeMillis();
        if ((cache.isEmpty() || refreshNow) ||
                (lastFetchTime == null || current > lastFetchTime + 300000)) {
            // Stamped before the request, and even when no URL is configured. A failed or skipped
            // fetch therefore still holds off the next automatic one for five minutes, unless the
            // map is empty.
            lastFetchTime = current;
            AppConfig config = newsCategory;
            if (config != null) {
                String exceptionMsg = "GetUrl " + config.url;
                if (config.url != null) {
                    Log.d(TAG, exceptionMsg);
                    if (cache.isEmpty()) {
                        // Only show progress indicator if cache is not yet present
                        swipeRefreshLayout.setRefreshing(true);
                    }
                    // Chooses which listener parses the reply. Both fill the same static map and
                    // end the same way.
                    if (MainActivity.useJsonRequests()) {
                        RadioTelveniaApplication.requestJson(config.url,
                                jsonListener,
                                errorListener);
                    } else {
                        RadioTelveniaApplication.requestString(config.url,
                                stringListener,
                                errorListener);
                    }
                }
            }
        } else if (cache.size() == 1) {
            showNewsFragment();
        }
    }

    /**
     * Swaps the menu tab wrapper's content for a NewsListFragment over the whole map at index 0.
     * popBackStackImmediate first removes the wrapper's top back-stack entry, so Back does not
     * return to it. A null listener after detach throws NullPointerException, which is caught and
     * logged below.
     */
    private void showNewsFragment() {
        try {
            MenuWrapperFragment menuWrapper = (MenuWrapperFragment) listener.getTabFragment(MainActivity.menuTabIndex);
            FragmentManager manager = menuWrapper.getChildFragmentManager();
            try {
                manager.popBackStackImmediate();
            } catch (IllegalStateException ex) {
                Log.e(TAG, ex.toString());
            }
            FragmentTransaction transaction = manager.beginTransaction();
            NewsListFragment fragment = NewsListFragment.newInstance(cache, 0, newsCategory.displayType);
            transaction.replace(R.id.menu_wrapper_anchor, fragment, NewsListFragment.TAG)
                    .addToBackStack(NewsListFragment.TAG)
                    .commitAllowingStateLoss();
        } catch (NullPointerException | IllegalStateException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    public static NewsCategoryFragment newInstance() {
        NewsCategoryFragment fragment = new NewsCategoryFragment();
        return fragment;
    }

    /**
     * The category is stored under "param1" and read back in onCreate.
     */
    public static NewsCategoryFragment newInstanceForCategory(AppConfig category) {
        NewsCategoryFragment fragment = new NewsCategoryFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", category);
        fragment.setArguments(args);
        return fragment;
    }

    private void stopRefreshing() {
        try {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            // The host activity must implement RadioXdevelInterface. It supplies the tab fragments
            // used in showNewsFragment and is passed to the adapter.
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = (AppConfig) getArguments().getSerializable("param1");
            includeAll = getArguments().getBoolean("param2", false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_news_category_list, container, false);

        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        // GridLayoutManager extends LinearLayoutManager, so one variable can hold either. A column
        // count above one gives a grid.
        if (MainActivity.columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, MainActivity.columnCount);
        }
        String type = "";
        // Opening a specific category clears the shared map, so the list does not show another
        // screen's categories. loadNews(true) below then forces a new fetch.
        if (category != null) {
            cache.clear();
            type = category.displayType;
        }
        adapter = new ImageUtils(cache, listener, type);
        // Without a category, the application's news config supplies the URL and display type.
        newsCategory = (
                category == null ?
                        RadioTelveniaApplication.getInstance().getNews() :
                        category
        );
        recyclerView = rootView.findViewById(R.id.news_category_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.news_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNews(true);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);
        // The adapter is attached 50 ms later through this thread's message queue, after the
        // layout manager and divider are in place.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        DividerItemDecoration divider = new DividerItemDecoration();
        recyclerView.addItemDecoration(divider);

        loadNews(category != null);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach see null. showNewsFragment catches the
        // resulting NullPointerException.
        listener = null;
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
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
        AppCompatTextView title = getActivity().findViewById(R.id.main_textview_title);
        RadioTelveniaApplication.logEvent("NEWS_display");
        // The title falls back to the news string when the category title is empty or is the
        // literal text "null".
        if (category != null && !category.title.equals("") && !category.title.equals("null")) {
            title.setText(category.title);
        } else {
            title.setText(R.string.menu_news);
        }
    }

}

/*
 * Lists the news items of one category, picked by index from a sorted map of categories. The map,
 * the index and the list type come in through the factory's arguments. onCreateView builds a
 * single-column list, or a four-column grid on tablets, creates a NewsAdapter over the shared
 * newsItems list and fills it through updateList. Swipe-to-refresh reruns updateList over the same
 * in-memory map without fetching anything. The adapter is attached after a 50 ms delay, and the
 * activity's back button is shown while the fragment is resumed.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.TreeMap;

import callback.RadioXdevelInterface;
import model.NewsItem;
import app.ui.list.DividerItemDecoration;
import app.ui.list.NewsAdapter;

@SuppressWarnings("all")
public class NewsListFragment extends Fragment {
    public static final String TAG = NewsListFragment.class.getSimpleName();

    // value in sec transformed to ms
    private static final long cacheDuration =
            Long.valueOf("60") * 1000L;


    private RadioXdevelInterface callback;
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    /**
     * TreeMap keeps the category names sorted, and categoryIndex is a position in that order.
     */
    private TreeMap<String, ArrayList<NewsItem>> newsCategories;
    private Integer categoryIndex;
    private String listType;
    /**
     * This is a field, not a local: once set to 4 on a tablet it stays 4 for later onCreateView
     * calls.
     */
    private int columns = 1;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * This list's own adapter: every onCreateView replaces it, so updateList reaches the newest
     * adapter of this list.
     */
    private RecyclerView.Adapter adapter;
    private View rootView;
    private RecyclerView recyclerView;

    /**
     * Stops the swipe spinner. It does nothing before onCreateView has looked up the layout.
     */
    private void hideRefreshing() {
        if (swipeRefresh != null) {
            try {
                (swipeRefresh).setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @SuppressWarnings("all")
    private void updateList() {
        // The category header starts hidden and is shown below only for categories other than
        // "News".
        rootView.findViewById(R.id.news_list_category_title_layout)
                .setVisibility(View.GONE);
        if (newsCategories != null) {
            // Clears and refills the same list object the adapter was built with.
            newsItems.clear();
            if (!newsCategories.isEmpty() && newsItems != null) {
                // categoryIndex counts keys in sorted order. With keys Culture, News and Sport,
                // index 2 picks "Sport". The index must be below the key count, or the array
                // lookup throws.
                String key = (String) newsCategories.keySet().toArray()[categoryIndex];
                newsItems.addAll(newsCategories.get(key));
                if (!key.equals("News")) {
                    rootView.findViewById(R.id.news_list_category_title_layout)
                            .setVisibility(View.VISIBLE);
                    TextView textView = (AppCompatTextView) rootView.findViewById(R.id.news_list_category_title_textview);
                    textView.setText(key);
                    textView.setTextColor(MainActivity.categoryTitleColor);
                }
                // If the adapter is null, the call throws; the exception is logged and newsItems
                // stays filled.
                try {
                    ((NewsAdapter) adapter).setItems(newsItems);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        // Runs even when newsCategories is null, so the refresh spinner stops in every case.
        hideRefreshing();
    }

    public NewsListFragment() {
        // Empty constructor required for fragment subclasses
    }

    public static NewsListFragment newInstance(
            TreeMap<String, ArrayList<NewsItem>> newsCategories, int categoryIndex, String listType) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", newsCategories);
        args.putInt("param2", categoryIndex);
        args.putString("param3", listType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            callback = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            newsCategories = (TreeMap<String, ArrayList<NewsItem>>) getArguments()
                    .getSerializable("param1");
            // getInt returns a primitive, so categoryIndex is never null once arguments are
            // present.
            categoryIndex = getArguments().getInt("param2");
            listType = getArguments().getString("param3");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news_list, container, false);

        Context context = rootView.getContext();

        // set the number of columns in the grid
        if (MainActivity.isTablet()) {
            columns = 4;
        }

        // GridLayoutManager extends LinearLayoutManager, so the casts below hold for both choices.
        RecyclerView.LayoutManager recyclerViewLayoutManager = null;
        if (columns <= 1) {
            recyclerViewLayoutManager = new LinearLayoutManager(context);
        } else {
            recyclerViewLayoutManager = new GridLayoutManager(context, columns);
        }

        // Set the adapter
        adapter = new NewsAdapter(newsItems, callback, this.listType);
        // Runs before swipeRefresh is looked up for this view. On the first pass hideRefreshing
        // therefore sees null and skips.
        updateList();
        recyclerView = rootView.findViewById(R.id.news_list_recycler_view);
        swipeRefresh = rootView.findViewById(R.id.news_list_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh rereads the same in-memory map; it does not reload it.
                updateList();
            }
        });

        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        ((LinearLayoutManager) recyclerViewLayoutManager).setOrientation(RecyclerView.VERTICAL);
        ((LinearLayoutManager) recyclerViewLayoutManager).scrollToPosition(0);
        // attach the adapter after a short delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A Handler built without arguments posts to the current thread's looper, here the
                // main thread, about 50 ms after onCreateView.
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        // divider line
        if (this.listType != null && this.listType.equals("event")) {
            // Divider lines are added only for event lists.
            recyclerView.addItemDecoration(new DividerItemDecoration());
        }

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

        // Records a display event each time the list comes to the front.
        RadioTelveniaApplication.logEvent("NEWS_display_list");

        // show the back button
        (getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
    }

} // NewsListFragment.java

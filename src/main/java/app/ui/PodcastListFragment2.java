/*
 * Shows the items of one podcast category, picked by position from a list of categories passed in
 * through the arguments. onCreateView fills the shared videoItems list through updateList, then
 * builds a NewsAdapter2 over it. The items appear in a list, or in a grid with
 * MainActivity.columnCount columns. Swipe-to-refresh reruns updateList on the same in-memory
 * categories. While resumed, the fragment shows the activity's back button and sets the main title
 * to the video podcast string.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;

import java.util.ArrayList;

import callback.RadioXdevelInterface;
import model.NewsItem2;
import model.PodcastCategory;
import app.ui.list.NewsAdapter2;

@SuppressWarnings("all")
public class PodcastListFragment2 extends Fragment {
    public static final String TAG = PodcastListFragment2.class.getSimpleName();

    // value in sec transformed to ms
    private static final long cacheDuration =
            Long.valueOf("60") * 1000L;

    /**
     * Must be non-null before updateList runs, since isEmpty is called on it unconditionally.
     */
    private ArrayList<PodcastCategory> categories;
    /**
     * Passed to NewsAdapter2 at construction; updateList clears and refills this same list object.
     */
    private ArrayList<NewsItem2> videoItems = new ArrayList<>();
    private RadioXdevelInterface callback;
    private int columns = 1;
    private Integer categoryIndex;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView.Adapter adapter;
    private View rootView;
    private RecyclerView recyclerView;
    private AppCompatTextView categoryTitleView;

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
        Log.d(TAG, "updatePodcastVideoListFromSubList 1");
        // The header starts hidden and is shown only for a category whose title is not "Podcast".
        rootView.findViewById(R.id.podcast_list_category_title_layout)
                .setVisibility(View.GONE);
        Log.d(TAG, "updatePodcastVideoListFromSubList 2");
        videoItems.clear();
        // With an empty list nothing is added and the header stays hidden. categoryIndex must be
        // within the list size, or get throws.
        if (!categories.isEmpty() && categoryIndex != null) {
            Log.d(TAG, "updatePodcastVideoListFromSubList 3");
            PodcastCategory category = this.categories.get(this.categoryIndex);
            videoItems.addAll(category.getItems());
            // category.title must be non-null for this equals call.
            if (!category.title.equals("Podcast")) {
                rootView.findViewById(R.id.podcast_list_category_title_layout)
                        .setVisibility(View.VISIBLE);
                categoryTitleView.setText(category.title);
            }
        }
        hideRefreshing();
    }

    public PodcastListFragment2() {
        // Empty constructor required for fragment subclasses
    }

    public static PodcastListFragment2 newInstance(
            ArrayList<PodcastCategory> items, int categoryIndex) {
        PodcastListFragment2 fragment = new PodcastListFragment2();
        Bundle args = new Bundle();
        args.putSerializable("param1", items);
        args.putInt("param2", categoryIndex);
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
            categories = (ArrayList<PodcastCategory>) getArguments().getSerializable("param1");
            // getInt returns 0 for a missing key, so with arguments present the index is never
            // null.
            categoryIndex = getArguments().getInt("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);

        // category title
        categoryTitleView = rootView.findViewById(R.id.podcast_list_category_title_textview);
        // update the color of the category title's text
        categoryTitleView.setTextColor(MainActivity.categoryTitleColor);

        Context context = rootView.getContext();

        // set the number of columns in the grid
        columns = MainActivity.columnCount;

        // A columnCount of 1 or less gives a vertical list; a higher value gives a grid, so 3
        // gives three columns.
        RecyclerView.LayoutManager recyclerViewLayoutManager = null;
        if (columns <= 1) {
            recyclerViewLayoutManager = new LinearLayoutManager(context);
        } else {
            recyclerViewLayoutManager = new GridLayoutManager(context, columns);
        }

        // Runs after categoryTitleView is found, because updateList writes to it. It also runs
        // before the adapter is built, so NewsAdapter2 receives an already filled list.
        updateList();

        // Set the adapter
        adapter = new NewsAdapter2(videoItems, callback);
        recyclerView = rootView.findViewById(R.id.podcast_list_recycler_view);
        swipeRefresh = rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        });

        // GridLayoutManager extends LinearLayoutManager, so the casts below hold for either
        // choice.
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        ((LinearLayoutManager) recyclerViewLayoutManager).setOrientation(RecyclerView.VERTICAL);
        ((LinearLayoutManager) recyclerViewLayoutManager).scrollToPosition(0);
        // attach the adapter after a short delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Runs on the main thread's looper about 50 ms after onCreateView.
                recyclerView.setAdapter(adapter);
            }
        }, 50);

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

        // show the back button
        (getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        // Replaces the activity's title text with the video podcast string each time this screen
        // resumes.
        AppCompatTextView textView = getActivity().findViewById(R.id.main_textview_title);
        textView.setText(R.string.video_podcast);
    }

} // PodcastListFragment2.java

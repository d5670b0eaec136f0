/*
 * Shows the podcasts of one category in a list or grid, using only the data passed in its
 * arguments and making no network request. One factory passes a ready list. The other passes a map
 * of category names to podcasts plus an index, and updateList copies the list at that index into
 * the adapter and sets the title from its key. A swipe refresh simply reruns updateList on the
 * same arguments.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;

import java.util.ArrayList;
import java.util.TreeMap;

import app.ui.list.DividerItemDecoration;
import app.ui.list.PodcastAdapter;
import callback.RadioXdevelInterface;
import model.PodcastCategory;

public class PodcastListFragment extends Fragment {
    public static final String TAG = PodcastListFragment.class.getSimpleName();
    private final static String ARG_CATEGORIES = "param1";
    private final static String ARG_CATEGORY_INDEX = "param2";
    private final static String ARG_PODCASTS = "param3";
    private RecyclerView recyclerView;
    private RadioXdevelInterface listener;
    /**
     * Stays null when the fragment is built through newInstanceFromPodcasts.
     */
    private TreeMap<String, ArrayList<PodcastCategory>> categories;
    /**
     * Never null after onCreate with arguments, because Bundle.getInt returns 0 for a missing key.
     * The podcasts factory therefore also gets index 0, but updateList ignores it because
     * categories is null.
     */
    private Integer categoryIndex;
    /**
     * Replaced in onCreate when ARG_PODCASTS is given; otherwise updateList refills it in place.
     * The adapter is built over this same list object.
     */
    private ArrayList<PodcastCategory> podcasts = new ArrayList<>();
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter adapter;
    private final static long refreshIntervalMs = Long.valueOf("60") * 1000;
    private AppCompatTextView titleTextView;
    public PodcastListFragment() {
    }

    public static PodcastListFragment newInstanceFromPodcasts(
            ArrayList<PodcastCategory> podcasts) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PODCASTS, podcasts);
        fragment.setArguments(args);
        return fragment;
    }

    public static PodcastListFragment newInstanceFromCategories(
            TreeMap<String, ArrayList<PodcastCategory>> categories,
            int selectedCategoryIndex) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CATEGORIES, categories);
        args.putInt(ARG_CATEGORY_INDEX, selectedCategoryIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With a map, index i picks the i-th key in sorted order. Example: keys "Culture", "Music" and
     * "News" with index 1 give "Music", whose podcasts fill the list and whose name becomes the
     * title. A key of "Podcast" (exact case) or "default" (any case) leaves the title unchanged.
     * Without a map, the list passed in is kept as it is. The spinner is stopped in every case.
     */
    private void updateList() {
        if (categories != null) {
            podcasts.clear();
            if (!categories.isEmpty() && categoryIndex != null) {
                String selectedKey = (String) categories.keySet().toArray()[categoryIndex];
                podcasts.addAll(categories.get(selectedKey));
                if (!selectedKey.equals("Podcast") &&
                        !selectedKey.equalsIgnoreCase("default")) {
                    titleTextView.setText(selectedKey);
                }
                try {
                    ((PodcastAdapter) adapter).setItems(podcasts);
                } catch (NullPointerException ex) {
                    // There may not been an adapter yet
                    Log.e(TAG, ex.toString());
                }
            }
        }
        stopRefreshing();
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
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categories = (TreeMap<String, ArrayList<PodcastCategory>>)
                    getArguments().getSerializable(ARG_CATEGORIES);
            categoryIndex = getArguments().getInt(ARG_CATEGORY_INDEX);
            if (getArguments() != null &&
                    getArguments().getSerializable(ARG_PODCASTS) != null) {
                podcasts = (ArrayList<PodcastCategory>) getArguments().getSerializable(ARG_PODCASTS);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        // Must be looked up before updateList runs at the end of onCreateView, because updateList
        // writes the title to it.
        titleTextView = rootView.findViewById(R.id.podcast_list_category_title_textview);
        titleTextView.setTextColor(MainActivity.textColor);

        //we prepare a list view
        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        // GridLayoutManager extends LinearLayoutManager, so one variable can hold either. A column
        // count above one gives a grid.
        if (MainActivity.columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, MainActivity.columnCount);
        }
        adapter = new PodcastAdapter(podcasts, listener);
        recyclerView = rootView.findViewById(R.id.podcast_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        // A refresh rereads the same arguments and fetches nothing new, so it only rebuilds the
        // list and stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);
        // The adapter is attached 50 ms later through this thread's message queue, after the
        // layout manager and divider are set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        DividerItemDecoration divider = new DividerItemDecoration();
        recyclerView.addItemDecoration(divider);

        updateList();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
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
    }

}

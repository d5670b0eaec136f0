/*
 * Shows the recently played songs, fetched as JSON from the URL in the current app config. The
 * song list, the adapter and the last request time are static, so every instance shares them and
 * they outlive view recreation. fetchSongs sends the request through the application's Volley
 * helper. successListener replaces the list and passes it to the adapter, and both listeners stop
 * the pull-to-refresh spinner. A pull forces a new request. onResume shows the activity's back
 * button and onPause hides it again.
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

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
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

import callback.RadioXdevelInterface;

import model.AppConfig;
import model.SongInfo;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.list.DividerItemDecoration;
import app.ui.list.SongListAdapter;

public class LastSongsFragment extends Fragment {

    public final static String TAG = LastSongsFragment.class.getSimpleName();
    private static ArrayList<SongInfo> songs = new ArrayList<>();
    private static RecyclerView.Adapter adapter;
    /**
     * The cache lifetime is 60 seconds: Long.valueOf("60") gives 60, and 60 times 1000 gives 60000
     * ms.
     */
    private static final long CACHE_TTL_MS = Long.valueOf("60") * 1000L;
    /**
     * Uptime in ms when the last request was sent, or null before the first request. It is public
     * and static, so all instances share it.
     */
    public static Long lastRequestTime;

    private String firstArg;
    private String secondArg;

    private RadioXdevelInterface listener;

    private View rootView;
    private RecyclerView recyclerView;

    private SwipeRefreshLayout swipeRefresh;
    private int page = 1;
    
    public static LastSongsFragment newInstance() {
        return new LastSongsFragment();
    }

    private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            try {
                // The list is replaced only once the answer parses, so a parse error keeps the
                // songs already shown.
                ArrayList<SongInfo> parsed = SongInfo.parseList(json);
                songs.clear();
                songs.addAll(parsed);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshIndicator();
            }
            // adapter is a static field. If it is null, the NullPointerException is only logged,
            // and songs still holds the data that onCreateView hands to a new adapter.
            try {
                ((SongListAdapter) adapter).updateItems(songs);
            } catch (NullPointerException ne) {
                Log.e(TAG, ne.toString());
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError networkError) {
            try {
                // Fragment.getString throws IllegalStateException when the fragment is detached.
                // That exception and a null error are caught, so the finally block still stops the
                // spinner.
                Log.d(TAG, getString(R.string.connection_error_msg) + networkError.toString());
            } catch(NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshIndicator();
            }
        }
    };

    /**
     * Does nothing while swipeRefresh is null, that is, before onCreateView has assigned it.
     */
    private void hideRefreshIndicator() {
        if (swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (NullPointerException ne) {
                Log.e(TAG, ne.toString());
            }
        }
    }

    private void loadSongs() {
        fetchSongs(false);
    }

    private void fetchSongs(Boolean forceRefresh) {
        // Example: with a non-empty list, lastRequestTime 10000 and now 65000, the check 65000 <=
        // 70000 holds, so the method returns without a request. At now 70001 a new request goes
        // out. forceRefresh true always sends one.
        long now = SystemClock.uptimeMillis();
        // skip the request while the cached list is still fresh
        if (!songs.isEmpty() && !forceRefresh && lastRequestTime != null
                && now <= lastRequestTime + CACHE_TTL_MS) {
            return;
        }
        // The time is stored before the request is sent, so a request that later fails also starts
        // a new 60 s window.
        lastRequestTime = now;

        AppConfig appConfig = RadioTelveniaApplication.getInstance().getCurrentConfig();
        // With no config or no lastSongsUrl, nothing is requested.
        if (appConfig != null && appConfig.lastSongsUrl != null) {
            Log.d(TAG, "GetUrl " + appConfig.lastSongsUrl);
            RadioTelveniaApplication.requestJson(appConfig.lastSongsUrl, successListener, errorListener);
        }
    }

    @Override
    public void onAttach(Context context) {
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
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_last_song_list, container, false);
        Context context = rootView.getContext();
        RecyclerView.LayoutManager layoutManager;

        int columns = MainActivity.columnCount;
        if(columns <= 1) {
            // single column
            layoutManager = new LinearLayoutManager(context);
        } else {
            // grid with several columns
            layoutManager = new GridLayoutManager(context, columns);
        }

        // The shared list is cleared first, so fetchSongs sees an empty list. Opening this view
        // therefore always sends a request, whatever the cache time.
        songs.clear();
        loadSongs();

        // The third argument is true unless lastSongsUrl starts with one fixed prefix; no config or
        // no url counts as no prefix.
        AppConfig appConfig = RadioTelveniaApplication.getInstance().getCurrentConfig();
        adapter = new SongListAdapter(songs, listener, appConfig == null || appConfig.lastSongsUrl == null || !appConfig.lastSongsUrl.startsWith("https://api.radio-provider.example"), false);
        recyclerView = rootView.findViewById(R.id.last_song_list_recycler_view);
        swipeRefresh = rootView.findViewById(R.id.last_song_list_swipe_refresh_layout);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always bypasses the cache window.
                fetchSongs(true);
            }
        });

        // Both managers can be cast to LinearLayoutManager below because GridLayoutManager extends
        // it. The list runs vertically and starts at the top.
        recyclerView.setLayoutManager(layoutManager);

        ((LinearLayoutManager)layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        ((LinearLayoutManager)layoutManager).scrollToPosition(0);

        // The adapter is attached 50 ms later through a Handler on the current thread's looper.
        // Until then the RecyclerView shows no items.
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        };
        handler.postDelayed(r, 50);
        recyclerView.addItemDecoration(new DividerItemDecoration());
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
        // Hides the activity's back button when this screen leaves the front. onResume shows it
        // again, so the two calls stay paired.
        AppCompatImageButton buttonBack =  getActivity().findViewById(R.id.back_imagebutton);
        buttonBack.setVisibility(View.GONE);
    }
    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("LASTSONGS_display");

        AppCompatImageButton buttonBack =  getActivity().findViewById(R.id.back_imagebutton);
        buttonBack.setVisibility(View.VISIBLE);

        // The title view belongs to the activity, so each resume resets it to the last-songs text.
        AppCompatTextView tvTitle =  getActivity().findViewById(R.id.main_textview_title);
        tvTitle.setText(R.string.last_songs);
    }
}

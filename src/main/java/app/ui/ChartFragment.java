/*
 * Fetches the chart section's JSON through the application's request helper and shows each song as
 * a numbered row. onCreateView inflates the view, then either shows the empty state at once (no
 * chart section or an empty url) or starts the request. The success and error listeners both end
 * in showSongs, so a parse error, a network failure and an empty list all show the same error
 * text. rootView is the shared state: it is set in onCreateView and cleared in onDestroyView, and
 * showSongs does nothing while it is null.
 */
package app.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import model.AppConfig;
import model.SongInfo;

/**
 * The chart of the "chart" section: its url gives {"songs": [...]}, shown as a ranked list.
 */
public class ChartFragment extends Fragment {
    public static final String TAG = ChartFragment.class.getSimpleName();

    /**
     * Non-null only between onCreateView and onDestroyView; responses that arrive outside that
     * window are dropped.
     */
    private View rootView;

    public static ChartFragment newInstance() {
        return new ChartFragment();
    }

    private final Response.Listener<JSONObject> chartListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            try {
                // A JSONException drops the whole list rather than showing the songs parsed before
                // it.
                showSongs(SongInfo.parseList(json));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                showSongs(new ArrayList<>());
            }
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "GetUrl failed " + error.toString());
            showSongs(new ArrayList<>());
        }
    };

    /** An empty list shows the error text. */
    private void showSongs(ArrayList<SongInfo> songs) {
        // A network callback can land after onDestroyView; without this guard findViewById would
        // be called on a null root.
        if (rootView == null) {
            return;
        }
        rootView.findViewById(R.id.chart_error_textview).setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
        LinearLayout songsLayout = rootView.findViewById(R.id.chart_songs_layout);
        // Clears earlier rows so that a repeated call does not append a second copy of the chart.
        songsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        for (int i = 0; i < songs.size(); i++) {
            SongInfo song = songs.get(i);
            // Reuses the favourite-song row layout; attachToRoot is false because the row is added
            // explicitly further down.
            View row = inflater.inflate(R.layout.row_favorite_song, songsLayout, false);
            AppCompatTextView artistView = row.findViewById(R.id.favorite_song_artist_textview);
            AppCompatTextView titleView = row.findViewById(R.id.favorite_song_title_textview);
            // The rank is the song's position when the chart gives one, else its place in the list
            String rank = song.position.isEmpty() ? String.valueOf(i + 1) : song.position;
            // Example: a song with an empty position at index 2 is titled "3. " plus its title; a
            // song with position "7" shows "7. " wherever it sits in the list.
            titleView.setText(rank + ". " + song.title);
            artistView.setText(song.artist);
            titleView.setTextColor(MainActivity.titleColor);
            artistView.setTextColor(MainActivity.textColor);
            songsLayout.addView(row);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chart, container, false);
        ((AppCompatTextView) rootView.findViewById(R.id.chart_error_textview)).setTextColor(MainActivity.textColor);
        AppConfig chart = RadioTelveniaApplication.getConfig().getSection("chart");
        // A missing section and an empty url both skip the network and show the error text
        // straight away.
        if (chart == null || chart.url.isEmpty()) {
            showSongs(new ArrayList<>());
        } else {
            Log.d(TAG, "GetUrl " + chart.url);
            RadioTelveniaApplication.requestJson(chart.url, chartListener, errorListener);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }
}

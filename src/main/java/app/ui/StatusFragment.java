/*
 * Summarises the station's state: logo and name from the station config, the channel and song held
 * in PlaybackFragment's static fields, and, when a planning url exists, the programme on air now.
 * The config values are set once in onCreateView. The channel and song are read again on every
 * onResume, so coming back to the screen shows the latest track. The programme line starts hidden
 * and is filled only if the schedule request returns a slot that covers the current time.
 */
package app.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.telvenia.primantennafm.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.AppConfig;
import model.ScheduleItem;
import model.StationConfig;

/**
 * Status of the station: name and logo, the current channel and song and, when the planning
 * section exists, the programme on air now.
 */
public class StatusFragment extends Fragment {
    public static final String TAG = StatusFragment.class.getSimpleName();

    private View rootView;

    public static StatusFragment newInstance() {
        return new StatusFragment();
    }

    private final Response.Listener<JSONObject> scheduleListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            // The response may arrive after onDestroyView, and setText needs the root view.
            if (rootView == null) {
                return;
            }
            try {
                // Only today's slots matter; a day with no entry leaves slots null, so the loop
                // below never runs.
                ArrayList<ScheduleItem> slots = ScheduleItem.fromJson(json).get(PlaybackFragment.currentDayCode());
                String timeNow = new SimpleDateFormat("HH:mm", Locale.ITALY).format(Calendar.getInstance().getTime());
                // Zero-padded HH:mm strings compare like times, as in PlaybackFragment
                for (int i = 0; slots != null && i < slots.size(); i++) {
                    ScheduleItem item = slots.get(i);
                    // Both bounds are inclusive and the first matching slot wins. Example: at
                    // "14:00", a slot from "13:00" to "14:00" matches before one that starts at
                    // "14:00".
                    if (timeNow.compareTo(item.startTime) >= 0 && timeNow.compareTo(item.endTime) <= 0) {
                        setText(R.id.status_programme_textview, item.title + "  " + getString(R.string.video_planning_date_range, item.startTime, item.endTime));
                        return;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Empty text hides the view, so a missing channel, song or programme takes no space.
     */
    private void setText(int id, String text) {
        AppCompatTextView view = rootView.findViewById(id);
        view.setText(text);
        view.setTextColor(MainActivity.textColor);
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_status, container, false);
        StationConfig config = RadioTelveniaApplication.getConfig();
        ((AppCompatImageView) rootView.findViewById(R.id.status_logo_imageview)).setImageBitmap(config.getLogoBitmap());
        setText(R.id.status_station_textview, config.getStationName());
        // The programme line starts hidden until a matching slot is found.
        setText(R.id.status_programme_textview, "");

        AppConfig planning = RadioTelveniaApplication.getInstance().getPlanning();
        if (planning != null && !planning.url.isEmpty()) {
            // A failed request is only logged, and the programme line stays hidden.
            RadioTelveniaApplication.requestJson(planning.url, scheduleListener, error -> Log.d(TAG, "GetUrl failed " + error));
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConfig channel = PlaybackFragment.currentChannel;
        setText(R.id.status_channel_textview, channel == null ? "" : channel.name);
        setText(R.id.status_song_textview, PlaybackFragment.currentSong == null ? ""
                : PlaybackFragment.currentSong.artist + " - " + PlaybackFragment.currentSong.title);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }
}

/*
 * Shows one weekday of the station's programme schedule, with a row of seven day buttons built in
 * onCreateView. The schedule is fetched from the planning url, parsed by ScheduleItem.fromJson
 * into a map from day code to slots, sorted by start time, and kept in a field so a rebuilt view
 * redraws without fetching again. dayCode keeps the selected day across view rebuilds and starts
 * as the current day from PlaybackFragment. Both network listeners end in showDay, which returns
 * early while the view is gone. onResume and onPause toggle the activity's back button, and
 * onResume also sets the title.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import callback.RadioXdevelInterface;
import model.ScheduleItem;

/**
 * Programme schedule of the planning section: the slots of one day in time order, with a row of
 * day buttons. It opens on today.
 */
public class PlanningFragment extends Fragment {
    public static final String TAG = PlanningFragment.class.getSimpleName();
    /**
     * Monday-first order matches the day buttons from left to right, so index i is also the
     * button's child index in showDay.
     */
    private static final String[] DAY_CODES = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    private RadioXdevelInterface listener;
    /**
     * Empty means not loaded yet or failed; showDay uses this to choose the error message over the
     * empty-day message.
     */
    private Map<String, ArrayList<ScheduleItem>> schedule = new HashMap<>();
    /**
     * Keeps the selected day even while no view exists, so the same day reappears when the view is
     * rebuilt.
     */
    private String dayCode = PlaybackFragment.currentDayCode();
    private View rootView;

    public static Fragment newInstance() {
        return new PlanningFragment();
    }

    private final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            try {
                // On a parse error the previous map is kept, which is empty on the first load, so
                // the error message is shown.
                schedule = ScheduleItem.fromJson(json);
                for (ArrayList<ScheduleItem> slots : schedule.values()) {
                    // Comparing HH:mm strings sorts by time when they are zero-padded, e.g.
                    // "09:00" comes before "18:30".
                    Collections.sort(slots, (a, b) -> a.startTime.compareTo(b.startTime));
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            showDay(dayCode);
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "GetUrl failed " + error.toString());
            showDay(dayCode);
        }
    };

    private void showDay(String code) {
        // Stored before the view check, so a tap or a late response still sets the day that is
        // shown when the view returns.
        dayCode = code;
        if (rootView == null) {
            return;
        }
        LinearLayout days = rootView.findViewById(R.id.planning_days_layout);
        // Highlights the selected day in accentColor. This relies on the days layout holding
        // exactly the seven buttons, in DAY_CODES order.
        for (int i = 0; i < days.getChildCount(); i++) {
            ((AppCompatTextView) days.getChildAt(i)).setTextColor(DAY_CODES[i].equals(code) ? MainActivity.accentColor : MainActivity.textColor);
        }
        LinearLayout slotsLayout = rootView.findViewById(R.id.planning_slots_layout);
        slotsLayout.removeAllViews();
        AppCompatTextView messageView = rootView.findViewById(R.id.planning_message_textview);
        ArrayList<ScheduleItem> slots = schedule.get(code);
        boolean empty = slots == null || slots.isEmpty();
        // An empty schedule means the load failed or returned nothing, so the error text is used;
        // a loaded schedule with no slots for this day gets the empty text instead.
        messageView.setText(schedule.isEmpty() ? R.string.planning_error_msg : R.string.planning_empty_msg);
        messageView.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        for (ScheduleItem item : slots) {
            View row = inflater.inflate(R.layout.menu_row_schedule, slotsLayout, false);
            AppCompatTextView timeView = row.findViewById(R.id.schedule_row_time_textview);
            AppCompatTextView titleView = row.findViewById(R.id.schedule_row_title_textview);
            AppCompatTextView hostsView = row.findViewById(R.id.schedule_row_hosts_textview);
            timeView.setText(getString(R.string.video_planning_date_range, item.startTime, item.endTime));
            titleView.setText(item.title);
            // Hosts come comma-separated: "A,B" is shown as "A, B".
            hostsView.setText(item.hosts.replace(",", ", "));
            hostsView.setVisibility(item.hosts.isEmpty() ? View.GONE : View.VISIBLE);
            timeView.setTextColor(MainActivity.textColor);
            titleView.setTextColor(MainActivity.titleColor);
            hostsView.setTextColor(MainActivity.textColor);
            slotsLayout.addView(row);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_planning, container, false);
        LinearLayout days = rootView.findViewById(R.id.planning_days_layout);
        // getShortWeekdays is indexed by Calendar weekday numbers, and index 0 is unused.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        // Example: i=0 ("mon") reads names[2], Monday, and i=6 ("sun") reads names[7 % 7 + 1] =
        // names[1], Sunday.
        for (int i = 0; i < DAY_CODES.length; i++) {
            final String code = DAY_CODES[i];
            AppCompatTextView button = new AppCompatTextView(rootView.getContext());
            // Calendar numbers Sunday 1 to Saturday 7; the codes start on Monday
            button.setText(names[(i + 1) % 7 + 1]);
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, 24, 0, 24);
            button.setFocusable(true);
            button.setOnClickListener(view -> showDay(code));
            // Zero width with weight 1 splits the row into seven equal buttons.
            days.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Fetches only when nothing is cached; otherwise the remembered day is redrawn at once.
        if (schedule.isEmpty()) {
            String url = RadioTelveniaApplication.getInstance().getPlanning().url;
            Log.d(TAG, "GetUrl " + url);
            RadioTelveniaApplication.requestJson(url, successListener, errorListener);
        } else {
            showDay(dayCode);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume: the activity's back button is visible only while this screen is in
        // the foreground.
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("PLANNING_display");
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);
        AppCompatTextView title = getActivity().findViewById(R.id.main_textview_title);
        title.setText(R.string.menu_planning);
    }
}

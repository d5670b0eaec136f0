/*
 * Detail screen for one schedule slot. It shows the title, weekday, time range and hosts, all read
 * from the arguments that newInstance sets.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvenia.primantennafm.R;

import java.text.DateFormatSymbols;
import java.util.Arrays;

import model.ScheduleItem;

public class ScheduleDetailFragment extends Fragment {
    private static final String TAG = "ScheduleDetailFragment";
    /**
     * Sunday-first order makes index + 1 equal to the Calendar weekday number that getWeekdays is
     * indexed by.
     */
    private static final String[] DAY_CODES = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    /**
     * The slot travels in the bundle as a Serializable under "item", with the day code under
     * "day".
     */
    public static Fragment newInstance(ScheduleItem item, String dayCode) {
        ScheduleDetailFragment fragment = new ScheduleDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("item", item);
        args.putString("day", dayCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_detail, container, false);
        // requireArguments throws if the fragment was created without arguments, that is, not
        // through newInstance.
        ScheduleItem item = (ScheduleItem) requireArguments().getSerializable("item");
        // Example: "mon" is index 1 and shows getWeekdays()[2], the full name of Monday; an
        // unknown code is shown unchanged.
        String dayCode = requireArguments().getString("day");
        // The day code ("mon".."sun") is shown as the weekday name of the current locale.
        int day = Arrays.asList(DAY_CODES).indexOf(dayCode);
        ((TextView) view.findViewById(R.id.schedule_detail_title)).setText(item.title);
        ((TextView) view.findViewById(R.id.schedule_detail_day)).setText(day >= 0 ? new DateFormatSymbols().getWeekdays()[day + 1] : dayCode);
        ((TextView) view.findViewById(R.id.schedule_detail_time)).setText(getString(R.string.video_planning_date_range, item.startTime, item.endTime));
        ((TextView) view.findViewById(R.id.schedule_detail_hosts)).setText(item.hosts);
        return view;
    }
}

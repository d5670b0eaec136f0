/*
 * Turns a weekly schedule object into a map from each day key to its ordered list of slots, one
 * ScheduleItem per array entry. Every key in the input is taken as a day and must hold an array of
 * objects; otherwise getJSONArray or getJSONObject throws JSONException and no map is returned.
 * The HashMap keeps no day order, so callers look days up by key.
 */
package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One programme slot. A schedule is {"mon": [slot, ...], ..., "sun": [...]}, times "HH:mm".
 */
public class ScheduleItem implements Serializable {
    public String title, startTime, endTime, hosts;

    ScheduleItem(JSONObject o) {
        // optString gives "" for a missing field, so a slot never has null strings.
        title = o.optString("title");
        startTime = o.optString("startTime");
        endTime = o.optString("endTime");
        hosts = o.optString("hosts");
    }

    public static HashMap<String, ArrayList<ScheduleItem>> fromJson(JSONObject json) throws JSONException {
        HashMap<String, ArrayList<ScheduleItem>> days = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String day = it.next();
            JSONArray list = json.getJSONArray(day);
            ArrayList<ScheduleItem> slots = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                slots.add(new ScheduleItem(list.getJSONObject(i)));
            }
            days.put(day, slots);
        }
        return days;
    }
}

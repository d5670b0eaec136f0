/*
 * Parses a news feed JSON object into NewsItem objects, either grouped by category or flattened
 * into one list. Each item copies six string keys with optString, so any missing key becomes an
 * empty string.
 */
package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * One news item. A news feed is {"Category": [item, ...], ...}.
 */
public class NewsItem implements Serializable {
    public String title, pubDate, eventDate, description, link, imageUrl;

    NewsItem(JSONObject o) {
        title = o.optString("title");
        pubDate = o.optString("pubDate");
        eventDate = o.optString("eventDate");
        description = o.optString("description");
        link = o.optString("link");
        imageUrl = o.optString("imageUrl");
    }

    /** Items by category; includeAll adds the category "All" with every item. */
    public static TreeMap<String, ArrayList<NewsItem>> parseCategories(JSONObject json, boolean includeAll) throws JSONException {
        // The TreeMap sorts categories alphabetically, and "All" takes its place in that order
        // rather than coming first.
        TreeMap<String, ArrayList<NewsItem>> map = new TreeMap<>();
        ArrayList<NewsItem> all = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String category = it.next();
            // getJSONArray throws when a category's value is not an array, which aborts the whole
            // parse.
            JSONArray list = json.getJSONArray(category);
            ArrayList<NewsItem> items = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                items.add(new NewsItem(list.getJSONObject(i)));
            }
            map.put(category, items);
            all.addAll(items);
        }
        // The All list holds the same item objects as the categories, not copies.
        if (includeAll) map.put("All", all);
        return map;
    }

    /** Every item of the feed in one list (the news ticker); the flag changes nothing here. */
    public static ArrayList<NewsItem> fromJson(JSONObject json, boolean includeAll) throws JSONException {
        ArrayList<NewsItem> items = new ArrayList<>();
        // Passing false keeps "All" out, so no item appears twice; items come out in sorted
        // category order.
        for (ArrayList<NewsItem> list : parseCategories(json, false).values()) {
            items.addAll(list);
        }
        return items;
    }
}

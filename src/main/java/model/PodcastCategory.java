/*
 * Builds PodcastCategory objects from podcast JSON and searches them. parseCategories reads a flat
 * feed that maps categories to lists. parseCatalog reads one such feed per series and gives each
 * audio item a mediaId. search walks a catalogue for the first audio title that loosely matches a
 * query. Every string key is read with optString, so missing keys are empty strings, and nested
 * items become NewsItem2 objects.
 */
package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

/**
 * One podcast episode or show (with optional video items), plus the feed parsers.
 * Flat feed: {"Category": [item, ...]}. Catalogue: {"Series": {"Category": [item, ...]}}.
 */
public class PodcastCategory implements Serializable {
    /**
     * mediaId starts empty and is filled only by parseCatalog, so items from parseCategories keep
     * an empty id.
     */
    public String title, mediaUrl, imageUrl, author, token, mediaId = "", mediaType, videoUrl, details,
            fallbackImageUrl, description, summary, linkUrl, thumbnailUrl, shortDescription, categoryImageUrl;
    public SongInfo song;
    private final ArrayList<NewsItem2> items = new ArrayList<>();

    PodcastCategory(JSONObject o) throws JSONException {
        title = o.optString("title");
        mediaUrl = o.optString("mediaUrl");
        imageUrl = o.optString("imageUrl");
        author = o.optString("author");
        token = o.optString("token");
        mediaType = o.optString("mediaType");
        videoUrl = o.optString("videoUrl");
        details = o.optString("details");
        fallbackImageUrl = o.optString("fallbackImageUrl");
        description = o.optString("description");
        summary = o.optString("summary");
        linkUrl = o.optString("linkUrl");
        thumbnailUrl = o.optString("thumbnailUrl");
        shortDescription = o.optString("shortDescription");
        categoryImageUrl = o.optString("categoryImageUrl");
        JSONArray list = o.optJSONArray("items");
        for (int i = 0; list != null && i < list.length(); i++) {
            items.add(new NewsItem2(list.getJSONObject(i)));
        }
    }

    /** The video items of a show. */
    public ArrayList<NewsItem2> getItems() {
        return items;
    }

    public static TreeMap<String, ArrayList<PodcastCategory>> parseCategories(JSONObject json) throws JSONException {
        // A null prefix tells parse to leave mediaId unset.
        return parse(json, null);
    }

    /** mediaId of each audio item: "podcast_id~series~category~index among the audio items". */
    public static TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> parseCatalog(JSONObject json) throws JSONException {
        TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> catalog = new TreeMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String series = it.next();
            // getJSONObject throws when a series value is not an object, which aborts the whole
            // catalogue.
            catalog.put(series, parse(json.getJSONObject(series), "podcast_id~" + series + "~"));
        }
        return catalog;
    }

    private static TreeMap<String, ArrayList<PodcastCategory>> parse(JSONObject json, String idPrefix) throws JSONException {
        TreeMap<String, ArrayList<PodcastCategory>> map = new TreeMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String category = it.next();
            JSONArray list = json.getJSONArray(category);
            ArrayList<PodcastCategory> podcasts = new ArrayList<>();
            // audioIndex counts only non-video items and restarts at 0 in each category. For
            // example, the entries audio, video, audio in series "S" and category "C" get
            // "podcast_id~S~C~0", no id, and "podcast_id~S~C~1".
            int audioIndex = 0;
            for (int i = 0; i < list.length(); i++) {
                PodcastCategory podcast = new PodcastCategory(list.getJSONObject(i));
                // mediaType is never null here because optString returns an empty string for a
                // missing key, and an empty type counts as audio.
                if (idPrefix != null && !podcast.mediaType.contains("video")) {
                    podcast.mediaId = idPrefix + category + "~" + audioIndex++;
                }
                podcasts.add(podcast);
            }
            map.put(category, podcasts);
        }
        return map;
    }

    /** True when one text contains the other, ignoring case, punctuation and spacing. */
    public static boolean fuzzyMatches(String query, String candidate) {
        String q = normalize(query);
        String c = normalize(candidate);
        // Empty text on either side never matches, so a blank query finds nothing. For example,
        // "The Morning Show!" normalizes to "the morning show", which contains the query
        // "morning".
        return !q.isEmpty() && !c.isEmpty() && (c.contains(q) || q.contains(c));
    }

    private static String normalize(String text) {
        // Each run of characters other than letters and digits collapses to one space, and the
        // ends are trimmed.
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** The first audio episode whose title matches the query, or null. */
    public static PodcastCategory search(TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> catalog, String query) {
        // TreeMap order makes the first match predictable: series first, then category, both
        // alphabetically, then list order.
        for (TreeMap<String, ArrayList<PodcastCategory>> series : catalog.values()) {
            for (ArrayList<PodcastCategory> podcasts : series.values()) {
                for (PodcastCategory podcast : podcasts) {
                    if (!podcast.mediaType.contains("video") && fuzzyMatches(query, podcast.title)) {
                        return podcast;
                    }
                }
            }
        }
        return null;
    }
}

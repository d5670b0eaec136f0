/*
 * Holds one song's metadata, built from server JSON or through Builder, and keeps a favourites
 * list in a private SharedPreferences file under the key "songs", in the same {"songs": [...]}
 * shape that parseList reads. Each favourites operation loads the whole list with getFavorites,
 * finds the song by exact artist and title, and writes the whole list back through save. Nothing
 * is cached, so every call reads the preferences again.
 */
package model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A song and its metadata. Favourites are kept in SharedPreferences as a JSON array.
 */
public class SongInfo implements Serializable, Cloneable {
    private static final String TAG = "SongInfo";
    private static final String PREFS = "favorites";

    public String artist = "", title = "", coverUrl = "", album = "", year = "", label = "", movements = "",
            performers = "", position = "", radioDate = "";
    public boolean shareable;

    /**
     * Reads the metadata-provider answer (fromProvider) or a song-info answer; both are the same
     * flat object. Returns null when neither artist nor title is set.
     */
    public static SongInfo fromJson(JSONObject json, boolean fromProvider) throws JSONException {
        SongInfo song = new SongInfo();
        // artist and title are required keys: getString throws JSONException when either is
        // missing, while every other field falls back to "".
        song.artist = json.getString("artist");
        song.title = json.getString("title");
        song.coverUrl = json.optString("coverUrl");
        song.album = json.optString("album");
        song.year = json.optString("year");
        song.label = json.optString("label");
        song.movements = json.optString("movements");
        song.performers = json.optString("performers");
        song.position = json.optString("position");
        song.radioDate = json.optString("radioDate");
        song.shareable = true;
        // A song with both artist and title empty counts as no song; parseList drops these, so a
        // list of three entries with one blank entry gives two songs.
        return song.artist.isEmpty() && song.title.isEmpty() ? null : song;
    }

    /** The last songs list: {"songs": [song, ...]}. */
    public static ArrayList<SongInfo> parseList(JSONObject json) throws JSONException {
        ArrayList<SongInfo> songs = new ArrayList<>();
        JSONArray list = json.getJSONArray("songs");
        for (int i = 0; i < list.length(); i++) {
            SongInfo song = fromJson(list.getJSONObject(i), false);
            if (song != null) songs.add(song);
        }
        return songs;
    }

    public SongInfo withCoverUrl(String url) {
        try {
            // Object.clone makes a field-for-field copy, so the original keeps its cover URL; the
            // catch cannot run while the class implements Cloneable.
            SongInfo song = (SongInfo) clone();
            song.coverUrl = url;
            return song;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ArrayList<SongInfo> getFavorites(Context context) {
        ArrayList<SongInfo> songs = new ArrayList<>();
        try {
            // The songs are added only after the whole parse succeeds, so a stored value that
            // fails to parse yields an empty list rather than a partial one.
            songs.addAll(parseList(new JSONObject(prefs(context).getString("songs", "{\"songs\":[]}"))));
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return songs;
    }

    public boolean isFavorite() {
        // Uses the application context, so it can be called where no Context is at hand.
        return indexIn(getFavorites(RadioTelveniaApplication.getAppContext())) >= 0;
    }

    /** Returns false when the song is a favourite already. */
    public boolean addToFavorites(Context context) {
        ArrayList<SongInfo> songs = getFavorites(context);
        // Matching is case-sensitive on both fields, so "Song" and "song" by the same artist are
        // stored as two favourites.
        if (indexIn(songs) >= 0) return false;
        songs.add(this);
        save(context, songs);
        return true;
    }

    public boolean removeFromFavorites(Context context) {
        ArrayList<SongInfo> songs = getFavorites(context);
        int index = indexIn(songs);
        if (index < 0) return false;
        songs.remove(index);
        save(context, songs);
        return true;
    }

    private int indexIn(ArrayList<SongInfo> songs) {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).artist.equals(artist) && songs.get(i).title.equals(title)) return i;
        }
        return -1;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void save(Context context, ArrayList<SongInfo> songs) {
        JSONArray list = new JSONArray();
        try {
            for (SongInfo s : songs) {
                // The shareable flag is not written; songs read back go through fromJson, which
                // sets it to true.
                list.put(new JSONObject().put("artist", s.artist).put("title", s.title).put("coverUrl", s.coverUrl)
                        .put("album", s.album).put("year", s.year).put("label", s.label).put("movements", s.movements)
                        .put("performers", s.performers).put("position", s.position).put("radioDate", s.radioDate));
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following getFavorites already sees the new list; on a
            // JSONException nothing is written.
            prefs(context).edit().putString("songs", new JSONObject().put("songs", list).toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static class Builder {
        /**
         * build hands out this same instance, so setters called after build still change the
         * returned song; shareable stays false.
         */
        private final SongInfo song = new SongInfo();

        public static Builder create(String artist, String title) {
            Builder builder = new Builder();
            builder.song.artist = artist;
            builder.song.title = title;
            return builder;
        }

        public Builder setCoverUrl(String url) {
            song.coverUrl = url;
            return this;
        }

        public SongInfo build() {
            return song;
        }
    }
}

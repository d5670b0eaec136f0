/*
 * Parses the station configuration JSON once into channel lists, a section map, settings, graphics
 * and layout values, keeping the raw object for values read on demand. fromJson splits channels by
 * type, then builds the combined list with all audio channels before all video channels, which
 * getDefaultChannel relies on. The getters hand out the live lists, map and Settings object, so
 * callers that change them change the shared configuration. The three bitmaps are decoded on first
 * request and reused afterwards.
 */
package model;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The whole station: channels, sections, settings, graphics and remote values (res/raw/station_config.json).
 */
public class StationConfig {
    /**
     * Static, so the chosen channel is shared by all StationConfig instances and stays null until
     * setCurrentChannel is called.
     */
    private static AppConfig currentChannel;

    public Settings settings;
    private JSONObject json;
    private Graphics graphics;
    private LayoutSettings layoutSettings;
    private final ArrayList<AppConfig> audioChannels = new ArrayList<>();
    private final ArrayList<AppConfig> videoChannels = new ArrayList<>();
    private final ArrayList<AppConfig> channels = new ArrayList<>();
    private final HashMap<String, AppConfig> sections = new HashMap<>();
    private Bitmap logoBitmap, videoPlaceholder, defaultCover;

    public static class Settings {
        public String shareUrl, videoShareUrl, songInfoEnabled, whatsappNumber, websiteUrl, privacyUrl, cookieUrl, brandMode;
        private final JSONObject json;

        Settings(JSONObject o) {
            // The raw object is kept so fromJson and the flag getters can read keys that have no
            // field, such as dashboardType and favoritesEnabled.
            json = o;
            shareUrl = o.optString("shareUrl");
            videoShareUrl = o.optString("videoShareUrl");
            songInfoEnabled = o.optString("songInfoEnabled");
            whatsappNumber = o.optString("whatsappNumber");
            websiteUrl = o.optString("websiteUrl");
            privacyUrl = o.optString("privacyUrl");
            cookieUrl = o.optString("cookieUrl");
            brandMode = o.optString("brandMode");
        }

        public JSONObject getJson() {
            return json;
        }
    }

    public static class Graphics {
        public String theme;
        public Integer logoRotation;
        private final JSONObject colors;

        Graphics(JSONObject o) throws JSONException {
            theme = o.optString("theme");
            // optInt yields 0 when the key is absent or not a number.
            logoRotation = o.optInt("logoRotation");
            // "colors" is required; fromJson fails with JSONException without it.
            colors = o.getJSONObject("colors");
        }

        public int getColor(String name) {
            // A missing name gives black; a value Color.parseColor cannot read throws
            // IllegalArgumentException.
            return Color.parseColor(colors.optString(name, "#000000"));
        }
    }

    public static class LayoutSettings {
        public int dashboardType;
        public int menuStyle;
    }

    public static StationConfig fromJson(JSONObject json) throws JSONException {
        StationConfig config = new StationConfig();
        config.json = json;
        JSONArray list = json.getJSONArray("channels");
        for (int i = 0; i < list.length(); i++) {
            // Only the exact type "VideoLive" makes a video channel; any other type, including an
            // unknown one, goes to the audio list.
            AppConfig channel = new AppConfig(list.getJSONObject(i));
            (channel.type.equals("VideoLive") ? config.videoChannels : config.audioChannels).add(channel);
        }
        config.channels.addAll(config.audioChannels);
        config.channels.addAll(config.videoChannels);
        // Sections are optional: without the object, or with an empty one (names() then gives
        // null), the map stays empty and getSection returns null for every key.
        JSONObject sections = json.optJSONObject("sections");
        JSONArray keys = sections == null ? null : sections.names();
        for (int i = 0; keys != null && i < keys.length(); i++) {
            config.sections.put(keys.getString(i), new AppConfig(sections.getJSONObject(keys.getString(i))));
        }
        // settings and graphics are required; a missing one aborts parsing with JSONException.
        config.settings = new Settings(json.getJSONObject("settings"));
        config.graphics = new Graphics(json.getJSONObject("graphics"));
        config.layoutSettings = new LayoutSettings();
        // Both layout values come from the settings object and default to 0.
        config.layoutSettings.dashboardType = config.settings.json.optInt("dashboardType");
        config.layoutSettings.menuStyle = config.settings.json.optInt("menuStyle");
        return config;
    }

    public static void setCurrentChannel(AppConfig channel) {
        currentChannel = channel;
    }

    public static AppConfig getCurrentChannel() {
        return currentChannel;
    }

    /** Section by key ("news", "podcast", "videoPodcast", "html", "jsonFeed1", ...), null when absent. */
    public AppConfig getSection(String key) {
        return sections.get(key);
    }

    public ArrayList<AppConfig> getChannels() {
        return channels;
    }

    public ArrayList<AppConfig> getAudioChannels() {
        return audioChannels;
    }

    public ArrayList<AppConfig> getVideoChannels() {
        return videoChannels;
    }

    public AppConfig getDefaultChannel() {
        // Throws IndexOutOfBoundsException when the config has no channels; otherwise it is the
        // first audio channel, or the first video channel when there is no audio.
        return channels.get(0);
    }

    public boolean hasAudioChannel() {
        return !audioChannels.isEmpty();
    }

    public String getStationName() {
        return json.optString("name");
    }

    public String getCoverUrl() {
        return json.optString("coverUrl");
    }

    public boolean isFavoritesEnabled() {
        return settings.json.optBoolean("favoritesEnabled");
    }

    public boolean isNotificationEnabled() {
        return settings.json.optBoolean("notificationEnabled");
    }

    public Graphics getGraphics() {
        return graphics;
    }

    public LayoutSettings getLayoutSettings() {
        return layoutSettings;
    }

    /** The values util.RemoteConfig hands out. */
    public JSONObject getRemote() {
        return json.optJSONObject("remote");
    }

    public Bitmap getLogoBitmap() {
        // A null decode result is not kept, so decoding is tried again on the next call.
        if (logoBitmap == null) logoBitmap = AppConfig.decodeDrawable(json.optString("logo"));
        return logoBitmap;
    }

    public Bitmap getVideoPlaceholder() {
        if (videoPlaceholder == null) videoPlaceholder = AppConfig.decodeDrawable(json.optString("videoPlaceholder"));
        return videoPlaceholder;
    }

    public Bitmap getDefaultCover() {
        if (defaultCover == null) defaultCover = AppConfig.decodeDrawable(json.optString("defaultCover"));
        return defaultCover;
    }
}

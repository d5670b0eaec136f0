/*
 * Builds service URLs by filling format templates from the config's "remote" object with
 * URL-encoded arguments, and reads switches from that object. It is looked up again on every call,
 * so edits to it apply at once. A missing config or object behaves as empty: templates become ""
 * and switches false.
 */
package util;

import android.net.Uri;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONObject;

import model.AppConfig;

/**
 * URLs and switches from the "remote" object of the station config.
 */
public class RemoteConfig {
    private static JSONObject remote() {
        JSONObject remote = RadioTelveniaApplication.getConfig() == null ? null : RadioTelveniaApplication.getConfig().getRemote();
        return remote != null ? remote : new JSONObject();
    }

    private static String encode(String value) {
        return value == null ? "" : Uri.encode(value);
    }

    public static String getSongInfoUrl(String artist, String title, String provider) {
        // Arguments go in the order artist, title, provider, so a template can use %1$s to %3$s;
        // Uri.encode turns "Tom & Jerry" into "Tom%20%26%20Jerry", and null becomes "".
        return String.format(remote().optString("songInfoUrl"), encode(artist), encode(title), encode(provider));
    }

    public static String getShareUrl(String stationId, String artist, String title, String coverUrl) {
        return String.format(remote().optString("shareUrl"), encode(stationId), encode(artist), encode(title), encode(coverUrl));
    }

    public static String getShortenerUrl(String base64) {
        return String.format(remote().optString("shortenerUrl"), encode(base64));
    }

    public static String getStreamUrl(AppConfig channel) {
        return channel.streamUrl;
    }

    public static String getVastTagUrl() {
        return remote().optString("vastTagUrl");
    }

    public static String getString(String key) {
        JSONObject strings = remote().optJSONObject("strings");
        // Gives null, not "", when the "strings" object or the key is missing.
        return strings == null ? null : strings.optString(key, null);
    }

    public static boolean isEnabled() {
        return remote().optBoolean("enabled");
    }

    public static boolean isVastEnabled() {
        return remote().optBoolean("vastEnabled");
    }

    public static boolean isVideoPauseEnabled() {
        return remote().optBoolean("videoPauseEnabled");
    }
}

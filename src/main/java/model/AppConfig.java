/*
 * Holds one JSON object of the station config, used either as a channel or as a section or feed,
 * with one field per known key. The constructor copies every key with optString or optBoolean, so
 * missing keys become empty strings or false. It also turns the items array into DashboardItem
 * objects. Logo and background bitmaps are decoded from the drawable resources named in the JSON
 * only when first requested, and are then kept on the instance.
 */
package model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One live channel or one section/feed of the station config. Every key is optional.
 */
public class AppConfig implements Serializable {
    // channel role
    public String name, type, streamUrl, subtitle, metadataProviderUrl, songInfoProvider, newsUrl,
            scheduleUrl, infoUrl, coverUrl, background;
    public boolean metadataEnabled, coversEnabled, hideLogo;
    // section and feed role
    public String url, title, displayType, podcastUrl, podcastVideoUrl, lastSongsUrl;
    public boolean useGridLayout, podcastGrid, gridLayout;

    private final String logo, backgroundImage, facebookId, facebookUrl, tiktokUrl, twitterUrl, youtubeUrl, instagramUrl;
    private final ArrayList<DashboardItem> dashboardItems = new ArrayList<>();
    /**
     * These are transient because Bitmap is not Serializable. After deserialization both are null,
     * and they are decoded again on the next getter call.
     */
    private transient Bitmap logoBitmap, backgroundBitmap;

    public AppConfig(JSONObject o) throws JSONException {
        name = o.optString("name");
        type = o.optString("type");
        streamUrl = o.optString("streamUrl");
        subtitle = o.optString("subtitle");
        metadataProviderUrl = o.optString("metadataProviderUrl");
        songInfoProvider = o.optString("songInfoProvider");
        newsUrl = o.optString("newsUrl");
        scheduleUrl = o.optString("scheduleUrl");
        infoUrl = o.optString("infoUrl");
        coverUrl = o.optString("coverUrl");
        background = o.optString("background");
        metadataEnabled = o.optBoolean("metadataEnabled");
        coversEnabled = o.optBoolean("coversEnabled");
        hideLogo = o.optBoolean("hideLogo");
        url = o.optString("url");
        title = o.optString("title");
        displayType = o.optString("displayType");
        podcastUrl = o.optString("podcastUrl");
        podcastVideoUrl = o.optString("podcastVideoUrl");
        lastSongsUrl = o.optString("lastSongsUrl");
        useGridLayout = o.optBoolean("useGridLayout");
        podcastGrid = o.optBoolean("podcastGrid");
        gridLayout = o.optBoolean("gridLayout");
        logo = o.optString("logo");
        backgroundImage = o.optString("backgroundImage");
        facebookId = o.optString("facebookId");
        facebookUrl = o.optString("facebookUrl");
        tiktokUrl = o.optString("tiktokUrl");
        twitterUrl = o.optString("twitterUrl");
        youtubeUrl = o.optString("youtubeUrl");
        instagramUrl = o.optString("instagramUrl");
        JSONArray items = o.optJSONArray("items");
        // A missing items array leaves the list empty. An entry that is not an object makes
        // getJSONObject throw a JSONException out of the constructor.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Each entry keeps only its id, type and label; any other keys of the item are
            // ignored.
            dashboardItems.add(DashboardItem.Builder.withId(item.optString("id"))
                    .withType(item.optString("type")).withLabel(item.optString("label")).build());
        }
    }

    /** Decodes the drawable resource of that name, or null when there is none. */
    static Bitmap decodeDrawable(String name) {
        Context ctx = RadioTelveniaApplication.getAppContext();
        // getIdentifier returns 0 when no drawable has that name, which gives null instead of a
        // decode.
        int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        return id == 0 ? null : BitmapFactory.decodeResource(ctx.getResources(), id);
    }

    public Bitmap getLogo() {
        // A null result is not remembered, so a name with no drawable is looked up again on every
        // call.
        if (logoBitmap == null) logoBitmap = decodeDrawable(logo);
        return logoBitmap;
    }

    public Bitmap getBackground() {
        if (backgroundBitmap == null) backgroundBitmap = decodeDrawable(backgroundImage);
        return backgroundBitmap;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getTiktokUrl() {
        return tiktokUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }

    /**
     * This is the live list, not a copy, so a change made by one caller is seen by every holder of
     * this config.
     */
    public ArrayList<DashboardItem> getDashboardItems() {
        return dashboardItems;
    }
}

/*
 * Reads the bundled station config JSON into a StationConfig when the process starts, and exposes
 * it through static and instance accessors. initState tells other code whether loading is still
 * running, has finished, or has failed. The accessors that read config assume DONE, because config
 * stays null after an error. The class also owns one lazily built Volley RequestQueue that
 * requestJson and requestString share, and it logs analytics events.
 */
package com.telvenia.radioxdevel;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.telvenia.primantennafm.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import model.AppConfig;
import model.PodcastCategory;
import model.StationConfig;

/**
 * Loads the station config at start and gives access to it, to Volley requests and to analytics.
 */
public class RadioTelveniaApplication extends Application {
    private static final String TAG = "RadioTelveniaApp";

    public enum InitState { LOADING, DONE, ERROR }

    public static InitState initState = InitState.LOADING;
    public static PodcastCategory currentPodcast;

    private static RadioTelveniaApplication instance;
    private static Context appContext;
    private static StationConfig config;
    private static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        initState = InitState.LOADING;
        // instance and appContext are set before the config is read, so getAppContext already
        // works during parsing and afterwards, for example in AppConfig.decodeDrawable.
        instance = this;
        appContext = getApplicationContext();
        try (InputStream in = getResources().openRawResource(R.raw.station_config)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the raw resource in 8 KB chunks until read returns -1 at the end of the
            // stream. The whole buffer is then decoded as UTF-8 in one piece, so a multibyte
            // character is never split across chunks.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            config = StationConfig.fromJson(new JSONObject(out.toString("UTF-8")));
            initState = InitState.DONE;
        } catch (Exception e) {
            Log.e(TAG, "station config not loaded", e);
            initState = InitState.ERROR;
        }
    }

    public static RadioTelveniaApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static StationConfig getConfig() {
        return config;
    }

    public AppConfig getCurrentConfig() {
        // When StationConfig.getCurrentChannel returns null, the config's default channel is
        // returned instead.
        AppConfig current = StationConfig.getCurrentChannel();
        return current != null ? current : config.getDefaultChannel();
    }

    public ArrayList<AppConfig> getChannels() {
        return config.getChannels();
    }

    public AppConfig getNews() {
        // Each section getter looks up one fixed key in the config, such as "news"; what a missing
        // key yields is up to StationConfig.getSection.
        return config.getSection("news");
    }

    public AppConfig getPodcastSection() {
        return config.getSection("podcast");
    }

    public AppConfig getVideoPodcastSection() {
        return config.getSection("videoPodcast");
    }

    public AppConfig getHtmlSection() {
        return config.getSection("html");
    }

    public AppConfig getJsonFeed1() {
        return config.getSection("jsonFeed1");
    }

    public AppConfig getJsonFeed2() {
        return config.getSection("jsonFeed2");
    }

    public AppConfig getPlanning() {
        return config.getSection("planning");
    }

    public AppConfig getLastSongs() {
        return config.getSection("lastSongs");
    }

    public AppConfig getDashboardConfig() {
        return config.getSection("dashboard");
    }

    public StationConfig.LayoutSettings getLayoutSettings() {
        return config.getLayoutSettings();
    }

    public boolean isUserAreaEnabled() {
        // optBoolean reads false when the key is absent, so both user-area flags default to off.
        return config.settings.getJson().optBoolean("userAreaEnabled");
    }

    public boolean isUserRegistered() {
        return config.settings.getJson().optBoolean("userRegistered");
    }

    public Bitmap getCoverBitmap() {
        return config.getDefaultCover();
    }

    public Bitmap getDefaultBitmap() {
        return config.getDefaultCover();
    }

    public Bitmap getDefaultCover() {
        return config.getDefaultCover();
    }

    public Bitmap getLogoBitmap() {
        return config.getLogoBitmap();
    }

    /**
     * One helper returns the width in physical pixels and the other in dp. Both need the
     * appContext that onCreate sets.
     */
    public static int getScreenWidth() {
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenWidthDp() {
        return appContext.getResources().getConfiguration().screenWidthDp;
    }

    // No analytics library is bundled: events go to the log.
    public static void logEvent(String name) {
        Log.i(TAG, "event " + name);
    }

    public static void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + " " + params);
    }

    public static void requestJson(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Both helpers queue a GET request on the shared queue, and Volley delivers the listener
        // callbacks on the main thread.
        getRequestQueue().add(new JsonObjectRequest(url, listener, errorListener));
    }

    public static void requestString(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        getRequestQueue().add(new StringRequest(url, listener, errorListener));
    }

    /**
     * The method is synchronized so that two first calls from different threads build only one
     * queue. That queue is started once and then reused for the life of the process. Responses are
     * cached on disk in a "volley" folder under the app's cache directory.
     */
    private static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new DiskBasedCache(new File(appContext.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }
}

/*
 * Holds the title, image URL and video URL of one video entry, each an empty string when its key
 * is missing.
 */
package model;

import org.json.JSONObject;

import java.io.Serializable;

/** One video item of a podcast show. */
public class NewsItem2 implements Serializable {
    public String title, imageUrl, videoUrl;

    NewsItem2(JSONObject o) {
        title = o.optString("title");
        imageUrl = o.optString("imageUrl");
        videoUrl = o.optString("videoUrl");
    }
}

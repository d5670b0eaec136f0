/*
 * Static helpers shared by the screens: a rounded-corner image transformation, dp conversion,
 * rounded card backgrounds, package and network checks, HTML-to-text, lenient JSON parsing, local
 * bitmap loading and snackbars. None keeps state between calls; the drawable helpers read
 * MainActivity.cardBackgroundColor each time they run.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Transformation;
import com.telvenia.radioxdevel.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small static helpers: drawables, conversions, JSON, network state and images.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";

    /**
     * A single stateless instance is shared; the fixed key lets Picasso cache the rounded result
     * apart from the plain image.
     */
    private static final Transformation ROUNDED_CORNERS = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            // The radius is 6% of the shorter side: a 200 by 100 pixel image gets 6-pixel corners.
            float radius = Math.min(source.getWidth(), source.getHeight()) * 0.06f;
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
            // Picasso expects a transformation that returns a new bitmap to recycle the source;
            // the source must not be used after this.
            source.recycle();
            return output;
        }

        @Override
        public String key() {
            return "rounded_corners";
        }
    };

    public static Transformation getImageTransformation() {
        return ROUNDED_CORNERS;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Drawable getMenuItemBackground() {
        return roundedRect(MainActivity.cardBackgroundColor);
    }

    public static Drawable createCardBackground() {
        return roundedRect(MainActivity.cardBackgroundColor);
    }

    private static Drawable roundedRect(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Uses the system display density instead of a Context, giving an 8 dp radius; each call
        // builds a new drawable, so views never share one.
        drawable.setCornerRadius(8 * Resources.getSystem().getDisplayMetrics().density);
        return drawable;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isGif(String url) {
        // The query is cut off before the check, so "a.GIF?w=2" counts as a GIF; a null URL gives
        // false.
        return url != null && url.toLowerCase().split("\\?")[0].endsWith(".gif");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports false when the service or an active network is missing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String htmlToText(String html) {
        return html == null ? "" : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    public static JSONObject parseJson(String text) {
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                Log.e(TAG, "parseJson " + e);
            }
        }
        // Never returns null: null or invalid text gives an empty object, and the parse error is
        // logged.
        return new JSONObject();
    }

    // Decodes only local files; remote covers are not fetched here (callers run on the main thread).
    public static Bitmap loadBitmap(String url) {
        if (url == null || url.isEmpty()) return null;
        Uri uri = Uri.parse(url);
        // A URL with no scheme, such as "/data/cover.png", is used as a path directly, and "file:"
        // URIs use their path; any other scheme returns null, and decodeFile gives null when the
        // file cannot be decoded.
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) return null;
        return BitmapFactory.decodeFile(uri.getPath());
    }

    public static void showSnackbar(Context context, View anchor, String message) {
        Snackbar.make(anchor, message, Snackbar.LENGTH_LONG).show();
    }
}

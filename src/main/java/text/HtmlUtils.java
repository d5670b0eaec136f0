/*
 * Turns possibly HTML-marked text into a single line of display text.
 */
package text;

import android.text.Html;

/**
 * Normalizes text for display.
 */
public class HtmlUtils {

    // Decodes HTML, collapses whitespace and capitalizes the first letter ("lunedì 3 marzo" -> "Lunedì 3 marzo").
    public static String normalize(String text) {
        if (text == null) return "";
        // Runs of whitespace, including the newlines fromHtml emits for paragraphs, become single
        // spaces before trimming.
        String s = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("\\s+", " ").trim();
        // The empty check keeps substring from throwing on text that decodes to nothing, such as
        // "<br>".
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
    }
}

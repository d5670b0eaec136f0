/*
 * Normalizes raw artist or title fragments into plain display text.
 */
package text;

import android.text.Html;

/**
 * Cleans artist and title parts cut out of stream tags.
 */
public class StringCleaner {

    // Returns "" for null. Trims, drops a trailing "';", stray separators at both ends and paired
    // surrounding quotes, and decodes HTML entities ("Tom &amp; Jerry" -> "Tom & Jerry").
    public static String clean(String text) {
        if (text == null) return "";
        String s = text.trim();
        // Checked before the separator strip, which would remove the ";" but leave the quote
        // behind.
        if (s.endsWith("';")) s = s.substring(0, s.length() - 2);
        s = s.replaceAll("^[\\s~;|-]+|[\\s~;|-]+$", "");
        // Example: " - \"Hello\" ~" is trimmed, stripped to "\"Hello\"" and unquoted to "Hello"; a
        // lone quote character is kept because the length must exceed one.
        if (s.length() > 1 && (s.charAt(0) == '"' || s.charAt(0) == '\'') && s.charAt(s.length() - 1) == s.charAt(0)) {
            s = s.substring(1, s.length() - 1).trim();
        }
        if (s.indexOf('&') >= 0) {
            s = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        }
        return s;
    }
}

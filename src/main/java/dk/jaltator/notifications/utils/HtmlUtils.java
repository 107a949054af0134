/*
 * Turns HTML text into plain text, using the API form that suits the device's Android version.
 */
package dk.jaltator.notifications.utils;

import android.os.Build;
import android.text.Html;

public final class HtmlUtils {
    private HtmlUtils() {}

    /** The text with its HTML markup and entities resolved. */
    @SuppressWarnings("deprecation")
    public static String fromHtml(String html) {
        // On Android N and later the call with a mode flag is used; older releases only offer the
        // one-argument form. Example: "Come &amp; play" becomes "Come & play".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        return Html.fromHtml(html).toString();
    }
}

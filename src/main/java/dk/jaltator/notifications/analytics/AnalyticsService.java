/*
 * Sends one JSON event for each received notification to a backend whose URL comes from
 * application meta-data. sendEvent resolves the URL and builds the body on the caller's thread. It
 * then queues the POST on one background thread that all instances share, so requests run one at a
 * time in the order they were submitted. The callback fires on that background thread. It calls
 * onSuccess only when the URL resolved and the answer was 2xx.
 */
package dk.jaltator.notifications.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dk.jaltator.notifications.logging.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Reports a received notification to the analytics backend, whose URL is the application meta-data
 * {@code dk.jaltator.notifications.ANALYTICS_URL}. The request runs off the calling thread.
 */
public class AnalyticsService {

    private static final String META_DATA_ANALYTICS_URL = "dk.jaltator.notifications.ANALYTICS_URL";
    /**
     * All instances share this single thread, so events go out in call order and one slow request
     * holds back the ones queued after it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public interface AnalyticsCallback {
        void onSuccess();

        void onFailure();
    }

    public void sendEvent(Context context, String platform, String notificationId, String installId,
                          final AnalyticsCallback callback) {
        // The URL is resolved before the work is queued. A missing package or meta-data key yields
        // null, and the task then reports onFailure without sending any request.
        final String url = resolveUrl(context);
        Map<String, Object> event = new HashMap<>();
        event.put("platform", platform);
        event.put("notificationId", notificationId);
        event.put("installId", installId);
        // Example, as the tests send it: platform ANDROID, notificationId n-1 and installId i-1,
        // encoded as a UTF-8 JSON object.
        final byte[] body = new JSONObject(event).toString().getBytes(StandardCharsets.UTF_8);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Short-circuit: with no URL, post is never called.
                if (url != null && post(url, body)) {
                    // Both callbacks run on the executor thread, not the main thread, so a caller
                    // that touches UI must switch threads itself.
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    /** True for a 2xx answer; an I/O error or any other answer is a failure. */
    private static boolean post(String url, byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int code = connection.getResponseCode();
                // Example: 204 counts as success, while 304 or 500 counts as failure.
                return code >= 200 && code < 300;
            } finally {
                // Runs after a success, after a non-2xx answer, and after an exception thrown
                // while writing the body.
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any exception, including a malformed URL, is logged and turned into false, so the
            // queued task itself never throws.
            Logger.error("Analytics request to " + url + " failed", e);
            return false;
        }
    }

    private static String resolveUrl(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns null both when there is no meta-data bundle and when the bundle lacks the
            // key.
            return appInfo.metaData != null ? appInfo.metaData.getString(META_DATA_ANALYTICS_URL) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

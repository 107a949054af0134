/*
 * Holds a push payload parsed from JSON and writes it back as JSON. from reads six optional string
 * fields and a flat map named data, and toJson writes the same keys back. Values inside data
 * always come back as strings.
 */
package dk.jaltator.notifications.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A push notification's payload, as sent in the message's "notification" data field. */
public class Notification {
    public String id;
    public String installId;
    public String title;
    public String body;
    public String header;
    public String imageUrl;
    /**
     * Starts empty and is never replaced, so it is non-null on every instance. Its values are
     * always strings.
     */
    public Map<String, String> data = new HashMap<>();

    /** Reads a payload; null for text that is not a JSON object. */
    public static Notification from(String json) {
        // Null input returns null without parsing.
        if (json == null) return null;
        try {
            JSONObject object = new JSONObject(json);
            Notification notification = new Notification();
            // A null fallback leaves a missing key as null rather than an empty string.
            notification.id = object.optString("id", null);
            notification.installId = object.optString("installId", null);
            notification.title = object.optString("title", null);
            notification.body = object.optString("body", null);
            notification.header = object.optString("header", null);
            notification.imageUrl = object.optString("imageUrl", null);
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Non-string values are stored as text. For example, {"level":12} gives "12".
                    notification.data.put(key, data.optString(key));
                }
            }
            return notification;
        } catch (JSONException e) {
            // Malformed text, such as "{not json", ends here as null. So does JSON whose top level
            // is not an object.
            return null;
        }
    }

    public String toJson() {
        Map<String, Object> json = new HashMap<>();
        json.put("id", id);
        json.put("installId", installId);
        json.put("title", title);
        json.put("body", body);
        json.put("header", header);
        json.put("imageUrl", imageUrl);
        // data is written as a nested object, not as a string.
        json.put("data", new JSONObject(data));
        return new JSONObject(json).toString();
    }

    public boolean containsImageUrl() {
        // An empty string counts as no image, the same as null.
        return imageUrl != null && !imageUrl.isEmpty();
    }

    public String getImageUrl() {
        return imageUrl;
    }
}

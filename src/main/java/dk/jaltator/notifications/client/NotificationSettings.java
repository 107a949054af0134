/*
 * Carries an authorization status code and the on/off state of each notification channel, and
 * writes them as {"authorizationStatus":n,"channels":{...}}.
 */
package dk.jaltator.notifications.client;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Authorization status (0 = not yet asked, 1 = authorized, 2 = denied) and each channel's on/off. */
public class NotificationSettings {
    private final int authorizationStatus;
    private final Map<String, Boolean> channels;

    public NotificationSettings(int authorizationStatus, Map<String, Boolean> channels) {
        this.authorizationStatus = authorizationStatus;
        // The map is stored as given, not copied, so later changes the caller makes to it appear
        // in toJson.
        this.channels = channels;
    }

    public String toJson() {
        Map<String, Object> json = new HashMap<>();
        json.put("authorizationStatus", authorizationStatus);
        json.put("channels", new JSONObject(channels));
        return new JSONObject(json).toString();
    }
}

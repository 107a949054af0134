// Stand-in for the Firebase Cloud Messaging client's message (com.google.firebase.messaging.RemoteMessage),
// whose server can't be reached from here: the host builds one with its Builder and hands it to the service.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String to;
    private final String messageId;
    private final Map<String, String> data;
    private final long sentTime;

    private RemoteMessage(Builder builder) {
        to = builder.to;
        messageId = builder.messageId;
        data = new HashMap<>(builder.data);
        sentTime = System.currentTimeMillis();
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * In this stub the sender, type and collapse key are always null and the TTL is always 0,
     * while the real class reports the values the received message carries.
     */
    public String getFrom() {
        return null;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return null;
    }

    public String getTo() {
        return to;
    }

    public String getCollapseKey() {
        return null;
    }

    public long getSentTime() {
        return sentTime;
    }

    public int getTtl() {
        return 0;
    }

    public static class Builder {
        private final String to;
        private final Map<String, String> data = new HashMap<>();
        private String messageId;

        public Builder(String to) {
            this.to = to;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(this);
        }
    }
}

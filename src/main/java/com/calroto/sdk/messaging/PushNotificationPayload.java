/*
 * The title and text of the push notification that announces a message to recipients who are away.
 */
package com.calroto.sdk.messaging;

public class PushNotificationPayload {
    private final String title;
    private final String text;

    private PushNotificationPayload(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public static class Builder {
        private String title;
        private String text;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public PushNotificationPayload build() {
            return new PushNotificationPayload(title, text);
        }
    }
}

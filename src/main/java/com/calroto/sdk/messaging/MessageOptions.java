/*
 * How a message is sent: the push notification that announces it.
 */
package com.calroto.sdk.messaging;

public class MessageOptions {
    private PushNotificationPayload defaultPushNotificationPayload;

    public MessageOptions defaultPushNotificationPayload(PushNotificationPayload payload) {
        this.defaultPushNotificationPayload = payload;
        return this;
    }

    public PushNotificationPayload getDefaultPushNotificationPayload() {
        return defaultPushNotificationPayload;
    }
}

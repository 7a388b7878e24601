/*
 * What the config and push-token tasks (FetchConfigTask, RegisterGcmTokenTask) need from the
 * session that runs them, the LayerClient.
 */
package com.calroto.sdk.internal;

public interface LayerSession {
    void reloadConfig();

    PushTokenListener getPushTokenListener();

    interface PushTokenListener {
        void onTokenRegistered(LayerSession session, String token);
    }
}

/*
 * What the config and push-token tasks (FetchConfigTask, RegisterGcmTokenTask) need from the
 * session that runs them. Neither runs here: the chat service here has no settings to refresh,
 * and no push service hands out tokens on this host, so nothing implements it.
 */
package com.calroto.sdk.internal;

public interface LayerSession {
    void reloadConfig();

    PushTokenListener getPushTokenListener();

    interface PushTokenListener {
        void onTokenRegistered(LayerSession session, String token);
    }
}

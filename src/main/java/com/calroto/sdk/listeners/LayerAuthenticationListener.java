/*
 * Hears the user's authentication with the chat service; called on the main thread. A challenge
 * (a nonce) is answered with LayerClient.answerAuthenticationChallenge(identity token).
 */
package com.calroto.sdk.listeners;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;

public interface LayerAuthenticationListener {
    void onAuthenticated(LayerClient layerClient, String userId);

    void onDeauthenticated(LayerClient layerClient);

    void onAuthenticationChallenge(LayerClient layerClient, String nonce);

    void onAuthenticationError(LayerClient layerClient, LayerException e);
}

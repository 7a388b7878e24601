/*
 * The user's session with the chat service. The service poses a nonce as a challenge; the answer is
 * an identity token that the app's backend signed for the user and that nonce. The service checks
 * the token and opens a session, whose token the Transport sends with every later request.
 */
package com.calroto.transport.auth;

import com.calroto.transport.core.Transport;
import com.calroto.transport.core.TransportException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Authentication {
    private final Transport transport;
    private volatile String challenge;
    private volatile String userId;
    private volatile String sessionToken;

    public Authentication(Transport transport) {
        this.transport = transport;
    }

    public void answerChallenge(String identityToken) throws IOException, JSONException, TransportException {
        JSONObject session = transport.request("POST", "sessions", new JSONObject().put("identity_token", identityToken), null);
        challenge = null;
        userId = session.getString("user_id");
        sessionToken = session.getString("session_token");
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void clearSessionToken() {
        sessionToken = null;
    }

    public void clear() {
        sessionToken = null;
        userId = null;
        challenge = null;
    }
}

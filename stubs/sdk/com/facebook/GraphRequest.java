/*
 * Stand-in for the Facebook SDK's GraphRequest (facebook-android-sdk). Facebook's Graph service is not rebuilt:
 * a /me request answers, on the main thread, with the profile of the account a test set in
 * LoginManager.testAccount (only the fields asked for), when the request's token is that account's; else with no
 * object, as the Graph does for a token it doesn't know.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final LoginManager.Account account = LoginManager.testAccount;
        final JSONObject me = account != null && account.getAccessToken().getToken().equals(accessToken.getToken())
                ? select(account.getProfile(), parameters.getString("fields"))
                : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    /**
     * The profile's id and the asked fields it has; every field it has when none are asked.
     */
    private static JSONObject select(JSONObject profile, String fields) {
        if (fields == null) {
            return profile;
        }
        final JSONObject selected = new JSONObject();
        try {
            selected.putOpt("id", profile.opt("id"));
            for (String field : fields.split(",")) {
                selected.putOpt(field.trim(), profile.opt(field.trim()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return selected;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}

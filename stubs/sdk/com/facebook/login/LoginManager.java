/*
 * Stand-in for the Facebook SDK's LoginManager (facebook-android-sdk). Facebook's sign-in service is not rebuilt:
 * a login ends, on the main thread, as cancelled, unless a test has set testAccount, the one hook for tests; then
 * it ends as a success with that account's token, and the Graph's /me answers with its profile.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    /**
     * Set by tests only: the account that logins sign in as. Null: every login is cancelled.
     */
    public static Account testAccount;

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * No session is kept here, so there is nothing to end.
     */
    public void logOut() {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = this.callback;
        final Account account = testAccount;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (account == null) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new LoginResult(account.getAccessToken()));
                }
            }
        });
    }

    /**
     * A Facebook account as a test supplies it: the token a login hands back and the profile the Graph's /me
     * answers with.
     */
    public static final class Account {

        private final AccessToken accessToken;
        private final JSONObject profile;

        public Account(AccessToken accessToken, JSONObject profile) {
            this.accessToken = accessToken;
            this.profile = profile;
        }

        public AccessToken getAccessToken() {
            return accessToken;
        }

        public JSONObject getProfile() {
            return profile;
        }
    }
}

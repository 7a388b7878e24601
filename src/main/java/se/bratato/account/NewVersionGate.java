/*
 * Opens the new-version screen when the server reports a required or recommended version code
 * above this build's, using a context from whichever component registered itself as the provider.
 */
package se.bratato.account;

import android.content.Context;

import se.bratato.activity.NewVersionActivity;

import com.efritin.BuildConfig;

/**
 * Decides when to show UI that a new version is available.
 */
public enum  NewVersionGate {

    INSTANCE;

    private ContextProvider contextProvider;

    private boolean versionShown = false;

    private void showIfNeeded(boolean forcedUpdate) {
        // A forced update opens the screen every time, while an optional one opens at most once
        // while versionShown is false, and it is never reset. Without a provider nothing opens and
        // versionShown stays unchanged.
        if (contextProvider != null && (forcedUpdate || !versionShown)) {
            NewVersionActivity.start(contextProvider.getContext(), forcedUpdate);
            versionShown = true;
        }
    }

    public void setContextProvider(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public void clearContextProvider(ContextProvider contextProvider) {
        // Clears only when the caller is the current provider, so an old component cannot drop a
        // newer one's registration.
        if (this.contextProvider != null && this.contextProvider == contextProvider) {
            this.contextProvider = null;
        }
    }

    public void checkVersion(int requiredVersion, int recommendedVersion) {
        // With build 50: required 51 forces the update; required 50 with recommended 52 shows the
        // optional prompt; both at 50 or below do nothing.
        if (requiredVersion > BuildConfig.VERSION_CODE) {
            showIfNeeded(true);
        } else if (recommendedVersion > BuildConfig.VERSION_CODE) {
            showIfNeeded(false);
        }
    }

    public interface ContextProvider {
        public Context getContext();
    }
}

package se.bratato.account;

import android.content.Context;

import se.bratato.activity.NewVersionActivity;

/**
 * Decides when to show UI that a new version is available.
 */
public enum  NewVersionGate {

    INSTANCE;

    private ContextProvider contextProvider;

    private boolean versionShown = false;

    private void showIfNeeded(boolean forcedUpdate) {
        if (contextProvider != null && (forcedUpdate || !versionShown)) {
            NewVersionActivity.start(contextProvider.getContext(), forcedUpdate);
            versionShown = true;
        }
    }

    public void setContextProvider(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public void clearContextProvider(ContextProvider contextProvider) {
        if (this.contextProvider != null && this.contextProvider == contextProvider) {
            this.contextProvider = null;
        }
    }

    public void checkVersion(int minimumVersion, int currentVersion) {
        if (minimumVersion > 104) {
            showIfNeeded(true);
        } else if (currentVersion > 104) {
            showIfNeeded(false);
        }
    }

    public interface ContextProvider {
        public Context getContext();
    }
}

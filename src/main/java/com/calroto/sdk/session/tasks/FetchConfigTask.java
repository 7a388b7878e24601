/*
 * Refreshes the stored configuration from the remote source as a queued task. With no local config
 * it only logs and returns, notifying no listener. Otherwise it fetches the remote config and,
 * when it differs from the local one, merges the two, stores the result, tells the listener and
 * makes the session reload. The listener's onConfigChecked then receives the local config read at
 * the start, even after a merge.
 */
package com.calroto.sdk.session.tasks;

import android.util.Log;

import com.calroto.execution.tasks.ParamTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.LayerSession;
import com.calroto.sdk.internal.config.ConfigListener;
import com.calroto.sdk.internal.logging.Logger;
import com.calroto.transport.config.Config;
import com.calroto.transport.config.ConfigClient;

import java.io.IOException;

import org.json.JSONException;

public class FetchConfigTask extends ParamTask<FetchConfigTask.FetchConfigParams, Void> {
    private static final Logger.Tag logger = Logger.tag(FetchConfigTask.class);

    public FetchConfigTask(ParamTask.Queue taskQueue, FetchConfigParams params) {
        super(taskQueue, params);
    }

    @Override
    protected Void execute(FetchConfigParams params) throws JSONException {
        try {
            // Compare Remote vs Cached Config
            Config localConfig = params.configClient.getLocalConfig();
            if (localConfig == null) {
                if (Logger.isLoggable(Log.VERBOSE)) Logger.verbose(logger, "No config to fetch.");
            } else {
                Config remoteConfig = params.configClient.getRemoteConfig();
                if (params.configClient.hasChanges(remoteConfig, localConfig)) {
                    // Incoming config is different, so patch existing with it
                    Config mergedConfig = params.configClient.merge(remoteConfig, localConfig);
                    params.configClient.store(mergedConfig);
                    if (params.listener != null) params.listener.onConfigChanged(mergedConfig);
                    params.session.reloadConfig();
                }
                if (params.listener != null) params.listener.onConfigChecked(localConfig);
            }

            return null;
        } catch (IOException e) {
            if (params.listener != null) params.listener.onConfigError(e);
            throw new LayerException(LayerException.Type.UNKNOWN, "Could not fetch config", e);
        }
    }

    public static class FetchConfigParams {
        private final ConfigClient configClient;
        private final ConfigListener listener;
        private final LayerSession session;

        public FetchConfigParams(ConfigClient configClient, ConfigListener listener, LayerSession session) {
            this.configClient = configClient;
            this.listener = listener;
            this.session = session;
        }
    }
}

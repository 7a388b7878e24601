/*
 * Reads the stored and the remote Config, compares, merges and stores them, as FetchConfigTask
 * uses it. The chat service here has no settings to fetch, so nothing implements it.
 */
package com.calroto.transport.config;

import java.io.IOException;

import org.json.JSONException;

public interface ConfigClient {
    Config getLocalConfig();

    Config getRemoteConfig() throws IOException, JSONException;

    boolean hasChanges(Config remoteConfig, Config localConfig);

    Config merge(Config remoteConfig, Config localConfig);

    void store(Config config);
}

/*
 * Reads the stored and the remote Config, compares, merges and stores them, as FetchConfigTask
 * uses it. The stored config lives in the SDK's shared preferences (empty until the first
 * refresh); the remote one is the chat service's answer to GET config. A merge takes the remote
 * values over the stored ones.
 */
package com.calroto.transport.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.calroto.transport.core.Transport;
import com.calroto.transport.core.TransportException;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigClient {
    private final SharedPreferences preferences;
    private final Transport transport;

    public ConfigClient(Context context, Transport transport) {
        this.preferences = context.getSharedPreferences("calroto", Context.MODE_PRIVATE);
        this.transport = transport;
    }

    public Config getLocalConfig() {
        try {
            return new Config(new JSONObject(preferences.getString("config", "{}")));
        } catch (JSONException e) {
            return null;
        }
    }

    public Config getRemoteConfig() throws IOException, JSONException {
        try {
            return new Config(transport.request("GET", "config", null, null));
        } catch (TransportException e) {
            throw new IOException(e);
        }
    }

    public boolean hasChanges(Config remoteConfig, Config localConfig) {
        for (Iterator<String> names = remoteConfig.values.keys(); names.hasNext(); ) {
            String name = names.next();
            if (!String.valueOf(remoteConfig.values.opt(name)).equals(String.valueOf(localConfig.values.opt(name)))) {
                return true;
            }
        }
        return false;
    }

    public Config merge(Config remoteConfig, Config localConfig) throws JSONException {
        JSONObject merged = new JSONObject(localConfig.values.toString());
        for (Iterator<String> names = remoteConfig.values.keys(); names.hasNext(); ) {
            String name = names.next();
            merged.put(name, remoteConfig.values.get(name));
        }
        return new Config(merged);
    }

    public void store(Config config) {
        preferences.edit().putString("config", config.values.toString()).apply();
    }
}

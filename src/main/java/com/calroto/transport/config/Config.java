/*
 * Settings of the chat service that the SDK keeps and refreshes (FetchConfigTask): a JSON object of
 * names and values.
 */
package com.calroto.transport.config;

import org.json.JSONObject;

public class Config {
    final JSONObject values;

    Config(JSONObject values) {
        this.values = values;
    }
}

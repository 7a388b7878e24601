/*
 * Hears the outcome of a config refresh (FetchConfigTask).
 */
package com.calroto.sdk.internal.config;

import com.calroto.transport.config.Config;

import java.io.IOException;

public interface ConfigListener {
    void onConfigChanged(Config config);

    void onConfigChecked(Config config);

    void onConfigError(IOException e);
}

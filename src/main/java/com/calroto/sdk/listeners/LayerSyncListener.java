/*
 * Hears the sync of the user's history after authentication (HISTORIC); called on the main thread.
 */
package com.calroto.sdk.listeners;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;

import java.util.List;

public interface LayerSyncListener {
    void onBeforeSync(LayerClient layerClient, SyncType syncType);

    void onSyncProgress(LayerClient layerClient, SyncType syncType, int progress);

    void onAfterSync(LayerClient layerClient, SyncType syncType);

    void onSyncError(LayerClient layerClient, List<LayerException> exceptions);

    enum SyncType {
        HISTORIC
    }
}

/*
 * Hears changes of the user's conversations and messages; called on the main thread.
 */
package com.calroto.sdk.listeners;

import com.calroto.sdk.changes.LayerChangeEvent;

public interface LayerChangeEventListener {
    void onChangeEvent(LayerChangeEvent layerChangeEvent);
}

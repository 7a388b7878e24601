/*
 * A conversation or message of the chat, known by its id.
 */
package com.calroto.sdk.messaging;

import android.net.Uri;

public abstract class LayerObject {
    private final Uri id;

    protected LayerObject(Uri id) {
        this.id = id;
    }

    public Uri getId() {
        return id;
    }

    public abstract Type getType();

    public enum Type {
        CONVERSATION,
        MESSAGE
    }
}

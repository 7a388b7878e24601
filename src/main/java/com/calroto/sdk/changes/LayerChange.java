/*
 * One change of a conversation or message: inserted, updated or deleted.
 */
package com.calroto.sdk.changes;

import com.calroto.sdk.messaging.LayerObject;

public class LayerChange {
    private final Type changeType;
    private final LayerObject object;

    public LayerChange(Type changeType, LayerObject object) {
        this.changeType = changeType;
        this.object = object;
    }

    public Type getChangeType() {
        return changeType;
    }

    /**
     * Read from the wrapped object on each call, not stored when the change is made.
     */
    public LayerObject.Type getObjectType() {
        return object.getType();
    }

    public LayerObject getObject() {
        return object;
    }

    /**
     * Synchronizer uses INSERT for a new conversation or message, DELETE for a removed
     * conversation, and UPDATE for a conversation whose messages changed.
     */
    public enum Type {
        INSERT,
        UPDATE,
        DELETE
    }
}

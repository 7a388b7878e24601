/*
 * A local change waiting to be sent to the chat service: a message sent (MESSAGE), a receipt
 * (RECEIPT) or a conversation deleted (DELETE), with the object it changes as its target and the
 * JSON body the service takes. MEMBER_ADDED and MEMBER_REMOVED name changes of a conversation's
 * participants, which only the app's backend makes.
 */
package com.calroto.transport.core;

import org.json.JSONObject;

public class Change {
    private final Type type;
    private final Object target;
    private final JSONObject body;

    public Change(Type type, Object target, JSONObject body) {
        this.type = type;
        this.target = target;
        this.body = body;
    }

    public Type getType() {
        return type;
    }

    public Object getTarget() {
        return target;
    }

    public JSONObject getBody() {
        return body;
    }

    public enum Type {
        MEMBER_ADDED,
        MEMBER_REMOVED,
        MESSAGE,
        RECEIPT,
        DELETE
    }
}

/*
 * A failure of the chat SDK, as its listeners receive it.
 */
package com.calroto.sdk.exceptions;

/**
 * Unchecked, so Synchronizer.put can throw it through methods that declare nothing. LayerClient
 * passes a cause of this class to listeners unwrapped.
 */
public class LayerException extends RuntimeException {
    private final Type type;

    public LayerException(Type type, String message) {
        super(message);
        this.type = type;
    }

    public LayerException(Type type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public LayerException(Type type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * UNKNOWN is the only type, and it is what the shown code gives every wrapped failure.
     */
    public enum Type {
        UNKNOWN
    }
}

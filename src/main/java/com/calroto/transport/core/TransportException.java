/*
 * A request that the chat service refused, with the kind of error its answer means.
 */
package com.calroto.transport.core;

public class TransportException extends Exception {
    private final ErrorKind errorKind;

    public TransportException(ErrorKind errorKind, String message) {
        super(message);
        this.errorKind = errorKind;
    }

    public ErrorKind getErrorKind() {
        return errorKind;
    }
}

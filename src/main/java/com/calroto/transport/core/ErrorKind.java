/*
 * How a transport failure may be recovered from: by answering an authentication challenge, by
 * certifying again, by trying again right now or later, or not at all.
 */
package com.calroto.transport.core;

public enum ErrorKind {
    RETRYABLE_CHALLENGE,
    RETRYABLE_RECERTIFIABLE,
    RETRYABLE_RIGHT_NOW,
    RETRYABLE_LATER,
    UNRECOVERABLE
}

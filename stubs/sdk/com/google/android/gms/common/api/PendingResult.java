/*
 * Stand-in for Google Play services' PendingResult (play-services-base). The stand-in APIs answer at once, so a
 * PendingResult is always ready and hands its result to the callback as soon as one is set.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}

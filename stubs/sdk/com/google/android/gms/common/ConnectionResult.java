/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base). Google Play services isn't here, so
 * connecting a GoogleApiClient never fails and no ConnectionResult is ever made; the type is only passed along.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}

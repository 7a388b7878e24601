/*
 * Stand-in for Google Play services' Api (play-services-base): an API added to a GoogleApiClient. The stand-in
 * client needs nothing from it, so it has no members.
 */
package com.google.android.gms.common.api;

public final class Api {
}

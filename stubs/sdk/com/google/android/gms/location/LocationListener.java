/*
 * Stand-in for Google Play services' fused-provider LocationListener (play-services-location).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

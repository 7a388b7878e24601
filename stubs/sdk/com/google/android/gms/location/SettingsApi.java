/*
 * Stand-in for Google Play services' SettingsApi (play-services-location). It asks Android's own LocationManager
 * whether the provider each request needs is on: success if so; if it is off, a resolution that opens Android's
 * location settings; if the device has no such provider, SETTINGS_CHANGE_UNAVAILABLE.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        final LocationManager manager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Status status = Status.RESULT_SUCCESS;
        for (LocationRequest locationRequest : request.getRequests()) {
            final String provider = locationRequest.getRequiredProvider();
            if (!manager.getAllProviders().contains(provider)) {
                status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null);
                break;
            }
            if (!manager.isProviderEnabled(provider)) {
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}

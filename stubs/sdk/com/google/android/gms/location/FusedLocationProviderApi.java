/*
 * Stand-in for Google Play services' FusedLocationProviderApi (play-services-location). The fused provider runs
 * inside Google Play services, which isn't here; this one hands on to Android's own LocationManager: it listens to
 * the device's GPS and network providers on the main thread and passes every fix on. A last known fix, if the
 * LocationManager has one, is passed on first, on the main thread. No fix, no location.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
        // As with the real provider, asking again with the same listener replaces its request.
        removeLocationUpdates(client, listener);

        final LocationManager manager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        final Forwarder forwarder = new Forwarder(manager, listener);
        forwarders.put(listener, forwarder);

        final List<String> deviceProviders = manager.getAllProviders();
        Location lastKnown = null;
        for (String provider : PROVIDERS) {
            if (!deviceProviders.contains(provider)) {
                continue;
            }
            manager.requestLocationUpdates(provider, request.getInterval(), 0, forwarder, Looper.getMainLooper());
            final Location location = manager.getLastKnownLocation(provider);
            if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                lastKnown = location;
            }
        }

        if (lastKnown != null) {
            final Location fix = lastKnown;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    forwarder.onLocationChanged(fix);
                }
            });
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        final Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            forwarder.remove();
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /**
     * Passes the fixes of Android's providers on to one listener until it is removed.
     */
    private static final class Forwarder implements android.location.LocationListener {

        private final LocationManager manager;
        private final LocationListener listener;
        private boolean removed;

        Forwarder(LocationManager manager, LocationListener listener) {
            this.manager = manager;
            this.listener = listener;
        }

        void remove() {
            removed = true;
            manager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!removed) {
                listener.onLocationChanged(location);
            }
        }
    }
}

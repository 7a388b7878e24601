/*
 * Base activity that gets one location fix from the fused location provider and reports the
 * outcome to a LocationResultListener supplied by the subclass. A subclass calls startLocationWait
 * to store the timeout and its listener, then calls requestLocation. requestLocation connects the
 * GoogleApiClient. On connect, the runtime permission is checked, updates are requested, and the
 * GPS setting may be resolved through a settings dialog. The permission and dialog results arrive
 * in onRequestPermissionsResult and onActivityResult, which either call requestLocation again or
 * end the flow. Every path that ends the flow calls stopLocationUpdates, which clears
 * waitingForFix and disconnects the client.
 */
package se.bratato.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

import se.bratato.BratatoApplication;
import se.bratato.activity.BaseActivity;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;

public abstract class SetupActivity extends BaseActivity {

    /**
     * Request code for the location-settings resolution dialog, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 1;

    /**
     * Request code for the runtime permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_LOCATION = 101;

    private GoogleApiClient apiClient;

    private LocationRequest locationRequest;

    private LocationResultListener locationCallback;

    private TimeoutListener timeoutListener;

    /**
     * Seconds passed to the chain built in requestLocation. It stays 0 until startLocationWait
     * sets it.
     */
    private int timeoutSeconds;

    /**
     * True from startLocationWait, and from each requestLocation with a timeout listener, until
     * stopLocationUpdates. The first callback chained in requestLocation returns this value.
     */
    private boolean waitingForFix;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Created before the client is built, because every connection callback reports through
        // it.
        locationCallback = createLocationCallback();

        // High accuracy with a 500 ms interval. resolveLocationSettings reuses this same request,
        // so the settings check matches what is asked for.
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(500)
                .setFastestInterval(500);

        // Built with the application context rather than the activity. Connecting is deferred to
        // requestLocation.
        apiClient = new GoogleApiClient.Builder(BratatoApplication.appContext)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Without the fine-location permission, the prompt is shown, the client
                        // disconnects and this callback stops. onRequestPermissionsResult then
                        // calls requestLocation, which connects again, on a grant.
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(SetupActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(SetupActivity.this,
                                                              new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                              REQUEST_CODE_LOCATION );
                            apiClient.disconnect();
                            return;
                        }

                        // The lint suppression relies on the permission check just above.
                        @SuppressLint("MissingPermission")
                        final PendingResult<Status> statusPendingResult =
                                LocationServices.FusedLocationApi.requestLocationUpdates(
                                        apiClient,
                                        locationRequest,
                                        locationListener);

                        statusPendingResult.setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                // Success means the listener was registered. If GPS is off, the
                                // settings check runs while the listener stays registered.
                                if (status.isSuccess()) {

                                    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        // The system settings might be disabled.
                                        resolveLocationSettings(SetupActivity.this);
                                    }

                                } else {

                                    // Do not proceed to get a location.
                                    locationCallback.onNoLocation();
                                    stopLocationUpdates();
                                }
                            }
                        });

                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // A suspended connection ends the flow with no location instead of waiting
                        // for a reconnect.
                        locationCallback.onNoLocation();
                        stopLocationUpdates();

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        locationCallback.onNoLocation();
                        stopLocationUpdates();
                    }
                })
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the settings dialog result is handled. On OK, requestLocation connects again,
        // because resolveLocationSettings already disconnected the client before the dialog
        // returned. Result codes other than OK and CANCELED reach no callback.
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    GoogleAnalyticsTracker.sendTap(getTrackingLabel(), "Yes");
                    SnowplowTracker.trackTap(getTrackingLabel(), "Yes");
                    requestLocation();
                    break;

                case Activity.RESULT_CANCELED:
                    GoogleAnalyticsTracker.sendFailure(getTrackingLabel(), "Consent");
                    SnowplowTracker.trackFailure(getTrackingLabel(), "Consent");
                    locationCallback.onLocationRejected();
                    stopLocationUpdates();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_LOCATION) {

            // Check if location permissions are granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                GoogleAnalyticsTracker.sendTap(getTrackingLabel(), "Android6Grant");
                SnowplowTracker.trackTap(getTrackingLabel(), "Android6Grant");

                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // The client was disconnected when the permission was asked for, so
                // resolveLocationSettings leaves the check to onConnected, which makes it once
                // requestLocation has connected.
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // The gps provider might be disabled
                    resolveLocationSettings(SetupActivity.this);
                }

                requestLocation();
            } else {

                GoogleAnalyticsTracker.sendFailure(getTrackingLabel(), "Android6Denied");
                SnowplowTracker.trackFailure(getTrackingLabel(), "Android6Denied");

                locationCallback.onPermissionDenied();
                stopLocationUpdates();
            }
        }
    }

    /**
     * Each call builds a new chain from timeoutSeconds, waitingForFix and timeoutListener, and
     * waits for a fix again, also after a settings dialog ended the earlier wait.
     * startLocationWait should come first; otherwise these hold 0, false and null. The timeout
     * is handled on the main thread.
     */
    protected void requestLocation() {
        waitingForFix = timeoutListener != null;
        apiClient.connect();

        Observable.timer(timeoutSeconds, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Func1() {
                    @Override
                    public Object call(Object elapsed) {
                        return waitingForFix;
                    }
                })
                .filter(new Func1() {
                    @Override
                    public Object call(Object elapsed) {
                        // Updates are stopped before the listener check, so the client is
                        // disconnected even when timeoutListener is null.
                        stopLocationUpdates();
                        return timeoutListener != null;
                    }
                })
                .subscribe(new Action1() {
                    @Override
                    public void call(Object elapsed) {
                        // Callback called when timeout has elapsed.
                        timeoutListener.onTimeout();
                    }
                });
    }

    protected void startLocationWait(int timeout, TimeoutListener timeoutListener) {
        waitingForFix = true;
        this.timeoutSeconds = timeout;
        this.timeoutListener = timeoutListener;
    }

    /**
     * Can be called repeatedly from the several end paths. Clearing the flag always happens, but
     * removal and disconnect run only while connected, so a second call just clears the flag
     * again.
     */
    protected void stopLocationUpdates() {
        waitingForFix = false;
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
            apiClient.disconnect();
        }
    }

    protected abstract LocationResultListener createLocationCallback();

    protected abstract String getTrackingLabel();


    /**
     * Initialised once per activity, so the same instance is passed to both requestLocationUpdates
     * and removeLocationUpdates.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The first update ends the flow, so at most one fix is delivered. Coordinates are
            // narrowed to float and passed longitude first.
            if (location != null) {
                locationCallback.onLocation((float) location.getLongitude(), (float) location.getLatitude());
            } else {
                locationCallback.onNoLocation();
            }
            stopLocationUpdates();
        }
    };

    private void resolveLocationSettings(Activity activity) {
        // The check needs a connected client; onConnected makes it once the client is connected.
        if (!apiClient.isConnected()) {
            return;
        }

        LocationSettingsRequest.Builder locationSettingsRequest = new LocationSettingsRequest.Builder();
        locationSettingsRequest.addLocationRequest(locationRequest);

        LocationSettingsRequest request = locationSettingsRequest.build();
        final PendingResult<LocationSettingsResult> locationSettingsResultPendingResult =
                LocationServices.SettingsApi.checkLocationSettings(apiClient, request);

        locationSettingsResultPendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {

                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    // The finally block disconnects before the dialog result arrives;
                    // onActivityResult reconnects on RESULT_OK. If the dialog cannot be launched,
                    // onNoLocation is reported.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(activity, REQUEST_CODE_LOCATION_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            locationCallback.onNoLocation();
                        } finally {
                            stopLocationUpdates();
                        }
                        break;

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        locationCallback.onLocationUnavailable();
                        stopLocationUpdates();
                        break;

                    // Any other status code ends the flow with onNoLocation.
                    default:
                        locationCallback.onNoLocation();
                        stopLocationUpdates();
                        break;
                }
            }
        });

    }

    /**
     * Outcomes reported by this class. Every call site that reports one also calls
     * stopLocationUpdates.
     */
    public interface LocationResultListener {
        void onNoLocation();
        void onLocation(float longitude, float latitude);
        void onLocationUnavailable();
        void onLocationRejected();
        void onPermissionDenied();
    }

    public interface TimeoutListener {
        void onTimeout();
    }
}

/*
 * Asks for one location fix from either GPS or the network provider, chosen by the "gps"
 * preference, and passes it to a LocationResult. A task posted on the caller's looper runs 30
 * seconds later. It removes both listeners and, if no fix has arrived, falls back to the last
 * known network location and then the passive one. A flag shared by the listeners and that task
 * means a listener reports only if no listener reported before it, and the fallback reports only
 * if no listener did.
 */
package com.galmevan.android.phone.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.galmevan.android.utils.Preferences;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleUpdateLocationManagerImpl implements LocationManager {

    /**
     * Obtained once from the application context and reused for every request.
     */
    private android.location.LocationManager locationManager;

    @Override
    public boolean getLocation(final Context context, final LocationResult result) {

        if (locationManager == null) {
            locationManager = (android.location.LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }

        // Shared by both listeners and the timeout task for this single request.
        final AtomicBoolean locationReceived = new AtomicBoolean(false);

        final LocationListener gpslocation = new SingleUpdateLocationListener(context, result, locationReceived);
        // Both listeners are built although only one is registered, so the timeout can remove both
        // without knowing which was used.
        final LocationListener netlocation = new SingleUpdateLocationListener(context, result, locationReceived);

        try {

            // The caller's thread must have a looper. Otherwise creating the Handler throws, the
            // outer catch runs and false is returned.
            final Looper looper = Looper.myLooper();
            Handler handler = new Handler(looper);

            if (Preferences.getBooleanSharedPreference(context, "gps", false)) {
                Log.i("Location", "Requesting location via gps");

                try {
                    // Both branches check permissions up front.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=  PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=  PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                    // If the request throws, it is only logged; the timeout is still posted, so a
                    // last known location may still be delivered.
                    locationManager.requestSingleUpdate(android.location.LocationManager.GPS_PROVIDER, gpslocation, looper);
                } catch (Exception e) {
                    Log.e("Location", "Error loading gps location", e);
                }
            } else {
                Log.i("Location", "Requesting location via network");
                try {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=  PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=  PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                    locationManager.requestSingleUpdate(android.location.LocationManager.NETWORK_PROVIDER, netlocation, looper);
                } catch (Exception e) {
                    Log.e("Location", "Error loading network location", e);
                }
            }

            // Fall back to the last known location if no update arrives within 30 seconds
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        // If permission was revoked during the wait, nothing is removed or
                        // delivered.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=  PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=  PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        locationManager.removeUpdates(gpslocation);
                        locationManager.removeUpdates(netlocation);

                        // A listener already delivered a fix, so the fallback stays quiet.
                        if (locationReceived.get()) {
                            return;
                        }

                        Log.i("Location", "Using last known location");
                        // Network is tried first and passive second. If both are null, the result
                        // callback is never invoked.
                        Location lastKnown = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);

                        if (lastKnown != null) {
                            result.onLocation(lastKnown);
                        } else {
                            lastKnown = locationManager.getLastKnownLocation(android.location.LocationManager.PASSIVE_PROVIDER);
    
                            if(lastKnown != null) {
                                result.onLocation(lastKnown);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Location", "No Location found", e);
                    }
                }
            }, 30000);
        } catch (Exception e) {
            Log.e("Location", "Location error", e);
            return false;
        }

        // True means the request and timeout were set up, not that a location was obtained.
        return true;
    }

    private final class SingleUpdateLocationListener implements LocationListener {
        private final Context context;
        private final LocationResult result;
        private final AtomicBoolean locationReceived;

        private SingleUpdateLocationListener(Context context, LocationResult result, AtomicBoolean locationReceived) {
            // Keeps the application context, not the caller's, for its permission checks.
            this.context = context.getApplicationContext();
            this.result = result;
            this.locationReceived = locationReceived;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Without permission the update is dropped and the listener stays registered until the
            // timeout removes it.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=  PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=  PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Unregisters before checking the flag, so this listener stops receiving updates even
            // when it does not report.
            locationManager.removeUpdates(this);

            // getAndSet lets only the first listener to arrive report; any later one returns here.
            if (locationReceived.getAndSet(true)) {
                return;
            }

            result.onLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=  PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=  PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // A disabled provider only unregisters the listener; the timeout then supplies a last
            // known location if one exists.
            locationManager.removeUpdates(this);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}

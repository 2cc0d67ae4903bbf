/*
 * Keeps the most recent device location for the app as a single lazily created instance.
 * startUpdates checks the location permissions, registers the listener with the network provider,
 * and fills in the last known location, trying GPS first. The first update the listener receives
 * replaces lastLocation and unregisters the listener. stopUpdates clears the flag, so startUpdates
 * can request another fix.
 */
package com.velvira;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class LocationHelper {
    /**
     * Taken from the application instance, so the holder must not load before VelviRa.onCreate
     * sets that instance.
     */
    private LocationManager locationManager;
    /**
     * May stay null when no provider has a last known fix and no update has arrived.
     */
    private Location lastLocation;
    /**
     * Blocks repeat registration until stopUpdates runs, which happens after the first fix.
     */
    private boolean updatesRequested = false;

    /**
     * Needs VelviRa to be created already, since the service comes from the application instance.
     */
    LocationHelper() {
        locationManager = (LocationManager) VelviRa.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationHelper getInstance() {
        // The holder class is loaded on first access, so the helper is built then.
        return LocationHelper.Holder.INSTANCE;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            // Fetches a single fix: the first update ends the request.
            stopUpdates();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public void startUpdates() {
        // Without either location permission nothing is requested and the flag stays false, so a
        // later call can try again.
        if (updatesRequested)
            return;

        if ((ContextCompat.checkSelfPermission(VelviRa.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(VelviRa.getAppContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            updatesRequested = true;
            // Min time 0 ms and min distance 100 m.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    0, 100, locationListener);
            // Fills in a value at once from the last known GPS fix, or the network fix when there
            // is no GPS fix.
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation == null) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
    }

    public void stopUpdates() {
        locationManager.removeUpdates(locationListener);
        // Resetting the flag allows a new request.
        updatesRequested = false;
    }

    private static class Holder {
        static final LocationHelper INSTANCE = new LocationHelper();
    }
}

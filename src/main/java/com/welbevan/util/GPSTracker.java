/*
 * Holds the driver's latest latitude and longitude in public fields that other code reads, such as
 * GetService's request. When fine location is granted, the constructor starts updates from every
 * enabled provider; otherwise it asks for the permission, and startLocationUpdates has to be
 * called again once it is granted. The fields stay 0.0 until a last known fix or an update
 * arrives.
 */
package com.welbevan.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Keeps the driver's last known position. Without the location permission it asks for it
 * (request code 1, answered in DriverHome.onRequestPermissionsResult).
 */
public class GPSTracker implements LocationListener {

    public double latitude;
    public double longitude;
    private final LocationManager locationManager;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only fine location is checked; it is the permission requested below.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            // The context must be an Activity here, since the cast needs one to show the
            // permission prompt.
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    public void startLocationUpdates() {
        try {
            // getProviders(true) lists only enabled providers. Each provider gets its own updates,
            // so the fields hold whichever provider reported last.
            for (String provider : locationManager.getProviders(true)) {
                // Updates come at most every 5000 ms, with a minimum distance of 0, so moving does
                // not trigger extra updates.
                locationManager.requestLocationUpdates(provider, 5000, 0, this);
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    // Applying the cached fix right away fills the fields before the first update.
                    // With GPS and network both enabled, the later provider in the list wins here.
                    onLocationChanged(last);
                }
            }
        } catch (SecurityException e) {
            // permission denied: the position stays as it is
            Log.d("GPSTracker", "Sin permiso de ubicación: " + e.getMessage());
        }
    }

    public void stopLocationUpdates() {
        // Removes this listener from every provider at once.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    // Abstract before API 30, so they must be here; nothing to do on them.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

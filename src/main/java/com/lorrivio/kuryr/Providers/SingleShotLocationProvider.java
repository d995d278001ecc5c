/*
 * Gets one location fix from the Android LocationManager and hands it to a caller's callback as a
 * GPSCoordinates value. requestSingleUpdate returns at once, and the fix arrives later through an
 * anonymous LocationListener. That listener turns the platform Location into float latitude and
 * longitude, stamped with the time the callback ran. The request is made by Criteria, so the
 * LocationManager picks a provider that matches the accuracy asked for; the enabled-provider
 * checks only choose which accuracy to ask for.
 */
package com.lorrivio.kuryr.Providers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.Date;

/**
 * Requests one location fix and reports it through the callback. The network provider is
 * preferred, and GPS is tried only when network is off. When both are off, or the app holds no
 * location permission, nothing is requested and the callback is never called.
 */
public class SingleShotLocationProvider {

    /**
     * Implemented by callers; it is called once for each request that delivers a fix.
     */
    public interface LocationCallback {
        void onNewLocationAvailable(GPSCoordinates location);
    }

    /**
     * Holds coordinates as Float, so double inputs lose precision. The date is the moment of
     * construction, not the time of the fix.
     */
    public static class GPSCoordinates {
        /**
         * Both constructors overwrite these -1 defaults, so a constructed instance never keeps
         * them.
         */
        public Float longitude = -1f;
        public Float latitude = -1f;
        public Date date;

        public GPSCoordinates(float theLatitude, float theLongitude) {
            longitude = theLongitude;
            latitude = theLatitude;
            date = new Date();
        }

        /**
         * The cast keeps about seven significant digits, so a latitude of 48.1486123 comes back as
         * roughly 48.14861.
         */
        public GPSCoordinates(double theLatitude, double theLongitude) {
            longitude = (float) theLongitude;
            latitude = (float) theLatitude;
            date = new Date();
        }
    }

    /**
     * Returns before any fix exists. The result reaches the callback later, and it never arrives
     * if one of the early exits below is taken.
     */
    public static void requestSingleUpdate(final Context context, final LocationCallback callback) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without a location permission nothing is requested.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Network is checked first, and GPS is consulted only in the else branch.
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isNetworkEnabled) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);

            // A null Looper makes callbacks run on the calling thread, so this must be called from
            // a thread that has a Looper, such as the main thread.
            locationManager.requestSingleUpdate(criteria, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onNewLocationAvailable(new GPSCoordinates(location.getLatitude(), location.getLongitude()));
                }

                // Status and provider events are ignored, so a provider turned off mid-request
                // gives the caller no signal.
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            }, null);

        } else {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isGPSEnabled) {
                Criteria criteria = new Criteria();
                // Fine accuracy is requested here, while the network branch asks for coarse
                // accuracy.
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                locationManager.requestSingleUpdate(criteria, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        callback.onNewLocationAvailable(new GPSCoordinates(location.getLatitude(), location.getLongitude()));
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
                }, null);
            }
        }
    }
}

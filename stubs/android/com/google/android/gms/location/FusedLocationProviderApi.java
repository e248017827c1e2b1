// Stand-in for Google Play services' fused location provider (the type of
// LocationServices.FusedLocationApi): hands on to the device's android.location.LocationManager.
// Without a location permission it returns null or registers nothing.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {
            LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    FusedLocationProviderApi() {
    }

    /** The newest last known fix of the enabled providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = locationManager(client);
        if (lm == null) return null;
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                if (!lm.isProviderEnabled(provider)) continue;
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider on this device
            }
        }
        return best;
    }

    /**
     * Registers with the LocationManager: the network provider for low power, else gps and
     * network, plus the passive provider for fixes others ask for. Fixes arrive on the main looper;
     * the same fix seen by two providers is handed on once.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager lm = locationManager(client);
        if (lm == null) return;
        long minTime = request.fastestInterval >= 0 ? Math.min(request.fastestInterval, request.interval) : request.interval;
        String[] providers = request.priority == LocationRequest.PRIORITY_LOW_POWER
                ? new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}
                : PROVIDERS;
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            private Location last;

            @Override
            public void onLocationChanged(Location location) {
                if (last != null && last.getTime() == location.getTime()
                        && last.getLatitude() == location.getLatitude()
                        && last.getLongitude() == location.getLongitude()) {
                    return;
                }
                last = location;
                listener.onLocationChanged(location);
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
        for (String provider : providers) {
            try {
                if (lm.getProvider(provider) == null) continue;
                lm.requestLocationUpdates(provider, minTime, 0f, forwarder, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider on this device
            }
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        Context context = client.getContext();
        return context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}

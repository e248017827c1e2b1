// Stand-in for the Google Maps GoogleMap: keeps the camera and the markers (nothing is drawn but
// the plain surface of MapFragment). Camera moves are reported to the camera listener on the main
// thread; the my-location layer hands on to the device's LocationManager and reports fixes to
// the my-location listener. Without a location permission the layer stays without a fix.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera, the markers and the my-location fix as plain state; markers are only stored,
 * and addMarker returns nothing where the library returns a Marker. Enabling my location takes the
 * newest last known gps or network fix as the first fix, then listens for updates every second.
 */
public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View surface;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private final List<MarkerOptions> markers = new ArrayList<>();
    private OnCameraChangeListener cameraListener;
    private OnMyLocationChangeListener myLocationListener;
    private boolean myLocationEnabled;
    private Location myLocation;
    private LocationListener locationForwarder;

    GoogleMap(Context context, View surface) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.surface = surface;
    }

    void setSurface(View surface) {
        this.surface = surface;
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        camera = new CameraPosition(update.target != null ? update.target : camera.target, zoom);
        final CameraPosition moved = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener != null) cameraListener.onCameraChange(moved);
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public Projection getProjection() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int w = surface != null ? surface.getWidth() : 0;
        int h = surface != null ? surface.getHeight() : 0;
        if (w <= 0 || h <= 0) {
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        return new Projection(camera, w / dm.density, h / dm.density);
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    /** Removes all markers. */
    public void clear() {
        markers.clear();
    }

    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    /**
     * Starts or stops listening to the device's providers. When it starts, the newest last known
     * fix is the layer's first fix and is reported as soon as the caller returns.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        if (!enabled) {
            if (locationForwarder != null) lm.removeUpdates(locationForwarder);
            locationForwarder = null;
            myLocation = null;
            return;
        }
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            // Where the library's setMyLocationEnabled throws SecurityException without a location
            // permission, this stub catches it here and in the loop below, so the layer just stays
            // without a fix.
            try {
                if (!lm.isProviderEnabled(provider)) continue;
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (myLocation == null || l.getTime() > myLocation.getTime())) myLocation = l;
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider
            }
        }
        locationForwarder = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                fixArrived(location);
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
                lm.requestLocationUpdates(provider, 1000L, 0f, locationForwarder, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider
            }
        }
        final Location first = myLocation;
        if (first != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (myLocationEnabled && myLocationListener != null) myLocationListener.onMyLocationChange(first);
                }
            });
        }
    }

    private void fixArrived(Location location) {
        if (!myLocationEnabled || location == null) return;
        Location last = myLocation;
        if (last != null && last.getTime() == location.getTime()
                && last.getLatitude() == location.getLatitude()
                && last.getLongitude() == location.getLongitude()) {
            return; // the same fix from a second provider
        }
        myLocation = location;
        if (myLocationListener != null) myLocationListener.onMyLocationChange(location);
    }
}

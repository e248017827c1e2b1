// Stand-in for the Google Maps Projection: works out the visible region from the camera and the
// size of the map surface, in Web Mercator with 256 dp tiles (the world is 256 * 2^zoom dp wide).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Only getVisibleRegion is offered, worked out from target and zoom alone; the library's
 * Projection also converts between screen points and LatLng and takes tilt and bearing into
 * account.
 */
public final class Projection {
    private final CameraPosition camera;
    private final double widthDp;
    private final double heightDp;

    Projection(CameraPosition camera, double widthDp, double heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public VisibleRegion getVisibleRegion() {
        double world = 256.0 * Math.pow(2.0, camera.zoom);
        double cx = (camera.target.longitude + 180.0) / 360.0 * world;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        double cy = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;

        double north = latitudeAt(Math.max(0, cy - heightDp / 2), world);
        double south = latitudeAt(Math.min(world, cy + heightDp / 2), world);
        double west, east;
        if (widthDp >= world) {
            west = -180.0;
            east = 179.999999;
        } else {
            west = (cx - widthDp / 2) / world * 360.0 - 180.0;
            east = (cx + widthDp / 2) / world * 360.0 - 180.0;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    private static double latitudeAt(double y, double world) {
        double n = Math.PI * (1 - 2 * y / world);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}

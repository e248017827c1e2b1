// Stand-in for the Google Maps MarkerOptions: position, title, snippet and icon of a marker.
package com.google.android.gms.maps.model;

/**
 * Unlike the library class, this stub has no getters; only toString reads the values that were
 * set.
 */
public final class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public String toString() {
        return "Marker{" + title + ", " + snippet + ", " + position + ", " + icon + "}";
    }
}

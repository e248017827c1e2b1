// Stand-in for Google Play services' LocationRequest: how often and how precisely location updates
// are wanted; read by FusedLocationProviderApi.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_LOW_POWER = 104;

    long interval = 60 * 60 * 1000L;
    long fastestInterval = -1;
    int priority = 102; // balanced power and accuracy

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}

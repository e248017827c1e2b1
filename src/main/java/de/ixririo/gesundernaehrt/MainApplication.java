/*
 * Holds process-wide state and runs app startup. onCreate reads the local data index if the data
 * directory exists, schedules the next reminder and clears its notification, deletes a "KERN"
 * folder, and connects a Google API client for location. Once the client is connected and
 * permission allows, the last known location and then low-power periodic updates flow into
 * onLocationChanged. That method reverse-geocodes rounded coordinates and keeps the first postal
 * code in the static zipCode. Static fields such as currentActivity, urlToOpen and mLastLocation
 * are shared with activities, and checkAppPaused records leaving the app in the shared "prefs"
 * file, which onCreate clears again.
 */
package de.ixririo.gesundernaehrt;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.IConstants;
import de.ixririo.gesundernaehrt.common.StatsWriter;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.model.ReverseGeocodingResult;
import de.ixririo.gesundernaehrt.receiver.ReminderAlarmReceiver;
import de.ixririo.gesundernaehrt.service.HttpService;
import de.ixririo.gesundernaehrt.service.responses.ReverseGeocodingResponse;

import java.io.File;
import java.lang.reflect.Method;

public class MainApplication extends Application implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Set to "de" in onCreate; only the setter changes it.
     */
    private static String languageCode;
    /**
     * Application context captured in onCreate; getAppContext returns null before that.
     */
    private static Context context;
    /**
     * Set by MainActivity.onCreate; null here means the helpers below see no activity.
     */
    public static Activity currentActivity;
    /**
     * Set by checkAppPaused when no activity appeared within a second; nothing in this file resets
     * it.
     */
    public static boolean hasBeenLeftInBetween = false;
    public static boolean splashShown = false;
    /**
     * A boxed Boolean that stays null until onCreate sets it to true.
     */
    public static Boolean backKeyEnabled;
    public static String urlToOpen;
    /**
     * Last location received, which may be null if the fused provider had none.
     */
    public static Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Null until a reverse-geocoding reply contains a postal code; later replies without one keep
     * the old value.
     */
    public static String zipCode;
    public static boolean SHOW_UNPUBLISHED = false;
    public static boolean locked = false;
    /**
     * Non-null while a geocoding request is in flight, and used as a guard so that at most one
     * request runs at a time.
     */
    private HttpService mRunningReverseGeocoder = null;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        MainApplication.setLanguageCode("de");
        currentActivity = null;
        backKeyEnabled = true;
        // The index is read only when the data directory already exists; otherwise nothing is read
        // here.
        if (FileHelper.getDataDirectoryExists(getAppContext())) {
            DataManager.getInstance().readIndex();
        }

        // schedule the next reminder
        ReminderAlarmReceiver.scheduleNextRemider(this);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(IConstants.REMINDER_NOTIFICATION_ID);

        // delete folder KERN if present
        File f = new File(Environment.getExternalStorageDirectory() + "/KERN");
        // Removed recursively on every start in which it is present.
        if (f.exists()) FileHelper.recursivelyRemoveFolder(Environment.getExternalStorageDirectory() + "/KERN");

        // init location listeners
        buildGoogleApiClient();

        SharedPreferences p = getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        // Clears the leave timestamp written by checkAppPaused, so a fresh process starts without
        // one.
        e.remove("timeOfLeavingApp");
        e.commit();


        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            try{
                // On Android N and later the method is looked up by name through reflection and
                // invoked with a null receiver as a static method; any exception is only printed
                // and startup continues.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }


        StatsWriter.writeStats(getAppContext(), "app_start", null);
    }

    public static Context getAppContext() {
        return MainApplication.context;
    }

    public static String getLanguageCode() {
        return languageCode;
    }

    public static void setLanguageCode(String newLanguageCode) {
        languageCode = newLanguageCode;
    }

    public static int getScreenHeight() {
        // Returns 0 when no activity is set, so callers must handle a zero size.
        if (currentActivity != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            return displaymetrics.heightPixels;
        }
        return 0;
    }

    public static int getScreenWidth() {
        // Same zero fallback as getScreenHeight when no activity is set.
        if (currentActivity != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            return displaymetrics.widthPixels;
        }
        return 0;
    }

    public static float convertPixelsToDpi(int pixels) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Unlike the size helpers there is no null check here, so currentActivity must be set.
        // Example: a density of 2.0 turns 300 px into 150.
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return pixels / displaymetrics.density;
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // connect is asynchronous; the result arrives in onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure is only logged, and no reconnect is attempted here.
        Log.e("MainApplication", "Connection to Google Services failed! -> " + connectionResult.toString());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("MainApplication", "Connection suspended (" + cause + ")");
    }

    /**
     * From 6.0, without either location permission, no listening starts and zipCode stays null.
     * MainActivity asks for the permission and calls this again once it is granted.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // on Android 6.0 and up only listen for location if the permission is granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ( ContextCompat.checkSelfPermission( this, "android.permission.ACCESS_FINE_LOCATION" ) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission( this, "android.permission.ACCESS_COARSE_LOCATION" ) == PackageManager.PERMISSION_GRANTED) {
                // permission was already granted before
                initLocationListening();
            }
        } else {
            // below Android 6.0 -> always good
            initLocationListening();
        }
    }

    private void initLocationListening() {
        // May return null when no location is known; onLocationChanged then just stores null.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);

        // Feeds the cached location through the same path as live updates, so geocoding can start
        // before the first update arrives.
        onLocationChanged(mLastLocation);

        createLocationRequest();

        startLocationUpdates();
    }

    /**
     * Sets up the location request.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Updates are requested about every 60 s but accepted as often as every 5 s when location
        // is available sooner; low-power priority favours coarse accuracy.
        mLocationRequest.setInterval(60000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    protected void startLocationUpdates() {
        // Needs the connected client and mLocationRequest from createLocationRequest;
        // initLocationListening calls them in that order.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    private double roundCoordinate(double coord) {
        int numberOfPlaces = 4;

        double multiplier = Math.pow(10, numberOfPlaces);

        // Rounds to four decimal places before the coordinates go into the geocoding URL. Example:
        // 52.520008 × 10000 = 525200.08, Math.round gives 525200, and dividing back yields 52.52.
        return Math.round(coord * multiplier) / multiplier;
    }

    public static void checkAppPaused() {
        // check if there is a new activity after one second
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // if there is no active activity, we are not in the app at the moment -> log it
                if (currentActivity == null) {
                    Log.d("MainApplication", "APP PAUSE");
                    StatsWriter.writeStats(MainApplication.getAppContext(), "app_pause");
                    hasBeenLeftInBetween = true;

                    SharedPreferences p = MainApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = p.edit();
                    e.putLong("timeOfLeavingApp", System.currentTimeMillis());
                    e.commit();

                    // Unpublished content is hidden again after the app has been left.
                    SHOW_UNPUBLISHED = false;
                }
            }
        }, 1000);
    }

    public void onLocationChanged(Location location) {
        // Stored even when null, overwriting any earlier location.
        mLastLocation = location;

        if (location != null) {
            // zip code via Google
            Log.d("MainApplication", "Location received - " + location.getLatitude() + " | " + location.getLongitude());

            // Locations that arrive while a request is pending are dropped rather than queued.
            if (mRunningReverseGeocoder == null) {
                mRunningReverseGeocoder = new HttpService();
                mRunningReverseGeocoder.getJsonFromUrl("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + roundCoordinate(location.getLatitude()) + "," + roundCoordinate(location.getLongitude()) + "&sensor=true", this, "reverseGeocoding", new HttpService.HttpServiceCallback() {
                    @Override
                    public void serviceFailed(String identifier, Exception exception) {
                        // on failure try again whenever a location is set again
                        mRunningReverseGeocoder = null;
                    }

                    @Override
                    public void serviceSucceeded(String identifier, String jsonString, String filename) {
                        // Cleared before parsing, so later locations can start a new request even
                        // if parsing throws.
                        mRunningReverseGeocoder = null;
                        ReverseGeocodingResponse resp = new Gson().fromJson(jsonString, ReverseGeocodingResponse.class);

                        // The status must be "OK"; any other status leaves zipCode unchanged.
                        if (resp != null && resp.status != null && "OK".equals(resp.status)) {
                            if (resp.results.size() > 0) {
                                ReverseGeocodingResult res = resp.results.get(0);
                                for (ReverseGeocodingResult.AddressComponent ac : res.address_components) {
                                    // Only the first type of each component is compared; the first
                                    // component whose first type is "postal_code" wins and the
                                    // loop stops.
                                    if (ac.types.size() > 0 && ac.types.get(0).equals("postal_code")) {
                                        zipCode = ac.short_name;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }


}

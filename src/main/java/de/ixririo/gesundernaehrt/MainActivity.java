/*
 * Hosts the fragment wrapper layout in portrait orientation and drives startup. It starts a
 * background data synchronization, shows either the splash or the main fragment, and sets up push
 * registration. DataManager reports back through synchronizationDone, which rereads the index and
 * broadcasts "syncEnded". Links arrive as local "openPage" broadcasts; the receiver only stores
 * the URL in MainApplication.urlToOpen, and onResume consumes it later. Push registration reuses
 * an ID cached in the shared "prefs" file while the app version is unchanged and otherwise
 * registers again; in both cases the token is then sent to the push server.
 */
package de.ixririo.gesundernaehrt;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.service.HttpService;
import de.ixririo.gesundernaehrt.ui.fragments.MainFragment;
import de.ixririo.gesundernaehrt.ui.fragments.SplashFragment;

import java.io.IOException;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity implements DataManager.DataManagerCallback {

    /**
     * Assigned in onCreate only when Play Services are available; registerInBackground also
     * creates it if it is still null.
     */
    GoogleCloudMessaging gcm;
    private static final String TAG = "MainActivity";
    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Must match the code checked in onRequestPermissionsResult so that a grant restarts location
     * listening.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 9001;

    private boolean countStart = false;
    private OpenPageBroadcastReceiver mOpenPageBroadcastReceiver;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being displayed.
        return false;
    }

    String SENDER_ID = "YOUR_SENDER_ID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_wrapper);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Publishes this activity so that MainApplication's screen-size helpers and its pause
        // check see a live activity.
        MainApplication.currentActivity = MainActivity.this;
        mOpenPageBroadcastReceiver = new OpenPageBroadcastReceiver();
        // Paired with the unregister in onDestroy; without that the receiver would outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mOpenPageBroadcastReceiver, new IntentFilter("openPage"));

        // the near-by searches and the map use the location
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Only coarse location is requested, and MainApplication.onConnected accepts either
            // coarse or fine.
            EasyPermissions.requestPermissions(this, "Der Standort wird für die Suche in Ihrer Nähe verwendet.",
                    LOCATION_PERMISSION_REQUEST, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // check for connection and fetch updates if possible
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Passes this activity as the callback, so synchronizationDone runs when the sync
                // finishes; the work is kept off the main thread.
                DataManager.getInstance().synchronize(MainActivity.this);
                return null;
            }
        }.execute();

        // check if the splashscreen is needed or if we can show the full main activity right away
        if (!MainApplication.splashShown) {
            // splashShown is static and is set inside showSplashscreen, so within one process only
            // the first MainActivity shows the splash and later ones go straight to the main
            // fragment.
            showSplashscreen();
        } else {
            showMainscreen();
        }

        // init push capabilities
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            // An empty string means there is no usable cached ID: either none was stored, or it
            // was stored under another app version.
            String regid = getRegistrationId();
            if (regid.isEmpty()) {
                registerInBackground();
            } else {
                // A cached ID is still sent on every creation, so the server receives the token at
                // each launch.
                sendRegistrationID(regid);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        countStart = true;
    }



    @Override
    protected void onResume() {
        if (countStart) {
            countStart = false;
        }
        super.onResume();

        // Set by OpenPageBroadcastReceiver; checking it here means a link that arrived while the
        // activity was paused is handled on return.
        if (MainApplication.urlToOpen != null) {
            // Returning to the root first gives the root fragment the first chance to handle the
            // link.
            this.popToRoot();
            if (!((BaseFragment)this.getActiveFragment()).handleLink(MainApplication.urlToOpen)) {
                // Links the fragment declines are opened in another app through ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainApplication.urlToOpen));
                startActivity(browserIntent);
            }
            // Cleared so the same link is not handled again on the next resume.
            MainApplication.urlToOpen = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted location starts the listening that onConnected skipped without it.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((MainApplication) getApplication()).onConnected(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOpenPageBroadcastReceiver);
    }

    public void showImprint() {
    }

    public void showSplashscreen() {
        // Posted to the UI thread so this method can be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // Set when the runnable runs on the UI thread, not when the method is called.
                MainApplication.splashShown = true;
                Fragment nextFragment;
                nextFragment = new SplashFragment();
                showFragment(getActiveFragment(), nextFragment, false);
            }
        });
    }

    public void afterSplash() {
        showMainscreen();
    }

    public void showMainscreen() {
        // initTitle runs on the calling thread, before the fragment swap is posted to the UI
        // thread.
        initTitle();

        runOnUiThread(new Runnable() {
            public void run() {
                Fragment nextFragment;
                nextFragment = new MainFragment();
                showFragment(getActiveFragment(), nextFragment);
            }
        });
    }

    @Override
    public void synchronizationDone(boolean successful) {
        // On failure nothing is reread or broadcast, so views keep the index that was read
        // earlier.
        if (successful) {
            // read again after the update
            DataManager.getInstance().readIndex(true);

            // now the views should get some info about a new index
            CommonHelper.sendBroadcast(this, "syncEnded");
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    private boolean checkPlayServices() {
        // Only SUCCESS lets push setup continue; both failure branches return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // A user-recoverable error shows the Play Services resolution dialog, but push
                // setup is still skipped for this creation and is tried again at the next
                // onCreate.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                return false;
            }
            return false;
        }
        return true;
    }

    private String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences(this);
        String registrationId = prefs.getString("PREFS_GCM_REG_ID", "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("PREFS_GCM_APP_VERSION", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(this);
        // The default Integer.MIN_VALUE never equals a real versionCode, so a missing version also
        // forces re-registration. Example: an ID saved under version 37 while the app is now 38
        // returns an empty string, and registerInBackground runs.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        // The context parameter is not used; the activity's own "prefs" file is read, the same
        // file MainApplication uses for timeOfLeavingApp.
        return getSharedPreferences("prefs", android.content.Context.MODE_PRIVATE);

    }

    private static int getAppVersion(Context context) {
        // Looking up its own package is wrapped so that the checked exception is rethrown as a
        // RuntimeException and callers need no throws clause.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerInBackground() {
        // gcm.register blocks, so registration runs in an AsyncTask rather than on the main
        // thread.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        // Created here when null, so the task does not depend on onCreate having
                        // assigned it.
                        gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
                    }
                    String regid = gcm.register(SENDER_ID);
                    msg = "Device registered";
                    Log.d(TAG, msg);
                    // On IOException the ID is neither stored nor sent; the next onCreate finds no
                    // cached ID and registers again.
                    storeRegistrationId(regid);
                } catch (IOException ex) {
                }
                return null;
            }
        }.execute(null, null, null);
    }

    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences(this);
        int appVersion = getAppVersion(this);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREFS_GCM_REG_ID", regId);
        // Storing the version lets getRegistrationId discard the ID after an app update.
        editor.putInt("PREFS_GCM_APP_VERSION", appVersion);
        // commit writes synchronously, which happens here on the AsyncTask's background thread.
        editor.commit();
        // Sends the fresh token at once, so a new registration does not wait for the next launch.
        sendRegistrationID(regId);
    }

    private void sendRegistrationID(String regId) {
        // The token is appended without encoding to the query string of the request.
        String url = "https://push-server.example/saveToken.php?client=android&apikey=YOUR_API_KEY&token_android=" + regId;

        HttpService service = new HttpService();
        // Success and failure are only logged and nothing is retried here; the token is sent again
        // at the next creation that finds a cached ID.
        service.getJsonFromUrl(url, MainApplication.getAppContext(), "fileList", new HttpService.HttpServiceCallback() {
            @Override
            public void serviceFailed(String identifier, Exception ex) {
                Log.e(TAG, "error! " + identifier, ex);
            }

            @Override
            public void serviceSucceeded(String identifier, String jsonString, String filename) {
                Log.d(TAG, "token stored: " + jsonString);
            }
        });
    }

    private class OpenPageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only stores the "msg" extra, and the link is acted on in the next onResume. A
            // missing extra sets urlToOpen to null, so nothing is opened.
            MainApplication.urlToOpen = intent.getStringExtra("msg");
        }
    }
}

// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-ins in this tree take the
// place of the host services, so they always count as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // The host services are the stand-ins compiled into the app: nothing to install or update.
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        // Any failure of the host services can be mended by installing or updating them.
        return errorCode != ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play-Dienste")
                .setMessage("Die Google Play-Dienste sind nicht verfügbar (Fehler " + errorCode + ").")
                .setPositiveButton("OK", null)
                .create();
    }
}

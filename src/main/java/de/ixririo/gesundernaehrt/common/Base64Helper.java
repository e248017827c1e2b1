/*
 * Converts between UTF-8 text and Base64 using Android's DEFAULT flags; both directions log any
 * failure and return an empty string instead of throwing.
 */
package de.ixririo.gesundernaehrt.common;

import android.util.Base64;
import android.util.Log;

public class Base64Helper {
    public static String decodeBase64(String base64) {
        String plainString = "";
        try {
            // Malformed input is logged and gives an empty string.
            byte[] recBytes = Base64.decode(base64, Base64.DEFAULT);
            plainString = new String(recBytes, "UTF-8");
        } catch (Exception exception) {
            Log.e("Base64Helper", exception.getLocalizedMessage());
        }
        return plainString;
    }

    /**
     * DEFAULT output wraps long lines and ends with a line terminator, so callers comparing
     * strings may need to trim it.
     */
    public static String encodeBase64(String plainTextString) {
        String base64EncodedString = "";
        try {
            base64EncodedString = Base64.encodeToString(plainTextString.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception exception) {
            Log.e("Base64Helper", exception.getLocalizedMessage());
        }
        return base64EncodedString;
    }
}

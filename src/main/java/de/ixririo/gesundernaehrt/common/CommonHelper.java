package de.ixririo.gesundernaehrt.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.ixririo.gesundernaehrt.MainApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the whole app: JSON, date and number formats, pixel conversion,
 * bitmaps, file hashes and local broadcasts.
 */
public class CommonHelper {

    /**
     * Dates are written with a fixed pattern including milliseconds and the zone offset, so stored
     * diary and profile data reads back the same on any device locale or OS version. Gson is
     * thread-safe, so one instance serves all callers.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    public static Gson getGson() {
        return gson;
    }

    /**
     * Day granularity, e.g. "23.10.2015". Equal strings mean the same day. A new instance per call,
     * because SimpleDateFormat is not thread-safe.
     */
    public static DateFormat getDateFormatter() {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
    }

    /**
     * Date and time, e.g. "23.10.2015 13:45:00" (the format of IConstants.CONTENT_ZIP_TIMESTAMP).
     */
    public static DateFormat getDateTimeFormatter() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
    }

    /**
     * German decimals with up to two fraction digits and no grouping, e.g. "12,35". The weight
     * field shows this text and is read back by replacing "," with ".".
     */
    public static NumberFormat getDefaultNumberFormatter() {
        NumberFormat nf = NumberFormat.getInstance(Locale.GERMANY);
        nf.setMaximumFractionDigits(2);
        nf.setGroupingUsed(false);
        return nf;
    }

    /**
     * German number without fraction digits, e.g. for chart axis labels.
     */
    public static NumberFormat getDefaultIntegerNumberFormatter() {
        return NumberFormat.getIntegerInstance(Locale.GERMANY);
    }

    public static float dipToPixels(Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                context.getResources().getDisplayMetrics());
    }

    public static int pixelsToDip(Context context, int pixels) {
        return (int) (pixels / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a desaturated copy of the same size; transparency is kept.
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

    /**
     * Rotates the bitmap clockwise by the given degrees and writes the result as JPEG to
     * targetPath, replacing the file there. The source bitmap is left to the caller.
     */
    public static void rotateBitmap(Bitmap source, int degrees, String targetPath) throws IOException {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        FileOutputStream out = new FileOutputStream(targetPath);
        try {
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        // createBitmap may hand back the source itself, which belongs to the caller.
        if (rotated != source) {
            rotated.recycle();
        }
    }

    /**
     * The same calendar day as date, at the given time of day (milliseconds 0).
     */
    public static Date normalizeDate(Date date, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * MD5 of the file's bytes as 32 lower-case hex digits, or null if the file cannot be read.
     */
    public static String fileToMD5(String filePath) {
        InputStream in = null;
        try {
            in = new FileInputStream(filePath);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e("CommonHelper", "MD5 of " + filePath + " failed", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Local broadcast with the given action and no message.
     */
    public static void sendBroadcast(Context context, String action) {
        sendBroadcast(context, action, null);
    }

    /**
     * Local broadcast with the given action; msg goes into the extra IConstants.EXTRA_MESSAGE
     * ("msg"). Receivers are registered on the application's LocalBroadcastManager, which is also
     * used when context is null (e.g. getActivity() of a detached fragment).
     */
    public static void sendBroadcast(Context context, String action, String msg) {
        Intent intent = new Intent(action);
        intent.putExtra(IConstants.EXTRA_MESSAGE, msg);
        LocalBroadcastManager.getInstance(context != null ? context : MainApplication.getAppContext())
                .sendBroadcast(intent);
    }
}

/*
 * Sends one usage-statistics event to a remote endpoint, but only when the user has opted in and
 * the device is online. writeStats builds a string map of token, device, OS, app version and
 * optional action and detail, serializes it with Gson, and hands the URL and JSON to
 * StatsWriterTask. The task POSTs the body off the main thread and discards the response. A random
 * token kept in the "prefs" preferences ties events from the same install together.
 */
package de.ixririo.gesundernaehrt.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.internal.StringMap;

import de.ixririo.gesundernaehrt.service.HttpService;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class StatsWriter {

    static Gson gson = new Gson();

    /**
     * Skips the call entirely for a null context, because the three-argument overload dereferences
     * the context at once.
     */
    public static void writeStats(Context context, String status) {
        if (context != null)
            writeStats(context, status, null);
    }

    public static void writeStats(Context context, String status, String data) {
        SharedPreferences settings = context.getSharedPreferences("prefs",
                Context.MODE_PRIVATE);
        // Opt-in: with the preference absent the default false applies, so nothing is sent.
        boolean writeStats = settings.getBoolean("writeStatistics", false);

        if (!writeStats)
            return;

        HttpService h = new HttpService(context);
        if (h.isOnline()) {
            StringMap<String> stats = new StringMap<>();
            try {
                // Version name and code come from the installed package info; if that lookup
                // throws, the catch below drops the whole event.
                String appName = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
                int appVer = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode;

                String statsToken = settings.getString("statsToken", null);
                // Generated once as 8 random characters and stored with commit, so later events
                // reuse the same token.
                if (statsToken == null) {
                    statsToken = CryptoHelper.getRandomString(8);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("statsToken", statsToken);
                    editor.commit();
                }

                stats.put("userToken", statsToken);
                stats.put("client", "Android");
                stats.put("device", getDeviceName());
                stats.put("osVersion", "Android " + Build.VERSION.RELEASE);
                stats.put("appVersion", appName + " (" + appVer + ")");

                // The action and detail keys are left out of the JSON when their values are null.
                if (status != null)
                    stats.put("action", status);
                if (data != null)
                    stats.put("detail", data);

                StatsWriterTask t = new StatsWriterTask();
                // Element 0 is the target URL and element 1 the JSON body, matching how
                // doInBackground reads its arguments.
                t.execute(new String[]{"https://stats.example/stats.php?apikey=YOUR_API_KEY", gson.toJson(stats)});
            } catch (Exception e) {
                // statistics are best-effort; failures are ignored
            }
        }
    }

    /**
     * Avoids repeating the maker in the name, e.g. manufacturer "ABC" with model "ABC 10" gives
     * "ABC 10", while model "X2" gives "ABC X2"; the prefix check is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Runs the network work on a background thread; the result is always null, so callers learn
     * nothing about success.
     */
    public static class StatsWriterTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... arg) {
            try {
                URL url = new URL(arg[0]);

                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                // Both timeouts are 15 seconds, so a stalled server cannot hold the task
                // indefinitely.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Getting the output stream already opens the connection, so the body is written
                // first and the later connect() adds nothing.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(arg[1]);
                writer.flush();
                writer.close();
                os.close();

                connection.connect();
                InputStream inputStream = connection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                // Drains the response body until read returns no more bytes; the text and response
                // code are read but not returned.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    baos.write(buffer, 0, bufferLength);
                }
                baos.toString("UTF-8");
                connection.getResponseCode();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}

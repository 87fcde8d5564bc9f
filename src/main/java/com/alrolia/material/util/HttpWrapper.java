package com.alrolia.material.util;

import android.util.Log;

import com.alrolia.AlroLiaApp;
import com.alrolia.http.HttpConnection;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Blocking JSON POSTs to the backend, for worker threads.
 */
public class HttpWrapper {

    private static final String TAG = HttpWrapper.class.getSimpleName();

    /** The backend's addFile endpoint, relative to the base URL. */
    static final String ADD_FILE_PATH = "api/files/google-add";

    /**
     * Posts the metadata to the backend's addFile endpoint under the configured base URL (system
     * property alrolia.api.url, else AlroLiaApp.BASE_URL). Returns the reply body, or null when the
     * request fails.
     */
    public static String sendJSONPost(JsonObject json) {
        String base = System.getProperty("alrolia.api.url", AlroLiaApp.BASE_URL);
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        HttpURLConnection connection = null;
        try {
            byte[] bytes = json.toString().getBytes("UTF-8");
            connection = HttpConnection.sendPost(base + ADD_FILE_PATH, "application/json; charset=UTF-8", null, bytes);
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String reply = in == null ? "" : HttpConnection.readText(in);
            if (status < 200 || status >= 300) {
                Log.e(TAG, "POST " + ADD_FILE_PATH + " failed with HTTP " + status + ": " + reply);
                return null;
            }
            return reply;
        } catch (Exception e) {
            Log.e(TAG, "POST " + ADD_FILE_PATH + " failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

package com.alrolia.material.util;

import android.util.Log;

import com.alrolia.AlroLiaApp;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking JSON POSTs to the backend, for worker threads.
 */
public class HttpWrapper {

    private static final String TAG = HttpWrapper.class.getSimpleName();

    /** The backend's addFile endpoint, relative to the base URL. */
    static final String ADD_FILE_PATH = "api/files/google-add";

    private static final int TIMEOUT_MS = 15000;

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
            connection = (HttpURLConnection) new URL(base + ADD_FILE_PATH).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String reply = "";
            if (in != null) {
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                    reply = body.toString("UTF-8");
                } finally {
                    in.close();
                }
            }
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

package com.alrolia.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET helper for the key server.
 */
public class HttpConnection {

    private static final int TIMEOUT_MS = 15000;

    /**
     * Sends a GET request and returns the body text ("" for an empty body). A status other than 2xx
     * throws an IOException.
     */
    public String sendGet(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "text/plain");

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("GET " + url + " failed with HTTP " + status);
            }

            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8").trim();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}

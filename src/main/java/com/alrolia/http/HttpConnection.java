package com.alrolia.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HTTP helper: GET for the key server, POST for the app's other requests.
 */
public class HttpConnection {

    public static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8";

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
            return readText(connection.getInputStream()).trim();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends a POST of the body with the given Content-Type and, when not null, Authorization header.
     * Returns the connection to read the answer from; the caller disconnects it.
     */
    public static HttpURLConnection sendPost(String url, String contentType, String authorization, byte[] body)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", contentType);
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            return connection;
        } catch (IOException | RuntimeException e) {
            connection.disconnect();
            throw e;
        }
    }

    /** A {@link #FORM} body of the given names and values (name, value, name, value, ...). */
    public static byte[] formBody(String... namesAndValues) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        return body.toString().getBytes("UTF-8");
    }

    /** The rest of the stream as UTF-8 text; closes the stream. */
    public static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

/* Stand-in plumbing (no outside library): an in-process HTTP connection answering a stand-in cloud's link with a stored item. */
package com.alrolia.standin;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Answers 404 unless {@link #answer()} serves an item's bytes or redirects; used for the OneDrive and Box link hosts. */
public abstract class StoredItemConnection extends HttpURLConnection {
    private String location;
    private byte[] body = new byte[0];

    protected StoredItemConnection(URL url) {
        super(url);
        responseCode = HTTP_NOT_FOUND;
    }

    /** Works out the answer to {@link #url} (once, on connecting) by calling {@link #serve} or {@link #redirect}. */
    protected abstract void answer() throws IOException;

    protected final void serve(byte[] content) {
        body = content;
        responseCode = HTTP_OK;
    }

    protected final void redirect(String to) {
        location = to;
        responseCode = HTTP_MOVED_TEMP;
    }

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String s) {
        return StandInIo.decode(s);
    }

    @Override
    public void connect() throws IOException {
        if (connected) {
            return;
        }
        connected = true;
        answer();
    }

    @Override
    public int getResponseCode() throws IOException {
        connect();
        return responseCode;
    }

    @Override
    public String getHeaderField(String name) {
        try {
            connect();
        } catch (IOException e) {
            return null;
        }
        if ("Location".equalsIgnoreCase(name)) {
            return location;
        }
        if ("Content-Length".equalsIgnoreCase(name)) {
            return String.valueOf(body.length);
        }
        return null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        if (responseCode != HTTP_OK) {
            throw new FileNotFoundException(url.toString());
        }
        return new ByteArrayInputStream(body);
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean usingProxy() {
        return false;
    }
}

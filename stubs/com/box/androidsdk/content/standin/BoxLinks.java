/* Stand-in for Box's shared-link download host (not served): answers https://box.standin/ links in-process. */
package com.box.androidsdk.content.standin;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Shared links' download addresses look like {@code https://box.standin/shared/static/<account>/<id>} and give
 * the file's bytes while its link is open. A URL stream handler for https routes this host here.
 */
public final class BoxLinks {
    public static final String HOST = "box.standin";

    private BoxLinks() {
    }

    public static String downloadUrl(String account, String id) {
        return "https://" + HOST + "/shared/static/" + enc(account) + "/" + enc(id);
    }

    /** An HTTP connection for a URL of {@link #HOST}, answered from the stored files. */
    public static HttpURLConnection openConnection(URL url) {
        return new LinkConnection(url);
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class LinkConnection extends HttpURLConnection {
        private byte[] body = new byte[0];

        LinkConnection(URL url) {
            super(url);
            responseCode = HTTP_NOT_FOUND;
        }

        @Override
        public void connect() throws IOException {
            if (connected) {
                return;
            }
            connected = true;
            String[] parts = url.getPath().split("/");
            if (url.getPath().startsWith("/shared/static/") && parts.length == 5) {
                BoxStore store = new BoxStore(dec(parts[3]));
                String id = dec(parts[4]);
                if ("open".equals(store.getLinkAccess(id))) {
                    body = store.read(id);
                    responseCode = HTTP_OK;
                }
            }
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
}

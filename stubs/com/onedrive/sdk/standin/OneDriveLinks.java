/* Stand-in for OneDrive's sharing-link web host (not served): answers https://onedrive.standin/ links in-process. */
package com.onedrive.sdk.standin;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sharing links look like {@code https://onedrive.standin/s/<account>/<id>}; such a link answers with a redirect
 * to {@code /redir?resid=<id>&account=<account>}, and {@code /redir} or {@code /download} with that query give the
 * item's bytes. Only items with a sharing link are served. A URL stream handler for https routes this host here.
 */
public final class OneDriveLinks {
    public static final String HOST = "onedrive.standin";

    private OneDriveLinks() {
    }

    public static String webUrl(String account, String id) {
        return "https://" + HOST + "/s/" + enc(account) + "/" + enc(id);
    }

    /** An HTTP connection for a URL of {@link #HOST}, answered from the stored items. */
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
        private String location;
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
            String path = url.getPath();
            String[] parts = path.split("/");
            if (path.startsWith("/s/") && parts.length == 4) {
                String account = dec(parts[2]);
                String id = dec(parts[3]);
                if (getInstanceFollowRedirects()) {
                    serve(account, id);
                } else if (new OneDriveStore(account).isShared(id)) {
                    responseCode = HTTP_MOVED_TEMP;
                    location = "https://" + HOST + "/redir?resid=" + enc(id) + "&account=" + enc(account);
                }
            } else if ("/redir".equals(path) || "/download".equals(path)) {
                Map<String, String> query = new HashMap<>();
                if (url.getQuery() != null) {
                    for (String pair : url.getQuery().split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            query.put(pair.substring(0, eq), dec(pair.substring(eq + 1)));
                        }
                    }
                }
                if (query.containsKey("resid") && query.containsKey("account")) {
                    serve(query.get("account"), query.get("resid"));
                }
            }
        }

        private void serve(String account, String id) throws IOException {
            OneDriveStore store = new OneDriveStore(account);
            if (store.isShared(id)) {
                body = store.read(id);
                responseCode = HTTP_OK;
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
}

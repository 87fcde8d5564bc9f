/* Stand-in for OneDrive's sharing-link web host (not served): answers https://onedrive.standin/ links in-process. */
package com.onedrive.sdk.standin;

import com.alrolia.standin.StoredItemConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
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
        return "https://" + HOST + "/s/" + StoredItemConnection.encode(account) + "/" + StoredItemConnection.encode(id);
    }

    /** An HTTP connection for a URL of {@link #HOST}, answered from the stored items. */
    public static HttpURLConnection openConnection(URL url) {
        return new StoredItemConnection(url) {
            @Override
            protected void answer() throws IOException {
                String path = url.getPath();
                String[] parts = path.split("/");
                if (path.startsWith("/s/") && parts.length == 4) {
                    String account = decode(parts[2]);
                    String id = decode(parts[3]);
                    if (getInstanceFollowRedirects()) {
                        serveShared(account, id);
                    } else if (new OneDriveStore(account).isShared(id)) {
                        redirect("https://" + HOST + "/redir?resid=" + encode(id) + "&account=" + encode(account));
                    }
                } else if ("/redir".equals(path) || "/download".equals(path)) {
                    Map<String, String> query = new HashMap<>();
                    if (url.getQuery() != null) {
                        for (String pair : url.getQuery().split("&")) {
                            int eq = pair.indexOf('=');
                            if (eq > 0) {
                                query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                            }
                        }
                    }
                    if (query.containsKey("resid") && query.containsKey("account")) {
                        serveShared(query.get("account"), query.get("resid"));
                    }
                }
            }

            private void serveShared(String account, String id) throws IOException {
                OneDriveStore store = new OneDriveStore(account);
                if (store.isShared(id)) {
                    serve(store.read(id));
                }
            }
        };
    }
}

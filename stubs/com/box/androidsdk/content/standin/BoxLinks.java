/* Stand-in for Box's shared-link download host (not served): answers https://box.standin/ links in-process. */
package com.box.androidsdk.content.standin;

import com.alrolia.standin.StoredItemConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shared links' download addresses look like {@code https://box.standin/shared/static/<account>/<id>} and give
 * the file's bytes while its link is open. A URL stream handler for https routes this host here.
 */
public final class BoxLinks {
    public static final String HOST = "box.standin";

    private BoxLinks() {
    }

    public static String downloadUrl(String account, String id) {
        return "https://" + HOST + "/shared/static/" + StoredItemConnection.encode(account) + "/"
                + StoredItemConnection.encode(id);
    }

    /** An HTTP connection for a URL of {@link #HOST}, answered from the stored files. */
    public static HttpURLConnection openConnection(URL url) {
        return new StoredItemConnection(url) {
            @Override
            protected void answer() throws IOException {
                String[] parts = url.getPath().split("/");
                if (url.getPath().startsWith("/shared/static/") && parts.length == 5) {
                    BoxStore store = new BoxStore(decode(parts[3]));
                    String id = decode(parts[4]);
                    if ("open".equals(store.getLink(id))) {
                        serve(store.read(id));
                    }
                }
            }
        };
    }
}

/* Stand-in plumbing (no outside library): sends the outside API hosts the SDKs and the app call to the local stand-in server. */
package com.alrolia.standin;

import com.box.androidsdk.content.standin.BoxLinks;
import com.onedrive.sdk.standin.OneDriveLinks;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A JVM-wide URLStreamHandlerFactory: https requests to the Dropbox, Google, key-server and mail hosts go to
 * http://127.0.0.1:port as plain HTTP with the header X-Original-Host;
 * https links of the OneDrive and Box stand-ins' hosts are answered in-process by OneDriveLinks and BoxLinks.
 * Every other URL keeps the JDK's handler. The factory can be set once per JVM while Robolectric loads this class
 * once per sandbox, so "installed" and the port live in system properties.
 */
public final class HttpsRedirect {
    public static final Set<String> HTTPS_HOSTS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "api.dropboxapi.com", "content.dropboxapi.com", "www.googleapis.com",
            "primary.keyserver.example", "fallback.keyserver.example", "mail.alrolia.example", "keys.example")));
    /** Header added to redirected requests so the server can tell the original host. */
    public static final String ORIGINAL_HOST = "X-Original-Host";
    static final String PORT = "alrolia.standin.redirect.port";
    private static final String INSTALLED = "alrolia.standin.redirect.installed";

    private HttpsRedirect() {
    }

    /** Redirects the hosts to http://127.0.0.1:port from now on (call again to change the port). */
    public static synchronized void to(int port) throws IOException {
        System.setProperty(PORT, Integer.toString(port));
        if (System.getProperty(INSTALLED) != null) {
            return;
        }
        // made before the factory exists, so they keep the JDK's handlers
        final URL jdkHttps = new URL("https://localhost/");
        final URL jdkHttp = new URL("http://localhost/");
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                if ("https".equals(protocol)) {
                    return new Handler(jdkHttps, jdkHttp, HTTPS_HOSTS, 443);
                }
                return null;
            }
        });
        System.setProperty(INSTALLED, "true");
    }

    /** Stops redirecting (the factory stays; every host then uses the JDK's handlers). */
    public static void off() {
        System.clearProperty(PORT);
    }

    private static final class Handler extends URLStreamHandler {
        private final URL jdkSame;
        private final URL jdkHttp;
        private final Set<String> hosts;
        private final int defaultPort;

        Handler(URL jdkSame, URL jdkHttp, Set<String> hosts, int defaultPort) {
            this.jdkSame = jdkSame;
            this.jdkHttp = jdkHttp;
            this.hosts = hosts;
            this.defaultPort = defaultPort;
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override // the Dropbox SDK calls url.openConnection(Proxy); URLStreamHandler's default throws
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            if ("https".equals(u.getProtocol()) && OneDriveLinks.HOST.equalsIgnoreCase(u.getHost())) {
                return OneDriveLinks.openConnection(u);
            }
            if ("https".equals(u.getProtocol()) && BoxLinks.HOST.equalsIgnoreCase(u.getHost())) {
                return BoxLinks.openConnection(u);
            }
            String port = System.getProperty(PORT);
            if (port != null && u.getHost() != null && hosts.contains(u.getHost().toLowerCase(Locale.ROOT))) {
                // new URL(context, spec) with a same-protocol context takes the context's (the JDK's) handler
                URL local = new URL(jdkHttp, "http://127.0.0.1:" + port + u.getFile());
                URLConnection c = local.openConnection(Proxy.NO_PROXY);
                c.setRequestProperty(ORIGINAL_HOST, u.getHost());
                return c;
            }
            URL jdk = new URL(jdkSame, u.toExternalForm());
            return proxy == null ? jdk.openConnection() : jdk.openConnection(proxy);
        }
    }
}

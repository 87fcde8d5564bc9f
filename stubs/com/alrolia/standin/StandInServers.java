/* Stand-in plumbing (no outside library): starts the local stand-in servers (Dropbox, Google Drive, backend, key server, mail) and the redirect to them. */
package com.alrolia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One HTTP server on 127.0.0.1 serves every stand-in: requests redirected by {@link HttpsRedirect} (header
 * X-Original-Host) go to the Dropbox, Google Drive, key-server or mail stand-in by host; requests without it are the
 * app's backend (base URL in the system property {@code alrolia.api.url}). All state is kept in files under
 * {@code alrolia.standin.dir}. The port lives in the system property {@code alrolia.standin.port}: when a
 * Robolectric sandbox loads this class again, {@link #startAll()} has the older sandbox's server stop and
 * starts its own on the same port, so the backend calls this sandbox's Firebase stand-ins.
 */
public final class StandInServers {
    public static final String PORT = "alrolia.standin.port";
    public static final String API_URL = "alrolia.api.url";
    private static final String OWNER = "alrolia.standin.owner";
    private static final String STOP = "/standin-admin/stop";
    /** Tells this class load (one per Robolectric sandbox) from the others. */
    private static final String ME = UUID.randomUUID().toString();
    private static HttpServer server;
    private static ExecutorService executor;

    private StandInServers() {
    }

    /** Starts the servers (once per class load), installs the redirect and sets alrolia.api.url. */
    public static synchronized void startAll() {
        if (server != null && ME.equals(System.getProperty(OWNER))) {
            return;
        }
        String oldPort = System.getProperty(PORT);
        int port = 0;
        if (oldPort != null) {
            port = Integer.parseInt(oldPort);
            askToStop(port, System.getProperty(OWNER));
        }
        try {
            start(port);
            int bound = server.getAddress().getPort();
            System.setProperty(PORT, Integer.toString(bound));
            System.setProperty(OWNER, ME);
            System.setProperty(API_URL, "http://127.0.0.1:" + bound + "/");
            HttpsRedirect.to(bound);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    /** Stops this class load's servers and the redirect. */
    public static synchronized void stopAll() {
        stopServer();
        if (ME.equals(System.getProperty(OWNER))) {
            System.clearProperty(OWNER);
            System.clearProperty(PORT);
            System.clearProperty(API_URL);
            HttpsRedirect.off();
        }
    }

    private static synchronized void stopServer() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Binds the port (retrying while an older server lets go of it; any free port at last). */
    private static void start(final int port) throws IOException {
        final IOException[] failure = new IOException[1];
        // the server's dispatcher thread takes its daemon status from the thread that starts it
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    executor = Executors.newCachedThreadPool(new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "alrolia-standin");
                            t.setDaemon(true);
                            return t;
                        }
                    });
                    HttpServer s = null;
                    for (int attempt = 0; s == null; attempt++) {
                        try {
                            s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                                    attempt < 40 ? port : 0), 50);
                        } catch (BindException e) {
                            Thread.sleep(50);
                        }
                    }
                    s.createContext("/", new Dispatcher());
                    s.setExecutor(executor);
                    s.start();
                    server = s;
                } catch (IOException e) {
                    failure[0] = e;
                } catch (InterruptedException e) {
                    failure[0] = new IOException(e);
                }
            }
        }, "alrolia-standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Asks the server of another class load to stop; nothing if none answers. */
    private static void askToStop(int port, String owner) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + STOP)
                    .openConnection(Proxy.NO_PROXY);
            c.setRequestMethod("POST");
            c.setRequestProperty("X-Standin-Owner", owner == null ? "" : owner);
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            // no server there any more: the port is free
        }
    }

    private static final class Dispatcher implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String host = ex.getRequestHeaders().getFirst(HttpsRedirect.ORIGINAL_HOST);
                host = host == null ? "" : host.toLowerCase(Locale.ROOT);
                if (host.isEmpty() && STOP.equals(ex.getRequestURI().getPath())) {
                    stopRequested(ex);
                } else if (host.isEmpty()) {
                    BackendStandIn.handle(ex);
                } else if ("api.dropboxapi.com".equals(host) || "content.dropboxapi.com".equals(host)) {
                    DropboxStandIn.handle(ex);
                } else if ("www.googleapis.com".equals(host)) {
                    DriveStandIn.handle(ex);
                } else if ("keys.example".equals(host) || host.endsWith(".keyserver.example")) {
                    KeyServerStandIn.handle(ex);
                } else if ("mail.alrolia.example".equals(host)) {
                    MailStandIn.handle(ex);
                } else {
                    StandInIo.sendText(ex, 404, "No stand-in for host " + host);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                try {
                    StandInIo.sendText(ex, 500, "stand-in failure: " + t);
                } catch (Throwable ignored) {
                    ex.close();
                }
            }
        }

        private void stopRequested(HttpExchange ex) throws IOException {
            final HttpServer current;
            synchronized (StandInServers.class) {
                current = server;
            }
            if (current == null || !ME.equals(ex.getRequestHeaders().getFirst("X-Standin-Owner"))) {
                StandInIo.sendText(ex, 409, "not the owner");
                return;
            }
            StandInIo.sendText(ex, 200, "stopping");
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    stopServer();
                }
            }, "alrolia-standin-stop");
            t.setDaemon(true);
            t.start();
        }
    }
}

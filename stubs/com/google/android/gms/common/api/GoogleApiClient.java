/* Stand-in for Play services' GoogleApiClient (needs the Play services app): connecting always succeeds, callbacks run on the main looper. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Api<?>, Object> apis;
    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Map<Api<?>, Object> apis) {
        this.apis = apis;
    }

    public interface ConnectionCallbacks {
        void onConnected(@Nullable Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    /** Connects asynchronously; the registered callbacks then get onConnected on the main looper. */
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ConnectionCallbacks> targets;
                synchronized (GoogleApiClient.this) {
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    connected = true;
                    targets = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
                }
                for (ConnectionCallbacks callbacks : targets) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public synchronized void disconnect() {
        connecting = false;
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** As in Play services, a callback registered on a connected client is told so at once (posted). */
    public synchronized void registerConnectionCallbacks(@NonNull final ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
        if (connected) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean tell;
                    synchronized (GoogleApiClient.this) {
                        tell = connected && connectionCallbacks.contains(callbacks);
                    }
                    if (tell) {
                        callbacks.onConnected(null);
                    }
                }
            });
        }
    }

    public synchronized void unregisterConnectionCallbacks(@NonNull ConnectionCallbacks callbacks) {
        connectionCallbacks.remove(callbacks);
    }

    /** Kept only: connecting never fails here. */
    public synchronized void registerConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    /** Stand-in only: the options the client was built with for api, or null when api was not added. */
    @SuppressWarnings("unchecked")
    public <O> O standInApiOptions(Api<O> api) {
        return (O) apis.get(api);
    }

    /** Whether api was added to this client (stand-in only). */
    public boolean standInHasApi(Api<?> api) {
        return apis.containsKey(api);
    }

    public static final class Builder {
        private final Map<Api<?>, Object> apis = new HashMap<Api<?>, Object>();
        private OnConnectionFailedListener failedListener;
        private boolean autoManage;

        public Builder(@NonNull Context context) {
            if (context == null) {
                throw new NullPointerException("Null context is not permitted.");
            }
        }

        /** The client connects by itself once built, as an auto-managed client does when its activity starts. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManage = true;
            failedListener = listener;
            return this;
        }

        public Builder addOnConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
            failedListener = listener;
            return this;
        }

        public <O> Builder addApi(@NonNull Api<O> api, @NonNull O options) {
            apis.put(api, options);
            return this;
        }

        public Builder addApi(@NonNull Api<?> api) {
            apis.put(api, null);
            return this;
        }

        /** Accepted: the stand-in grants every scope. */
        public Builder addScope(@NonNull Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(new HashMap<Api<?>, Object>(apis));
            if (failedListener != null) {
                client.registerConnectionFailedListener(failedListener);
            }
            if (autoManage) {
                client.connect();
            }
            return client;
        }
    }
}

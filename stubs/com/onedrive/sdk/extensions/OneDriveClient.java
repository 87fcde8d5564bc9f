/* Stand-in for the OneDrive SDK (not served): client over the stand-in's stored items, signed in without UI. */
package com.onedrive.sdk.extensions;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.standin.OneDriveStore;

/** Requests run synchronously in the calling thread, against the signed-in account's folder. */
public class OneDriveClient implements IOneDriveClient {
    private final IClientConfig config;

    OneDriveClient(IClientConfig config) {
        this.config = config;
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return config.getAuthenticator();
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(this);
    }

    /** The signed-in account's items; throws when signed out. */
    OneDriveStore store(String request) {
        IAccountInfo info = getAuthenticator().getAccountInfo();
        if (info == null) {
            throw new ClientException("Not signed in", null);
        }
        config.getLogger().logDebug(request + " for " + info.getAccountName());
        return new OneDriveStore(info.getAccountName());
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        /** Signs in at once (no UI) and calls back on the main looper with the client. */
        public void loginAndBuildClient(Activity activity, final ICallback<IOneDriveClient> callback) {
            Handler main = new Handler(Looper.getMainLooper());
            try {
                IAuthenticator authenticator = config.getAuthenticator();
                if (authenticator instanceof MSAAuthenticator) {
                    ((MSAAuthenticator) authenticator).login(null);
                }
                if (authenticator.getAccountInfo() == null) {
                    throw new ClientException("Sign-in failed", null);
                }
                final IOneDriveClient client = new OneDriveClient(config);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.success(client);
                    }
                });
            } catch (final ClientException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.failure(e);
                    }
                });
            }
        }
    }
}

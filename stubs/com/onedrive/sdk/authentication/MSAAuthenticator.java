/* Stand-in for the OneDrive SDK's Microsoft-account authenticator (not served): signs in at once, without UI. */
package com.onedrive.sdk.authentication;

import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

import java.security.SecureRandom;

/**
 * Signs in the stand-in account (system property "alrolia.standin.onedrive.account",
 * default "onedrive-user@example.com") with a fresh access token; logout forgets it.
 */
public abstract class MSAAuthenticator implements IAuthenticator {
    private static final SecureRandom RANDOM = new SecureRandom();
    private volatile IAccountInfo accountInfo;

    public abstract String getClientId();

    public abstract String[] getScopes();

    /** Signs in (no UI); the hint is ignored, the stand-in account is used. */
    public synchronized IAccountInfo login(String emailAddressHint) {
        String clientId = getClientId();
        if (clientId == null || clientId.isEmpty()) {
            throw new ClientException("No client id configured", null);
        }
        final String account = System.getProperty("alrolia.standin.onedrive.account", "onedrive-user@example.com");
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder("EwA");
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        final String accessToken = token.toString();
        accountInfo = new IAccountInfo() {
            @Override
            public String getAccessToken() {
                return accessToken;
            }

            @Override
            public String getAccountName() {
                return account;
            }
        };
        return accountInfo;
    }

    @Override
    public IAccountInfo getAccountInfo() {
        return accountInfo;
    }

    /** Forgets the account and calls back on the main looper. */
    @Override
    public void logout(final ICallback<Void> callback) {
        accountInfo = null;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.success(null);
                }
            });
        }
    }
}

/* Stand-in for Play services' GoogleAuthUtil (needs the Play services app): OAuth tokens for the device's Google accounts, as the Google Drive stand-in server accepts them. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

/**
 * A token is "gdrive-token:" + account name, for any scope, granted without a consent screen.
 * The account must be a "com.google" account in the AccountManager, else GoogleAuthException.
 */
public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String TOKEN_PREFIX = "gdrive-token:";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return getToken(context, new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope);
    }

    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (context == null || account == null || scope == null || scope.isEmpty()) {
            throw new IllegalArgumentException("Context, account and scope are required");
        }
        for (Account known : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (known.name.equals(account.name)) {
                return TOKEN_PREFIX + account.name;
            }
        }
        throw new GoogleAuthException("No Google account " + account.name + " on this device");
    }

    /** Tokens are derived from the account and cached nowhere, so there is nothing to drop. */
    public static void invalidateToken(Context context, String token) {
    }
}

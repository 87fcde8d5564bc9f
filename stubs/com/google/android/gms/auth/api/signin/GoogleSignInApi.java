/* Stand-in for Play services' Google sign-in API (needs the Play services app): the test harness answers the sign-in Intent with the account it picks. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * getSignInIntent returns an Intent with action {@link #ACTION_SIGN_IN}. The harness finishes it
 * with a result Intent carrying the chosen e-mail in {@link #EXTRA_STANDIN_EMAIL}; without that
 * extra (or without a result Intent) the sign-in counts as cancelled.
 */
public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_STANDIN_EMAIL = "standin.google.email";
    public static final String ID_TOKEN_PREFIX = "google-id-token:";
    /** Play services' status code for a sign-in the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInOptions pendingOptions;

    public Intent getSignInIntent(GoogleApiClient client) {
        if (!client.standInHasApi(Auth.GOOGLE_SIGN_IN_API)) {
            throw new IllegalStateException("GoogleApiClient is not configured to use the Google Sign-In API");
        }
        synchronized (this) {
            pendingOptions = client.standInApiOptions(Auth.GOOGLE_SIGN_IN_API);
        }
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_STANDIN_EMAIL);
        if (email == null || email.isEmpty()) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        GoogleSignInOptions options;
        synchronized (this) {
            options = pendingOptions;
        }
        boolean withIdToken = options == null || options.idTokenRequested;
        String idToken = withIdToken ? ID_TOKEN_PREFIX + email : null;
        return new GoogleSignInResult(new GoogleSignInAccount(email, idToken), Status.RESULT_SUCCESS);
    }

    /** Nothing is cached between sign-ins, so signing out only needs a connected client. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }
}

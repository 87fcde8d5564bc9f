/* Stand-in for Firebase Authentication (not served): makes Google credentials for signInWithCredential. */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    /** The id token is the Google sign-in stand-in's GoogleSignInAccount.getIdToken(): "google-id-token:" + e-mail. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}

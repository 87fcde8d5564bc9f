/* Stand-in for Play services' GoogleSignInAccount (needs the Play services app): the account a Google sign-in returned. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    /** "google-id-token:" + e-mail (the Firebase Auth stand-in reads it), or null when no id token was requested. */
    public String getIdToken() {
        return idToken;
    }
}

/* Stand-in for Play services' GoogleAuthException (needs the Play services app): a failed token request. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}

/* Stand-in for Firebase Authentication (not served): why a sign-in or registration task failed.
 * Its base, com.google.firebase.FirebaseException, is the real one from play-services-basement. */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    public FirebaseAuthException(String message) {
        super(message);
    }
}

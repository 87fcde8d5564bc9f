/* Stand-in for Firebase Authentication (not served): a signed-up user of the in-process accounts. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** An opaque id token (the latest, or a new one if forceRefresh); FirebaseAuth.userForIdToken maps it back. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(FirebaseAuth.idToken(this, forceRefresh)));
    }
}

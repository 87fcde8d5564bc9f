package com.alrolia.material.util;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.alrolia.crypto.Secret;
import com.alrolia.model.UserModel;
import com.alrolia.storage.FileListDataSource;

import java.util.concurrent.TimeUnit;

import io.realm.Realm;

/**
 * The signed-in user: Firebase Auth's current user, the hash of their e-mail (their key in
 * Firebase and at the backend) and the user record the wizard keeps in Realm.
 */
public class AccountUtil {

    private static final String TAG = AccountUtil.class.getSimpleName();

    /** The signed-in user's e-mail, or null. */
    public static String obtainPlainMail(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? null : user.getEmail();
    }

    /** The hash of the signed-in user's e-mail, or null. */
    public static String obtainEmailHash(Context context) {
        String mail = obtainPlainMail(context);
        return mail == null ? null : Secret.getHash(mail);
    }

    /**
     * The Firebase id token of the signed-in user, or null. On the main thread only a token that
     * is ready at once is returned.
     */
    public String obtainAccessToken(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return null;
        }
        Task<GetTokenResult> task = user.getIdToken(false);
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Tasks.await(task, 30, TimeUnit.SECONDS);
            }
            return task.isComplete() && task.isSuccessful() ? task.getResult().getToken() : null;
        } catch (Exception e) {
            Log.e(TAG, "no id token", e);
            return null;
        }
    }

    /**
     * Clears what belongs to the previous user before a new login: the sign-in, the local file
     * list and the stored e-mail hash.
     */
    public void resetData(Context context) {
        FirebaseAuth.getInstance().signOut();
        FileListDataSource dataSource = new FileListDataSource(context);
        dataSource.open();
        dataSource.deleteAllFileVO();
        dataSource.close();
        PrefsAccessor.setEmailHash(context, null);
    }

    /** The wizard's record of the signed-in user, or null. */
    public UserModel getUser(Context context) {
        String mail = obtainPlainMail(context);
        if (mail == null) {
            return null;
        }
        Realm realm = Realm.getDefaultInstance();
        UserModel user = realm.where(UserModel.class).equalTo("email", mail).findFirst();
        realm.close();
        return user;
    }
}

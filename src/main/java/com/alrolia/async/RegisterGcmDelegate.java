/*
 * Takes the key pair handed to taskCompletionResult and runs the registration in an AsyncTask.
 * register runs on a pool thread, and its boolean result comes back to onPostExecute on the main
 * thread. A non-null pair is first sent to the key server. The device is then registered with the
 * backend, using the same registration id and access token. The flipper and listener are optional
 * UI targets. Each constructor sets at most one of them, so the other stays null and is skipped.
 */
package com.alrolia.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ViewFlipper;

import com.alrolia.AlroLiaApp;
import com.alrolia.crypto.KeyPairDelegate;
import com.alrolia.crypto.Secret;
import com.alrolia.gcm.GcmUtilities;
import com.alrolia.gcm.ServerUtilities;
import com.alrolia.material.setupWizard.fragments.KeyRegistrationListener;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.model.RegisterDevice;

import java.security.KeyPair;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Registers the device with the backend once a key pair exists, or at once with null: a new
 * public key goes to the key server first. Then it moves the ViewFlipper on or tells the
 * KeyRegistrationListener.
 */
public class RegisterGcmDelegate implements KeyPairDelegate {

    private static final String TAG = RegisterGcmDelegate.class.getSimpleName();

    private final Context context;
    private final GcmUtilities gcmUtil;
    private final String accountName;
    private ViewFlipper flipper;
    private KeyRegistrationListener listener;

    public RegisterGcmDelegate(Context context, GcmUtilities gcmUtil, String accountName) {
        // The application context is kept because register uses it on a background thread after
        // this call has returned.
        this.context = context.getApplicationContext();
        this.gcmUtil = gcmUtil;
        this.accountName = accountName;
    }

    public RegisterGcmDelegate(Context context, GcmUtilities gcmUtil, ViewFlipper flipper, String accountName) {
        this(context, gcmUtil, accountName);
        this.flipper = flipper;
    }

    public RegisterGcmDelegate(Context context, GcmUtilities gcmUtil, String accountName, KeyRegistrationListener listener) {
        this(context, gcmUtil, accountName);
        this.listener = listener;
    }

    @Override
    public void taskCompletionResult(final KeyPair keyPair) {
        // Each call starts its own task, so two quick calls register twice and run in parallel.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return register(keyPair);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The flipper moves on only on success, while the listener hears both outcomes.
                if (flipper != null && success) {
                    flipper.showNext();
                }
                if (listener != null) {
                    listener.registrationFinished(success);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean register(KeyPair keyPair) {
        // The registration id is read once and passed to both the key-server call and the device
        // call.
        String regId = gcmUtil.getRegistrationId(context);
        String idToken = new AccountUtil().obtainAccessToken(context);
        if (idToken == null) {
            // not signed in: a key alone can't be registered
            return false;
        }
        try {
            // With a null pair the key-server step is skipped and only the device registration
            // runs.
            if (keyPair != null) {
                Secret secret = new Secret();
                secret.setAccount_name(accountName);
                secret.setPublicKey(keyPair.getPublic());
                ServerUtilities.register(context, regId, secret);
            }
            // execute() is Retrofit's blocking call, which is allowed here because this runs off
            // the main thread. Success means an HTTP status from 200 to 299.
            Response<ResponseBody> response = AlroLiaApp.getApiService().registerDevice(new RegisterDevice(idToken, regId)).execute();
            return response.isSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "registration failed", e);
            return false;
        }
    }
}

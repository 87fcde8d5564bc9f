package com.alrolia.material.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.alrolia.crypto.Secret;
import com.alrolia.gcm.GcmUtilities;
import com.alrolia.http.HttpConnection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class CheckAlroliaInstallService extends IntentService {
    private static final String ACTION_CHECK_INSTALL = "com.alrolia.material.services.action.CHECK_INSTALL";

    private static final String EXTRA_TARGET_EMAIL = "com.alrolia.material.services.extra.EXTRA_TARGET_EMAIL";
    private static final String EXTRA_UI_MESSENGER = "com.alrolia.material.services.extra.EXTRA_UI_MESSENGER";


    public static final String EXTRA_HAS_INSTALL = "com.alrolia.material.services.extra.EXTRA_HAS_INSTALL";
    public static final String EXTRA_RETURN_EMAIL = "com.alrolia.material.services.extra.EXTRA_RETURN_EMAIL";

    public static final int MSG_CHECK_INSTALL_RESULT = 1092;

    public static final String TAG = "Check Install Service";

    /**
     * Starts this service to check whether the user with the given e-mail has the app
     * installed. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionCheckInstall(Context context, String targetEmail, Messenger uiMessenger) {
        Intent intent = new Intent(context, CheckAlroliaInstallService.class);
        intent.setAction(ACTION_CHECK_INSTALL);
        intent.putExtra(EXTRA_TARGET_EMAIL, targetEmail);
        intent.putExtra(EXTRA_UI_MESSENGER, uiMessenger);
        context.startService(intent);
    }

    public CheckAlroliaInstallService() {
        super("CheckAlroliaInstallService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CHECK_INSTALL.equals(action)) {
                final String targetEmail = intent.getStringExtra(EXTRA_TARGET_EMAIL);
                final Bundle extras = intent.getExtras();
                // The extras bundle is present when the service is started through
                // startActionCheckInstall, which always adds the messenger.
                final Messenger uiMessenger = (Messenger) extras.get(EXTRA_UI_MESSENGER);
                handleActionCheckInstall(targetEmail,uiMessenger);
            }
        }
    }

    private void handleActionCheckInstall(String targetEmail, Messenger uiMessenger) {

        GcmUtilities gcmUt = new GcmUtilities();
        String gcmRegId = gcmUt.getRegistrationId(getApplicationContext());
        String accountName = targetEmail;
        // Stays "null" if the request throws, so a failed lookup is not reported to the UI as an
        // install.
        String publicKey = "null";

        // Only the hash of the e-mail goes into the query. The plain address is kept in targetEmail and
        // returned to the UI.
        accountName = Secret.getHash(accountName);



        String sendKeyString = "https://keys.example/gcm/publickey?accountName=" + accountName + "&regId=" + gcmRegId;

        HttpConnection connection = new HttpConnection();
        try {
            publicKey = connection.sendGet(sendKeyString);
        }
        catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
        Log.i(TAG, "PublicKey received: "+publicKey);
        boolean hasRegId = true;
        // Only the literal text "null", in any letter case, means the user has no install.
        if(publicKey.equalsIgnoreCase("null"))
            hasRegId = false;

        // The plain e-mail is sent back so the UI can match this answer to the address it asked
        // about.
        deliverResultToUI(uiMessenger, hasRegId, targetEmail);
    }

    /**
     * ui must be non-null because it is used without a check.
     */
    private void deliverResultToUI(Messenger ui, boolean hasRegId, String targetEmail) {
        Log.d(TAG, "delivering to ui");
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_HAS_INSTALL, hasRegId);
        bundle.putString(EXTRA_RETURN_EMAIL, targetEmail);

        Message msg = Message.obtain();
        msg.setData(bundle);
        msg.what = MSG_CHECK_INSTALL_RESULT;
        try {
            ui.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void handleActionBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


}

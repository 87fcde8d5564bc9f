/*
 * Declares an IntentService whose onHandleIntent takes no action on the intents it receives. It
 * also holds private helpers like those in FirebaseIntentService. One posts a notification that
 * opens the file list, one RSA-decrypts a hex string and returns the plaintext hex-encoded, and
 * one checks that a SplitVO's fields are filled. The static block registers SpongyCastle as the
 * highest-priority security provider when the class loads.
 */
package com.alrolia.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.alrolia.R;
import com.alrolia.crypto.Secret;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.model.vo.SplitVO;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * As an IntentService, it runs each delivered intent through onHandleIntent one at a time on a
 * worker thread and stops once its queue is empty.
 */
public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "GcmIntentService";
    private static final int VERSION_CODE_JELLY_BEAN = Build.VERSION_CODES.JELLY_BEAN;

    static {
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        // IntentService uses this string to name its worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intentionally does nothing.
    }

    /**
     * Posts one message as both the collapsed and the expanded text. The notification opens
     * FileListBaseActivity with its parent stack, or without the stack below Jelly Bean. Because
     * it reuses NOTIFICATION_ID, it replaces any notification already posted under that id.
     */
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(this, FileListBaseActivity.class);
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= VERSION_CODE_JELLY_BEAN) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());
            stackBuilder.addParentStack(FileListBaseActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // FLAG_UPDATE_CURRENT makes a matching PendingIntent that already exists take the new
            // intent's extras.
            contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setContentTitle(getString(R.string.gcm_notification_title))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setLights(Color.GREEN, 2000, 500)
                        .setVibrate(new long[]{0, 200, 100, 200, 100, 200})
                        .setContentText(msg);

        mBuilder.setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private byte[] decryptWithPrivKey(byte[] encryptedData, PrivateKey privateKey)
            throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
        // RSA decryption with PKCS#1 v1.5 padding, resolved through the provider list in priority
        // order.
        Cipher decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
        return decryptCipher.doFinal(encryptedData);
    }

    private String decrypt(String hexString, PrivateKey privateKeyValue) throws NoSuchAlgorithmException,
            InvalidKeySpecException, IOException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, NoSuchPaddingException, NoSuchProviderException {
        // The input is hex-decoded into cipher bytes and the decrypted bytes are hex-encoded
        // again. The result is therefore a hex string of the plaintext bytes, not readable text.
        return Secret.hexEncode(decryptWithPrivKey(Secret.hexDecode(hexString), privateKeyValue));
    }

    /**
     * Returns true only when cloudLink, cloudType and uuid are non-null and non-empty and file_id,
     * id and splitNumber all differ from -1.
     */
    private boolean checkSplit(SplitVO split) {
        boolean isOk = false;
        if (split.cloudLink != null && split.cloudLink.length() > 0 &&
                split.cloudType != null && split.cloudType.length() > 0 &&
                split.file_id != -1 && split.id != -1 &&
                split.splitNumber != -1 && split.uuid != null &&
                split.uuid.length() > 0) {
            isOk = true;
        }
        return isOk;
    }
}

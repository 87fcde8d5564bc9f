/*
 * Turns incoming Firebase data messages into local notifications, choosing the path by the
 * message's "type" field. For "chat", it loads the file record named by "fileUUID" and decrypts
 * the sender with that file's AES key. If that works, it posts a notification that opens the
 * file's detail screen. For "file", it stores the encrypted owner name in a map keyed by file UUID
 * and starts a FirebaseFilesSync for that file with this service as its listener. The listener
 * method showNotificationWithUserName later reads the stored name, decrypts it with the file's key
 * and posts a new-file notification.
 */
package com.alrolia.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alrolia.R;
import com.alrolia.chat.ChatCryptoUtil;
import com.alrolia.material.activities.FileDetailActivity;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.material.services.FirebaseFilesSync;
import com.alrolia.model.ChatMessageModel;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.storage.FileListDataSource;
import com.alrolia.vending.util.Base64;
import com.alrolia.vending.util.Base64DecoderException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class FirebaseIntentService extends FirebaseMessagingService implements FirebaseFilesSync.NotificationUserName {

    /**
     * Both notification methods post under this one id, so each new notification replaces the one
     * already shown rather than stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "GcmIntentService";
    private static final int VERSION_CODE_JELLY_BEAN = Build.VERSION_CODES.JELLY_BEAN;
    /**
     * Maps file UUID to the encrypted owner name from a "file" message. It is written in
     * onMessageReceived and read in showNotificationWithUserName. A repeated UUID overwrites the
     * earlier name.
     */
    private HashMap<String,String> map;
    private NotificationManager mNotificationManager;

    static {
        // Putting the SpongyCastle provider at priority 1 makes Cipher.getInstance calls without a
        // named provider try it first; this runs once, when the class loads.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages whose "type" is neither "chat" nor "file" fall through both branches and are
        // ignored.
        if (remoteMessage.getData().get("type").equals("chat")){
            String senderEncoded = remoteMessage.getData().get("sender");
            String fileUUID = remoteMessage.getData().get("fileUUID");
            FileListDataSource dataSource = new FileListDataSource(getApplicationContext());
            // The record is read and the data source closed before any decryption, so a crypto
            // failure cannot leave the data source open.
            dataSource.open();
            FileVO fileVO = dataSource.getFile(fileUUID);
            dataSource.close();
            ChatCryptoUtil chatCrypto = new ChatCryptoUtil();
            String sender = null;
            try {
                // The record may hold its key only as a Base64 string. In that case the key is
                // decoded into an AES SecretKeySpec and cached on this in-memory FileVO. Nothing
                // is written back to the data source here.
                if (fileVO.symmetricKey == null && !TextUtils.isEmpty(fileVO.symmetricKeyString)){
                    byte[] symmetricKeyEncoded = Base64.decode(fileVO.symmetricKeyString);
                    SecretKeySpec symmetricKey = new SecretKeySpec(symmetricKeyEncoded, 0, symmetricKeyEncoded.length, "AES");
                    fileVO.symmetricKey = symmetricKey;
                }
                // The sender arrives encrypted with the file's symmetric key; the fixed third
                // argument is passed unchanged on every call.
                sender = chatCrypto.decrypt(senderEncoded, fileVO.symmetricKey, "1234567890987654");
            }catch (Exception e){
                // Any decoding or decryption failure is logged and leaves sender null, which
                // suppresses the notification below.
                Log.e(FirebaseIntentService.class.getName(),e.getMessage());
            }

            // no file on the device: no sender to show and no detail screen to open
            if (sender != null && android.os.Build.VERSION.SDK_INT >= VERSION_CODE_JELLY_BEAN){
                chatNotification(sender,fileUUID);
            }
        }else if (remoteMessage.getData().get("type").equals("file")){
            // The map is created on first use, so it exists only after at least one "file"
            // message.
            if (map==null){
                map = new HashMap<>();
            }
            String fileUUID = remoteMessage.getData().get("fileUUID");
            String ownerNameCrypted = remoteMessage.getData().get("encryptedUserName");
            // The name is stored before the sync starts, so the entry already exists when
            // showNotificationWithUserName looks it up.
            map.put(fileUUID,ownerNameCrypted);
            // The sync is created with a null argument and asked to create the shared file with
            // the flag true. This service is then registered as its listener.
            FirebaseFilesSync firebaseFilesSync = new FirebaseFilesSync(null);
            firebaseFilesSync.createSharedFile(fileUUID,true);
            firebaseFilesSync.setListener(this);
        }
    }

    /**
     * Builds the new-file notification, which opens FileListBaseActivity on top of its parent
     * stack. With owner "user1", msg "new file" and fileName "a.pdf", the collapsed text is "user1
     * new file" and the expanded text adds "a.pdf" on a second line.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void sendNotification(String msg, String fileName, String owner) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(this, FileListBaseActivity.class);
        PendingIntent contentIntent;
        // If the SDK is below Jelly Bean, the else branch uses a plain activity PendingIntent with
        // no back stack.
        if (android.os.Build.VERSION.SDK_INT >= VERSION_CODE_JELLY_BEAN) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());
            stackBuilder.addParentStack(FileListBaseActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // FLAG_UPDATE_CURRENT makes a matching PendingIntent that already exists take the new
            // intent's extras rather than keep the old ones.
            contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setContentTitle(getString(R.string.gcm_notification_title))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(owner + " " + msg + "\n" + fileName))
                        .setLights(Color.GREEN, 2000, 500)
                        .setVibrate(new long[]{0, 200, 100, 200, 100, 200})
                        .setContentText(owner + " " + (msg));

        // Tapping the notification dismisses it.
        mBuilder.setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Builds the chat notification text as the sender followed by the localized new-message
     * string. Tapping it opens the file's detail screen with the file list beneath it in the back
     * stack.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void chatNotification(String sender, String fileUUID) {

        String msg = sender + " " + getString(R.string.new_message_notification);
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(this, FileListBaseActivity.class);
        Intent resultIntentStack = new Intent(this, FileDetailActivity.class);
        // FileDetailActivity receives the file's UUID under the "ITEM_UUID" extra.
        resultIntentStack.putExtra("ITEM_UUID", fileUUID);
        PendingIntent contentIntent;
        if (android.os.Build.VERSION.SDK_INT >= VERSION_CODE_JELLY_BEAN) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());
            stackBuilder.addParentStack(FileListBaseActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // The detail intent is added last, so it is the screen shown; pressing back returns to
            // the list.
            stackBuilder.addNextIntent(resultIntentStack);
            contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // On this branch only the list screen opens, without the detail screen.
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
        // RSA decryption with PKCS#1 v1.5 padding. With no provider named, the provider inserted
        // first in the static block is tried first.
        Cipher decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
        return decryptCipher.doFinal(encryptedData);
    }

    private String decrypt(String encrypted, PrivateKey privateKeyValue) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchProviderException, Base64DecoderException {
        // Base64-decodes the input, RSA-decrypts it, then reads the plaintext bytes as UTF-8 text.
        return new String(decryptWithPrivKey(Base64.decode(encrypted), privateKeyValue), "UTF-8");
    }


    /**
     * Returns true only when cloudLink, cloudType and uuid are non-null and non-empty and file_id,
     * id and splitNumber all differ from -1. Each null check comes before its length check.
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

    @Override
    public void showNotificationWithUserName(String fileUUID) {
        FileListDataSource dataSource = new FileListDataSource(getApplicationContext());
        dataSource.open();
        FileVO fileVO = dataSource.getFile(fileUUID);
        dataSource.close();
        ChatCryptoUtil chatCrypto = new ChatCryptoUtil();
        String userName = "";
        try {
            userName = chatCrypto.decrypt(map.get(fileUUID), fileVO.symmetricKey, "1234567890987654");
        }catch (Exception e){
            Log.e(ChatMessageModel.class.getName(),e.getMessage());
        }

        // This is the SDK guard needed before calling the @RequiresApi sendNotification.
        if (android.os.Build.VERSION.SDK_INT >= VERSION_CODE_JELLY_BEAN){
            sendNotification(getApplicationContext().getString(R.string.new_file),fileVO.filename,userName);
        }
    }
}

/*
 * Runs in the background with the target account hash as its first argument. It fetches the
 * hex-encoded public key stored for this device's registration id, trying a second endpoint when
 * the first answers with an empty string. It decodes that text into an RSA public key and has
 * KeyUtils put it in the keystore together with the private key given to the constructor. It then
 * stores the current email hash, resets KeyPairDataSource and registers the public key with the
 * server under the plain account name. The result is always null; every failure is only logged.
 */
package com.alrolia.material.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alrolia.crypto.KeyUtils;
import com.alrolia.crypto.Secret;
import com.alrolia.gcm.GcmUtilities;
import com.alrolia.gcm.ServerUtilities;
import com.alrolia.http.HttpConnection;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.material.util.PrefsAccessor;
import com.alrolia.storage.KeyPairDataSource;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * AsyncTask that fetches the public key matching old keys, moves the old key pair to the keystore
 * and registers the public key at the server.
 */

public class TransferOldKeyTask extends AsyncTask<String, Integer, String> {

    private Context context;
    /**
     * The private key that the fetched public key is paired with during the transfer.
     */
    private PrivateKey privateKey;
    private static String TAG = TransferOldKeyTask.class.getSimpleName();

    public TransferOldKeyTask(Context _context, PrivateKey privateKey) {
        this.context = _context;
        this.privateKey = privateKey;
    }

    @Override
    protected String doInBackground(String... targetHash) {
        Log.d(TAG, "doInBackground: found old keys, trying to transfer them");
        String url;
        PublicKey publicKey;

        Log.d(TAG, "target mailHash : " + targetHash[0]);

        GcmUtilities gcmUtil = new GcmUtilities();
        // The registration id identifies this device both in the key lookups and in the final
        // server registration.
        String regId = gcmUtil.getRegistrationId(context);
        String publicKeyString = "";

        // primary instance
        url = "https://primary.keyserver.example/gcm/publickeybyregid?accountName=" + targetHash[0] + "&regId=" + regId;
        HttpConnection httpCon = new HttpConnection();

        try {
            // The fallback runs only when the first server returns an empty string. If the first
            // request throws, the fallback is skipped and publicKeyString stays "".
            publicKeyString = httpCon.sendGet(url);

            // fall back to the other instance
            if (publicKeyString.isEmpty()) {
                Log.d(TAG, "doInBackground: public key from the primary instance is empty");
                url = "https://fallback.keyserver.example/gcm/publickey?accountName=" + targetHash[0] + "&regId=" + regId;
                httpCon = new HttpConnection();
                publicKeyString = httpCon.sendGet(url);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        Log.i(TAG, "PublicKey received: " + publicKeyString);

        // no matching public key found
        if (publicKeyString.equalsIgnoreCase("null")) {
            Log.d(TAG, "No matching pub key found");
        } else {
            try {
                byte[] publicKeyBytes = Secret
                        .hexDecode(publicKeyString);
                if (publicKeyBytes.length != 0) {
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    // The decoded bytes are read as an X.509 SubjectPublicKeyInfo encoding of an
                    // RSA key.
                    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
                            publicKeyBytes);

                    publicKey = kf.generatePublic(keySpec);

                    Log.d(TAG, "generating public key");
                    Log.d(TAG, "public key: " + publicKey);
                    // The pair goes into the keystore before the key-pair table is reset below, so
                    // that table is cleared only after the transfer returns without an exception.
                    KeyUtils.transferOldKeyToKeystore(publicKey, privateKey, targetHash[0]);

                    // The stored hash comes from the device's current account, not from
                    // targetHash.
                    PrefsAccessor.setEmailHash(context, AccountUtil.obtainEmailHash(context));

                    KeyPairDataSource kpds = new KeyPairDataSource(
                            context);

                    kpds.open();
                    kpds.reset();
                    kpds.close();

                    //Send pub Key to servers
                    Secret secret = new Secret();
                    String accountName = AccountUtil.obtainPlainMail(context);
                    secret.setAccount_name(accountName);
                    secret.setPublicKey(publicKey);
                    // Registration uses the plain email address, while both lookups used the hash.
                    ServerUtilities.register(context, regId, secret);
                }
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}

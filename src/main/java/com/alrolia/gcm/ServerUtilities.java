package com.alrolia.gcm;

import android.content.Context;
import android.util.Log;

import com.alrolia.AlroLiaApp;
import com.alrolia.crypto.Secret;
import com.alrolia.http.HttpConnection;
import com.alrolia.model.IdToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registration of this installation with the backend and the key server.
 */
public final class ServerUtilities {

    private static final String TAG = ServerUtilities.class.getSimpleName();

    /** Key server endpoint that stores an account's public key (form: accountName, regId, publicKey). */
    static final String KEY_SERVER_REGISTER_URL = "https://keys.example/gcm/register";

    private ServerUtilities() {
    }

    /**
     * Announces the signed-in Firebase user to the backend. Runs asynchronously; the result is only
     * logged.
     */
    public static void sendRegistrationToServer(String firebaseIdToken) {
        Call<ResponseBody> call = AlroLiaApp.getApiService().registerToken(new IdToken(firebaseIdToken));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(TAG, "firebase sign-in registered: " + response.isSuccessful());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "firebase sign-in registration failed: " + t.getMessage());
            }
        });
    }

    /**
     * Sends the account's e-mail hash, the push registration id and the hex X.509 public key to the
     * key server. Blocking; call it off the main thread.
     */
    public static void register(Context context, String regId, Secret secret) throws IOException {
        if (secret == null || secret.getAccount_name() == null || secret.getPublicKey() == null) {
            throw new IOException("account name and public key are required");
        }
        byte[] body = HttpConnection.formBody("accountName", Secret.getHash(secret.getAccount_name()),
                "regId", regId == null ? "" : regId,
                "publicKey", Secret.hexEncode(secret.getPublicKey().getEncoded()));
        HttpURLConnection connection = HttpConnection.sendPost(KEY_SERVER_REGISTER_URL, HttpConnection.FORM, null, body);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("key registration failed with HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            in.close();
            Log.d(TAG, "public key registered at the key server");
        } finally {
            connection.disconnect();
        }
    }
}

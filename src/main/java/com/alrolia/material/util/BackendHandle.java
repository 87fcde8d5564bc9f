package com.alrolia.material.util;

import android.content.Context;
import android.util.Log;

import com.alrolia.AlroLiaApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import retrofit2.Response;

/**
 * Synchronous calls to the backend, for worker threads.
 */
public class BackendHandle {

    private static final String TAG = BackendHandle.class.getSimpleName();

    private final Context context;

    public BackendHandle(Context context) {
        this.context = context;
    }

    /**
     * The public keys registered for the e-mail hash: [{"publicKey": "<hex X.509>"}, ...]. Empty when
     * there are none or the request fails. Blocking.
     */
    public JsonArray obtainPublicKeys(String emailHash) {
        if (emailHash == null) {
            return new JsonArray();
        }
        try {
            Response<JsonElement> response = AlroLiaApp.getApiService().getPublicKey(emailHash).execute();
            JsonElement body = response.body();
            if (response.isSuccessful() && body != null && body.isJsonArray()) {
                return body.getAsJsonArray();
            }
            Log.w(TAG, "no public keys: HTTP " + response.code());
        } catch (Exception e) {
            Log.e(TAG, "public key request failed: " + e.getMessage());
        }
        return new JsonArray();
    }
}

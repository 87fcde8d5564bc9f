/*
 * Stores Box tokens encrypted under a local IV and key that KeyManager keeps in the same
 * preferences file. crypto() creates that key material on first need. storeKeys encrypts and saves
 * the tokens, read decrypts one, and clearKeys removes both token entries but leaves the key
 * material. isAvailable is true only when the stored access token decrypts to non-empty text.
 */
package com.alrolia.boxcloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.alrolia.crypto.Crypto;
import com.alrolia.crypto.KeyManager;
import com.alrolia.material.util.AvailabilityUtil;

/**
 * Stores, reads and clears the Box access and refresh tokens in the secretbeam-prefs preferences,
 * armor-encrypted through Crypto.
 */
public class BCUtil implements AvailabilityUtil {

    public static final String CLOUD_TYPE = "boxCloud";
    private static final String TAG = "BCUtil";

    private static final String ACCOUNT_PREFS_NAME = "secretbeam-prefs";
    private static final String KEY_BC_ACCESS_TOKEN = "com.alrolia.boxcloud.keys.ACCESS_TOKEN";
    private static final String KEY_BC_REFRESH_TOKEN = "com.alrolia.boxcloud.keys.REFRESH_TOKEN";

    public void storeKeys(Context ctx, String accessToken, String refreshToken) {
        // Making the Crypto first ensures key material exists before anything is written.
        Crypto crypto = crypto(ctx);
        SharedPreferences prefs = ctx.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        try {
            // A null access token throws NullPointerException here, which the catch below logs, so
            // nothing is applied.
            edit.putString(KEY_BC_ACCESS_TOKEN, crypto.armorEncrypt(accessToken.getBytes()));
            if (refreshToken != null) {
                edit.putString(KEY_BC_REFRESH_TOKEN, crypto.armorEncrypt(refreshToken.getBytes()));
            } else {
                // Without a new refresh token, the old one is removed rather than left beside the
                // new access token.
                edit.remove(KEY_BC_REFRESH_TOKEN);
            }
            // apply is reached only when both encryptions succeed, so a failure leaves the stored
            // tokens unchanged.
            edit.apply();
        } catch (Exception e) {
            // The empty-string prefix keeps a null message loggable.
            Log.e(TAG, "" + e.getMessage());
        }
    }

    public void clearKeys(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(KEY_BC_ACCESS_TOKEN);
        edit.remove(KEY_BC_REFRESH_TOKEN);
        edit.apply();
    }

    @Override
    public boolean isAvailable(Context context) {
        // False when the entry is absent, fails to decrypt, or decrypts to empty text.
        return !TextUtils.isEmpty(read(context, KEY_BC_ACCESS_TOKEN));
    }

    private String read(Context ctx, String key) {
        SharedPreferences prefs = ctx.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        String encrypted = prefs.getString(key, null);
        // An absent entry returns early, so no key material is created just to check.
        if (encrypted == null) {
            return null;
        }
        try {
            return crypto(ctx).armorDecrypt(encrypted);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return null;
        }
    }

    private static Crypto crypto(Context ctx) {
        KeyManager km = new KeyManager(ctx);
        // Crypto's constructor reads the IV and key, and with either missing its cipher throws
        // InvalidKeyException, so they must exist first.
        km.makeKeyIfMissing();
        return new Crypto(ctx);
    }
}

/*
 * Stores one OneDrive access token in encrypted form inside the app's private "secretbeam-prefs"
 * preferences, under a single preference key. storeTokens and getToken both call
 * KeyManager.makeKeyIfMissing before building a Crypto, then encrypt with armorEncrypt or decrypt
 * with armorDecrypt. clearKeys removes that entry, and isAvailable reports whether a non-empty
 * token can be read back through getToken.
 */
package com.alrolia.onedrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.alrolia.crypto.Crypto;
import com.alrolia.crypto.KeyManager;
import com.alrolia.material.util.AvailabilityUtil;

public class OneDriveUtil implements AvailabilityUtil {


    /**
     * Same string the settings screen passes to PremiumData.getCloudVisibility for the OneDrive
     * switch.
     */
    public static final String CLOUD_TYPE = "skydrive";
    private static String TAG = "SkyDrive Util";

    public static final String CLIENT_ID =
            "YOUR_CLIENT_ID";

    public static final String CLIENT_SECRET =
            "YOUR_CLIENT_SECRET";

    /**
     * PremiumData.getThirdBox reads "cloud-3" from this same preferences name.
     */
    private static final String ACCOUNT_PREFS_NAME = "secretbeam-prefs";
    private static final String ONEDRIVE_PREFS_NAME = "alrolia-onedrive";
    private static final String KEY_SD_ACCESS_TOKEN = "com.alrolia.onedrive.keys.ACCESS_TOKEN";


    public OneDriveUtil() {
    }


    public void storeTokens(Context ctx, String accessToken) {

        KeyManager km = new KeyManager(ctx);
        km.makeKeyIfMissing();

        Crypto crypto = new Crypto(ctx);
        SharedPreferences prefs = ctx.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        String encAccessToken = null;

        try {
            // A null accessToken throws here and is caught below, as is any encryption failure; in
            // both cases the stored preference is left unchanged.
            encAccessToken = crypto.armorEncrypt(accessToken.getBytes());
            edit.putString(KEY_SD_ACCESS_TOKEN, encAccessToken);
            edit.apply();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Returns null when no token is stored or when decryption throws; the caught error is only
     * logged.
     */
    public String getToken(Context ctx) {
        KeyManager km = new KeyManager(ctx);
        km.makeKeyIfMissing();

        Crypto crypto = new Crypto(ctx);
        String result = null;

        SharedPreferences prefs = ctx.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        String encAccessToken = prefs.getString(KEY_SD_ACCESS_TOKEN, null);

        if (encAccessToken != null) {
            try {
                result = crypto.armorDecrypt(encAccessToken);
                Log.i(TAG, "Successfully retrieved decrypted accesstoken");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return result;
    }


    public void clearKeys(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.remove(KEY_SD_ACCESS_TOKEN);
        edit.apply();
    }


    @Override
    public boolean isAvailable(Context context) {

        // TextUtils.isEmpty treats both null and "" as empty, so a missing or undecryptable token
        // makes the provider unavailable.
        return !TextUtils.isEmpty(getToken(context));
    }
}

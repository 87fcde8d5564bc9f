/*
 * Persists the Drive auth record, encrypted, as one entry in private shared preferences and reads
 * it back. storeToken and getToken both first ensure an encryption key exists through KeyManager,
 * then use Crypto to produce or read the armored string. isAvailable reports Drive as usable
 * whenever a stored record decrypts and parses.
 */
package com.alrolia.googledrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alrolia.crypto.Crypto;
import com.alrolia.crypto.KeyManager;
import com.alrolia.material.util.AvailabilityUtil;

public class GDUtil implements AvailabilityUtil
{
    private static final String TAG = GDUtil.class.getName();

    public static final String CLOUD_TYPE = "googleDrive";
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";

    private static final String ACCOUNT_PREFS_NAME = "secretbeam-prefs";

    /**
     * This stores the calling users security token. This needs to be protected
     */
    public void storeToken(Context ctx, GDAuthVO authVO)
    {
        KeyManager km = new KeyManager(ctx);
        km.makeKeyIfMissing();
        Crypto crypto = new Crypto(ctx);

        SharedPreferences prefs = ctx.getSharedPreferences(ACCOUNT_PREFS_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();

        try
        {
            // The record's JSON is encrypted into an armored string and written synchronously with
            // commit; if encryption throws, the failure is only logged, nothing is written and any
            // earlier entry stays.
            String encToken = crypto.armorEncrypt(authVO.toString().getBytes());
            edit.putString(ACCESS_TOKEN, encToken);
            edit.commit();
            Log.i(TAG, "Stored encrypted token");
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Retrieves the present token from the encrypted user preferences
     */
    public GDAuthVO getToken(Context ctx)
    {
        GDAuthVO result = null;
        KeyManager km = new KeyManager(ctx);
        km.makeKeyIfMissing();
        Crypto crypto = new Crypto(ctx);
        SharedPreferences prefs = ctx.getSharedPreferences(
                ACCOUNT_PREFS_NAME,
                Context.MODE_PRIVATE
        );
        // Returns null when no entry exists, or when decryption or parsing throws.
        String token = prefs.getString(ACCESS_TOKEN, null);
        if (token != null)
        {
            try
            {
                String gdString = crypto.armorDecrypt(token);
                Log.i(TAG, "Successfully retrieved decrypted token: ");
                result = GDAuthVO.parseString(gdString);
            }
            catch (Exception e1)
            {
                Log.e(TAG, e1.getMessage());
            }
        }
        return result;
    }

    public void clearKeys(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(ACCESS_TOKEN);
        // Removes only the token entry, writing the change asynchronously with apply; afterwards
        // getToken and isAvailable report no record.
        edit.apply();
    }

    @Override
    public boolean isAvailable(Context context)
    {
        // Decrypts and parses on each call, so this runs the full read path rather than a cheap
        // presence check.
        return getToken(context) != null;
    }
}

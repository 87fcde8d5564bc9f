package com.alrolia.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Keeps the IV and the key bytes Crypto uses, hex-encoded in the secretbeam-prefs preferences.
 */
public class KeyManager
{
    private static final String PREFS_NAME = "secretbeam-prefs";
    private static final String IV_KEY = "com.alrolia.crypto.KEY_IV";
    private static final String ID_KEY = "com.alrolia.crypto.KEY_ID";

    private final SharedPreferences prefs;

    public KeyManager(Context context)
    {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setIv(byte[] iv)
    {
        prefs.edit().putString(IV_KEY, Secret.hexEncode(iv)).apply();
    }

    public void setId(byte[] id)
    {
        prefs.edit().putString(ID_KEY, Secret.hexEncode(id)).apply();
    }

    /**
     * Makes a random IV and key once, when none are stored; stored ones stay, so what was
     * encrypted with them still reads.
     */
    public void makeKeyIfMissing()
    {
        synchronized (KeyManager.class)
        {
            if (getIv() == null || getId() == null)
            {
                SecureRandom random = new SecureRandom();
                byte[] iv = new byte[16];
                byte[] id = new byte[32];
                random.nextBytes(iv);
                random.nextBytes(id);
                setIv(iv);
                setId(id);
            }
        }
    }

    /** The stored IV, or null when none was set. */
    public byte[] getIv()
    {
        return read(IV_KEY);
    }

    /** The stored key bytes, or null when none were set. */
    public byte[] getId()
    {
        return read(ID_KEY);
    }

    private byte[] read(String key)
    {
        String value = prefs.getString(key, null);
        return value == null ? null : Secret.hexDecode(value);
    }
}

/*
 * Persists one encrypted blob in an app-private internal file. store encrypts with the given
 * Crypto and overwrites the file, and get reads the whole file and decrypts it with the given
 * Crypto. Failures are logged, not thrown.
 */
package com.alrolia.storage;

import android.content.Context;
import android.util.Log;

import com.alrolia.crypto.Crypto;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class InternalDataStore {

    private final String TAG = "InternalDataStore";

    private final static String file = "tapcrypt_data_store";

    /**
     * MODE_PRIVATE without MODE_APPEND truncates the file, so each call replaces the previous
     * content.
     */
    public void store(Crypto crypto, byte[] data, Context ctx) {
        FileOutputStream fos;
        try {
            fos = ctx.openFileOutput(file, Context.MODE_PRIVATE);
            byte[] valueBytes = crypto.encrypt(data);
            fos.write(valueBytes);
            fos.close();
        }catch(Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    /**
     * Returns null when the file is missing or when reading or decryption fails.
     */
    public byte[] get(Crypto crypto, Context ctx) {
        byte[] decryptedBytes = null;
        try{
            FileInputStream fis = ctx.openFileInput(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int c;
            while ( (c = fis.read(b)) != -1 ) {
                bos.write(b, 0, c);
            }
            byte[] valueBytes = bos.toByteArray();
            decryptedBytes = crypto.decrypt(valueBytes);
        }catch(Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return decryptedBytes;
    }

}

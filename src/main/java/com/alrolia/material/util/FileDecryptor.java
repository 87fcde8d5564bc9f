/*
 * Streams an encrypted file through a decrypting cipher into an output file. Success is reported
 * as a boolean, and the output is deleted when anything fails.
 */
package com.alrolia.material.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Undoes FileEncryptor.encrypt: AES/CBC with the file's key and the fixed IV.
 */
public class FileDecryptor {

    private static final String TAG = FileDecryptor.class.getSimpleName();

    /**
     * Writes the plain content of encryptedIn to decryptedOut. False when the key is missing or
     * the content can't be decrypted.
     */
    public boolean decryptFile(File decryptedOut, File encryptedIn, SecretKey key) {
        // Returns before any file is opened, so decryptedOut is left as it was.
        if (key == null) {
            Log.e(TAG, "no key for " + encryptedIn.getName());
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec("1234567890987654".getBytes()));
            // CipherInputStream decrypts as it is read, so the file is never held in memory whole;
            // padding is stripped at the end of the stream.
            InputStream in = new CipherInputStream(new FileInputStream(encryptedIn), cipher);
            OutputStream out = new FileOutputStream(decryptedOut);
            try {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "decryption failed", e);
            // Drops the partly written output so a failed call leaves no half-decrypted file. The
            // result of delete is ignored.
            decryptedOut.delete();
            return false;
        }
    }
}

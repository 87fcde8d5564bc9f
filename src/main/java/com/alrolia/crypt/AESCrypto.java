package com.alrolia.crypt;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * TapCrypt demo: AES-256/CBC file decryption with the fixed demo IV. There is no key exchange in
 * the demo, so the key is the fixed demo key; only files encrypted with that key decrypt.
 */
public class AESCrypto
{
    private static final byte[] DEMO_KEY = "12345678909876543212345678909876".getBytes();
    private static final byte[] DEMO_IV = "1234567890987654".getBytes();

    public static boolean decrypt(FileInputStream in, FileOutputStream out)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DEMO_KEY, "AES"), new IvParameterSpec(DEMO_IV));
            CipherInputStream cipherIn = new CipherInputStream(in, cipher);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = cipherIn.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            cipherIn.close();
            return true;
        }
        catch (Exception e)
        {
            Log.e("AESCrypto", "decryption failed: " + e.getMessage());
            return false;
        }
        finally
        {
            try
            {
                out.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}

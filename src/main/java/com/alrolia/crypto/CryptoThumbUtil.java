package com.alrolia.crypto;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts a file's thumbnail for upload (cacheDir/"t_"+uuid) and decrypts a downloaded one into
 * the local thumb cache (cacheDir/uuid+"_thumb.jpg"), with the file's AES key.
 */
public class CryptoThumbUtil
{
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final Context context;
    private final String fileUuid;

    public CryptoThumbUtil(Context context, String fileUuid)
    {
        this.context = context;
        this.fileUuid = fileUuid;
    }

    /** Writes the encrypted thumbnail to cacheDir/"t_"+uuid and returns that file. */
    public File encrypt(byte[] thumbBytes, SecretKey key, String iv) throws GeneralSecurityException, IOException
    {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(thumbBytes);
        return write(new File(context.getCacheDir(), "t_" + fileUuid), encrypted);
    }

    /** Writes the decrypted thumbnail to cacheDir/uuid+"_thumb.jpg" and returns that file. */
    public File decrypt(byte[] encryptedBytes, SecretKey key, String iv) throws GeneralSecurityException, IOException
    {
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(encryptedBytes);
        return write(new File(context.getCacheDir(), fileUuid + "_thumb.jpg"), plain);
    }

    private static Cipher cipher(int mode, SecretKey key, String iv) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, new IvParameterSpec(iv.getBytes(Charset.forName("UTF-8"))));
        return cipher;
    }

    private static File write(File file, byte[] bytes) throws IOException
    {
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(bytes);
        }
        finally
        {
            out.close();
        }
        return file;
    }
}

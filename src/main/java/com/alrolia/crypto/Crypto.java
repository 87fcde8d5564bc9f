package com.alrolia.crypto;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS#5 padding) encryption of locally stored data such as cloud tokens, keyed with
 * the IV and key bytes held by KeyManager. "Armor" is the Base64 text form.
 */
public class Crypto
{
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final byte[] iv;
    private final byte[] key;

    public Crypto(Context context)
    {
        KeyManager keyManager = new KeyManager(context);
        iv = keyManager.getIv();
        key = keyManager.getId();
    }

    public String armorEncrypt(byte[] plain) throws GeneralSecurityException
    {
        return Base64.encodeToString(encrypt(plain), Base64.NO_WRAP);
    }

    public String armorDecrypt(String armored) throws GeneralSecurityException
    {
        return new String(decrypt(Base64.decode(armored, Base64.NO_WRAP)), UTF8);
    }

    public byte[] encrypt(byte[] plain) throws GeneralSecurityException
    {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(plain);
    }

    /**
     * Decrypts data written by encrypt. Empty input is rejected, so a missing value never reads
     * as an empty one.
     */
    public byte[] decrypt(byte[] encrypted) throws GeneralSecurityException
    {
        if (encrypted == null || encrypted.length == 0)
        {
            throw new IllegalBlockSizeException("Nothing to decrypt");
        }
        return cipher(Cipher.DECRYPT_MODE).doFinal(encrypted);
    }

    private Cipher cipher(int mode) throws GeneralSecurityException
    {
        if (iv == null || key == null)
        {
            throw new InvalidKeyException("KeyManager holds no key material");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}

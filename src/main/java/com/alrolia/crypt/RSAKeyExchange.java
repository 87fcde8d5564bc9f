package com.alrolia.crypt;

import com.alrolia.crypto.Secret;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * TapCrypt demo: RSA key transport. A fresh AES key is wrapped with a new RSA-2048 public key and
 * unwrapped with the private key.
 */
public class RSAKeyExchange
{
    /** Returns a short fingerprint (hex) of the exchanged AES key. */
    public static String init() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        SecretKey sessionKey = keyGenerator.generateKey();

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        byte[] wrapped = cipher.doFinal(sessionKey.getEncoded());
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte[] unwrapped = cipher.doFinal(wrapped);

        if (!Arrays.equals(unwrapped, sessionKey.getEncoded()))
        {
            throw new IllegalStateException("RSA key exchange failed");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(unwrapped);
        return Secret.hexEncode(Arrays.copyOf(digest, 8));
    }
}

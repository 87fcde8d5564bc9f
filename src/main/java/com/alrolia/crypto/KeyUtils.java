package com.alrolia.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.alrolia.material.util.AccountUtil;
import com.alrolia.material.util.PrefsAccessor;

import org.spongycastle.x509.X509V3CertificateGenerator;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * The account's RSA-2048 key pair, kept in the Android keystore under the alias
 * "alrolia_" + e-mail hash (Secret.getHash).
 */
public class KeyUtils
{
    private static final String TAG = KeyUtils.class.getSimpleName();

    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String ALIAS_PREFIX = "alrolia_";
    private static final int KEY_SIZE = 2048;
    private static final int VALIDITY_YEARS = 30;

    /**
     * Keystore alias for an e-mail hash; a plain e-mail (old key records) is hashed first.
     */
    static String alias(String hash)
    {
        if (hash == null)
        {
            throw new IllegalArgumentException("No account hash");
        }
        if (hash.indexOf('@') >= 0)
        {
            hash = Secret.getHash(hash);
        }
        return ALIAS_PREFIX + hash;
    }

    /**
     * Whether the keystore holds a key pair for the signed-in account.
     */
    public static boolean keysAvailable(Context context)
    {
        String hash = AccountUtil.obtainEmailHash(context);
        if (hash == null)
        {
            return false;
        }
        try
        {
            return loadKeyStore().containsAlias(alias(hash));
        }
        catch (Exception e)
        {
            Log.e(TAG, "keystore not readable: " + e.getMessage());
            return false;
        }
    }

    /**
     * Generates a new key pair for the account in the keystore and records the account's e-mail
     * hash, under which RSAUtil looks the public key up.
     */
    public KeyPair createKeyPair(Context context, String accountName) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException
    {
        String hash = Secret.getHash(accountName);
        String alias = alias(hash);

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, VALIDITY_YEARS);

        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(KEY_SIZE)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setCertificateSubject(new X500Principal("CN=" + alias))
                .setCertificateSerialNumber(BigInteger.ONE)
                .setCertificateNotBefore(start.getTime())
                .setCertificateNotAfter(end.getTime())
                .build();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
        generator.initialize(spec);
        KeyPair keyPair = generator.generateKeyPair();

        PrefsAccessor.setEmailHash(context, hash);
        return keyPair;
    }

    /**
     * The private key of the account with the given e-mail hash.
     */
    public static PrivateKey getPrivateKey(Context context, String accountHash) throws Exception
    {
        KeyStore.Entry entry = loadKeyStore().getEntry(alias(accountHash), null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry))
        {
            throw new KeyStoreException("No key pair for " + accountHash);
        }
        return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
    }

    /**
     * The public key (from the stored certificate) of the account with the given e-mail hash, or
     * null when the keystore holds no pair for it.
     */
    public static Key getPublicKey(String hash) throws NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException,
            InvalidAlgorithmParameterException, CertificateException, UnrecoverableEntryException, IOException
    {
        KeyStore.Entry entry = loadKeyStore().getEntry(alias(hash), null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry))
        {
            return null;
        }
        return ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
    }

    /**
     * Stores an existing (pre-keystore) key pair in the keystore, with a self-signed certificate
     * for its public key.
     */
    public static void transferOldKeyToKeystore(PublicKey publicKey, PrivateKey privateKey, String hash) throws CertificateException,
            KeyStoreException, SignatureException, NoSuchProviderException, InvalidKeyException, IOException, NoSuchAlgorithmException
    {
        String alias = alias(hash);
        X500Principal subject = new X500Principal("CN=" + alias);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, VALIDITY_YEARS);

        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(subject);
        generator.setSubjectDN(subject);
        generator.setNotBefore(new Date());
        generator.setNotAfter(end.getTime());
        generator.setPublicKey(publicKey);
        generator.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate certificate = generator.generate(privateKey);

        loadKeyStore().setKeyEntry(alias, privateKey, null, new Certificate[]{certificate});
    }

    private static KeyStore loadKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
    {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        return keyStore;
    }
}

/* Stand-in for the Android keystore's RSA KeyPairGenerator: generates in software and stores the pair,
   with a self-signed certificate, in AndroidKeyStoreProvider.STORE. */
package com.alrolia.standin;

import org.spongycastle.x509.X509V3CertificateGenerator;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Accepts android.security.keystore.KeyGenParameterSpec only, like the device. The spec is read
 * by reflection because it may come from another Robolectric sandbox's class loader.
 */
public final class AndroidKeyPairGeneratorSpi extends KeyPairGeneratorSpi
{
    private static final String SPEC_CLASS = "android.security.keystore.KeyGenParameterSpec";
    private static final int DEFAULT_KEY_SIZE = 2048;

    private String alias;
    private int keySize;
    private X500Principal subject;
    private BigInteger serial;
    private Date notBefore;
    private Date notAfter;
    private SecureRandom random;

    @Override
    public void initialize(int keysize, SecureRandom random)
    {
        throw new InvalidParameterException("AndroidKeyStore needs a " + SPEC_CLASS);
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
    {
        // Only a spec whose class is exactly android.security.keystore.KeyGenParameterSpec is
        // accepted. Android's keystore generator also accepts the older
        // android.security.KeyPairGeneratorSpec, which this stub rejects with
        // InvalidAlgorithmParameterException.
        if (params == null || !SPEC_CLASS.equals(params.getClass().getName()))
        {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a " + SPEC_CLASS);
        }
        alias = (String) read(params, "getKeystoreAlias");
        int size = (Integer) read(params, "getKeySize");
        keySize = size > 0 ? size : DEFAULT_KEY_SIZE;
        subject = (X500Principal) read(params, "getCertificateSubject");
        serial = (BigInteger) read(params, "getCertificateSerialNumber");
        notBefore = (Date) read(params, "getCertificateNotBefore");
        notAfter = (Date) read(params, "getCertificateNotAfter");
        if (subject == null)
        {
            subject = new X500Principal("CN=" + alias);
        }
        if (serial == null)
        {
            serial = BigInteger.ONE;
        }
        if (notBefore == null)
        {
            notBefore = new Date();
        }
        if (notAfter == null)
        {
            notAfter = new Date(notBefore.getTime() + 365L * 24 * 3600 * 1000);
        }
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    public KeyPair generateKeyPair()
    {
        if (alias == null)
        {
            throw new IllegalStateException("Not initialized");
        }
        try
        {
            // The pair comes from an ordinary software RSA provider, so getEncoded on the private
            // key gives its bytes, whereas a device keystore private key gives null. The spec's
            // purposes, digests and paddings are never read, so nothing restricts how the key is
            // used later.
            KeyPairGenerator generator = softwareGenerator();
            generator.initialize(keySize, random);
            KeyPair pair = generator.generateKeyPair();

            X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
            certGenerator.setSerialNumber(serial);
            certGenerator.setIssuerDN(subject);
            certGenerator.setSubjectDN(subject);
            certGenerator.setNotBefore(notBefore);
            certGenerator.setNotAfter(notAfter);
            certGenerator.setPublicKey(pair.getPublic());
            certGenerator.setSignatureAlgorithm("SHA256withRSA");
            Certificate certificate = certGenerator.generate(pair.getPrivate(), random);

            AndroidKeyStoreProvider.STORE.put(alias, new AndroidKeyStoreProvider.Stored(
                    new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{certificate})));
            return pair;
        }
        catch (GeneralSecurityException e)
        {
            throw new ProviderException("Key generation failed", e);
        }
    }

    /** The first other provider's RSA generator. */
    private static KeyPairGenerator softwareGenerator() throws GeneralSecurityException
    {
        Provider[] providers = Security.getProviders("KeyPairGenerator.RSA");
        if (providers != null)
        {
            for (Provider provider : providers)
            {
                if (!AndroidKeyStoreProvider.NAME.equals(provider.getName()))
                {
                    return KeyPairGenerator.getInstance("RSA", provider);
                }
            }
        }
        throw new GeneralSecurityException("No software RSA key pair generator");
    }

    private static Object read(Object spec, String getter) throws InvalidAlgorithmParameterException
    {
        try
        {
            return spec.getClass().getMethod(getter).invoke(spec);
        }
        catch (Exception e)
        {
            throw new InvalidAlgorithmParameterException("Cannot read " + getter + " of " + SPEC_CLASS, e);
        }
    }
}

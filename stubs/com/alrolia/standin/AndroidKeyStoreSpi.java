/* Stand-in for the Android keystore's KeyStore implementation: entries live in AndroidKeyStoreProvider.STORE. */
package com.alrolia.standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Like the device keystore: load(null) only, no passwords, no store(); entries persist for the
 * life of the process.
 */
public final class AndroidKeyStoreSpi extends KeyStoreSpi
{
    private static Map<String, AndroidKeyStoreProvider.Stored> store()
    {
        return AndroidKeyStoreProvider.STORE;
    }

    private static KeyStore.Entry entry(String alias)
    {
        AndroidKeyStoreProvider.Stored stored = store().get(alias);
        return stored == null ? null : stored.entry;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password)
    {
        if (stream != null)
        {
            throw new IllegalArgumentException("InputStream not supported");
        }
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param)
    {
        if (param != null)
        {
            throw new IllegalArgumentException("LoadStoreParameter not supported");
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password)
    {
        throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
    {
        return entry(alias);
    }

    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) throws KeyStoreException
    {
        if (entry == null)
        {
            throw new KeyStoreException("entry == null");
        }
        // protParam is ignored and the given entry object is kept as it is. Android's keystore
        // rejects a protection parameter that is not a KeyProtection and imports the key material,
        // returning keystore-backed keys afterwards.
        store().put(alias, new AndroidKeyStoreProvider.Stored(entry));
    }

    @Override
    public Key engineGetKey(String alias, char[] password)
    {
        KeyStore.Entry entry = entry(alias);
        if (entry instanceof KeyStore.PrivateKeyEntry)
        {
            return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
        }
        if (entry instanceof KeyStore.SecretKeyEntry)
        {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias)
    {
        KeyStore.Entry entry = entry(alias);
        return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias)
    {
        KeyStore.Entry entry = entry(alias);
        if (entry instanceof KeyStore.PrivateKeyEntry)
        {
            return ((KeyStore.PrivateKeyEntry) entry).getCertificate();
        }
        if (entry instanceof KeyStore.TrustedCertificateEntry)
        {
            return ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias)
    {
        AndroidKeyStoreProvider.Stored stored = store().get(alias);
        return stored == null ? null : new Date(stored.created.getTime());
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
    {
        // The password is ignored here. Android's keystore throws KeyStoreException when a
        // non-empty password is given, because its entries cannot be password-protected.
        if (key instanceof PrivateKey)
        {
            if (chain == null || chain.length == 0)
            {
                throw new KeyStoreException("A private key needs a certificate chain");
            }
            engineSetEntry(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain), null);
        }
        else if (key instanceof SecretKey)
        {
            engineSetEntry(alias, new KeyStore.SecretKeyEntry((SecretKey) key), null);
        }
        else
        {
            throw new KeyStoreException("Unsupported key: " + key);
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
    {
        throw new KeyStoreException("Encoded keys are not supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
    {
        if (engineIsKeyEntry(alias))
        {
            throw new KeyStoreException("Entry exists and is not a trusted certificate");
        }
        engineSetEntry(alias, new KeyStore.TrustedCertificateEntry(cert), null);
    }

    @Override
    public void engineDeleteEntry(String alias)
    {
        store().remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases()
    {
        synchronized (store())
        {
            return Collections.enumeration(new ArrayList<String>(store().keySet()));
        }
    }

    @Override
    public boolean engineContainsAlias(String alias)
    {
        return store().containsKey(alias);
    }

    @Override
    public int engineSize()
    {
        return store().size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias)
    {
        KeyStore.Entry entry = entry(alias);
        return entry instanceof KeyStore.PrivateKeyEntry || entry instanceof KeyStore.SecretKeyEntry;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias)
    {
        return entry(alias) instanceof KeyStore.TrustedCertificateEntry;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert)
    {
        synchronized (store())
        {
            for (Map.Entry<String, AndroidKeyStoreProvider.Stored> e : store().entrySet())
            {
                // A null cert makes this equals call throw NullPointerException, where Android's
                // keystore returns null for it.
                if (cert.equals(engineGetCertificate(e.getKey())))
                {
                    return e.getKey();
                }
            }
        }
        return null;
    }
}

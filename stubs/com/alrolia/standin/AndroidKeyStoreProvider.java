/* Stand-in for the Android keystore (the "AndroidKeyStore" JCA provider, a device feature Robolectric lacks):
   a KeyStore and an RSA KeyPairGenerator that keep keys in memory. */
package com.alrolia.standin;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "AndroidKeyStore" provider. JCA instantiates the SPI classes through the class loader of
 * the registered provider, so they always use the store of that provider's class (one per
 * class loader; the first one registered in the JVM wins).
 */
public final class AndroidKeyStoreProvider extends Provider
{
    public static final String NAME = "AndroidKeyStore";

    /** alias -> stored entry, in insertion order. */
    static final Map<String, Stored> STORE = Collections.synchronizedMap(new LinkedHashMap<String, Stored>());

    public AndroidKeyStoreProvider()
    {
        super(NAME, 1.0, "In-memory stand-in for the Android keystore");
        put("KeyStore." + NAME, AndroidKeyStoreSpi.class.getName());
        put("KeyPairGenerator.RSA", AndroidKeyPairGeneratorSpi.class.getName());
    }

    /** Registers the provider unless one named "AndroidKeyStore" is already registered. */
    public static synchronized void install()
    {
        if (Security.getProvider(NAME) == null)
        {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    static final class Stored
    {
        final KeyStore.Entry entry;
        final Date created = new Date();

        Stored(KeyStore.Entry entry)
        {
            this.entry = entry;
        }
    }
}

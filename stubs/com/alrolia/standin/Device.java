/* Stand-in for what the phone's platform gives the app and Robolectric's JVM lacks: the Android keystore
   provider, and a spongycastle random source and trust store that work when the app puts spongycastle first. */
package com.alrolia.standin;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class Device {

    private Device() {
    }

    /**
     * Installs the keystore provider and seeds spongycastle's default random source before the app
     * inserts spongycastle as the first provider (on this JVM, seeding it only after that fails). The
     * JVM's trust store is read as JKS, which spongycastle doesn't offer: its PKCS12 would need a password.
     */
    public static void prepare() {
        AndroidKeyStoreProvider.install();
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        try {
            SecureRandom.getInstance("DEFAULT", new BouncyCastleProvider()).nextInt();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

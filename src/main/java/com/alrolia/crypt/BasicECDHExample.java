package com.alrolia.crypt;

import com.alrolia.crypto.Secret;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * TapCrypt demo: elliptic-curve Diffie-Hellman (secp256r1) between two local parties.
 */
public class BasicECDHExample
{
    /** Returns a short fingerprint (hex) of the agreed secret. */
    public static String init() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair alice = generator.generateKeyPair();
        KeyPair bob = generator.generateKeyPair();

        byte[] aliceSecret = agree(alice, bob);
        byte[] bobSecret = agree(bob, alice);
        if (!Arrays.equals(aliceSecret, bobSecret))
        {
            throw new IllegalStateException("ECDH secrets differ");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(aliceSecret);
        return Secret.hexEncode(Arrays.copyOf(digest, 8));
    }

    private static byte[] agree(KeyPair own, KeyPair other) throws Exception
    {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own.getPrivate());
        agreement.doPhase(other.getPublic(), true);
        return agreement.generateSecret();
    }
}

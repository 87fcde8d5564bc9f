package com.alrolia.crypt;

import com.alrolia.crypto.Secret;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;

/**
 * TapCrypt demo: finite-field Diffie-Hellman between two local parties over the 2048-bit MODP
 * group of RFC 3526 (fixed, so no slow parameter generation).
 */
public class BasicDHExample
{
    private static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger G = BigInteger.valueOf(2);

    /** Returns a short fingerprint (hex) of the agreed secret. */
    public static String init() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(new DHParameterSpec(P, G));
        return agreeAndFingerprint(generator, "DH");
    }

    /**
     * Agrees a secret by {@code algorithm} between two key pairs of the generator; returns a short
     * fingerprint (hex) of it.
     */
    static String agreeAndFingerprint(KeyPairGenerator generator, String algorithm) throws Exception
    {
        KeyPair alice = generator.generateKeyPair();
        KeyPair bob = generator.generateKeyPair();

        byte[] aliceSecret = agree(alice, bob, algorithm);
        byte[] bobSecret = agree(bob, alice, algorithm);
        if (!Arrays.equals(aliceSecret, bobSecret))
        {
            throw new IllegalStateException(algorithm + " secrets differ");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(aliceSecret);
        return Secret.hexEncode(Arrays.copyOf(digest, 8));
    }

    private static byte[] agree(KeyPair own, KeyPair other, String algorithm) throws Exception
    {
        KeyAgreement agreement = KeyAgreement.getInstance(algorithm);
        agreement.init(own.getPrivate());
        agreement.doPhase(other.getPublic(), true);
        return agreement.generateSecret();
    }
}

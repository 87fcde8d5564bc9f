package com.alrolia.crypt;

import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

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
        return BasicDHExample.agreeAndFingerprint(generator, "ECDH");
    }
}

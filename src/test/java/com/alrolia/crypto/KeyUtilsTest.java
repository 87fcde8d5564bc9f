/*
 * Checks RSA key handling for an email. A pair from KeyUtils round-trips a secret through RSAUtil.
 * encryptWithPublicKeys gives one entry per public key it can use. An empty KeyPairDataSource has
 * no key for the email.
 */
package com.alrolia.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alrolia.StandInTest;
import com.alrolia.material.crypto.RSAUtil;
import com.alrolia.storage.KeyPairDataSource;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.security.KeyPair;

import javax.crypto.spec.SecretKeySpec;

/** A key pair made by KeyUtils encrypts and decrypts through RSAUtil. */
public class KeyUtilsTest extends StandInTest {

    private static final String MAIL = "anna@example.com";

    @Test
    public void keyPairEncryptsAndDecrypts() throws Exception {
        KeyPair pair = new KeyUtils().createKeyPair(app, MAIL);
        byte[] secret = "the file key".getBytes("UTF-8");

        String encrypted = RSAUtil.encrypt(pair.getPublic(), secret);

        // decryptString gets only the app and the email's hash, not the pair, so this passes only
        // if createKeyPair stored the private key where RSAUtil looks it up.
        assertArrayEquals(secret, RSAUtil.decryptString(app, Secret.getHash(MAIL), encrypted));
    }

    @Test
    public void fileKeyIsEncryptedForEachPublicKeyOfTheRightLength() throws Exception {
        KeyPair pair = new KeyUtils().createKeyPair(app, MAIL);
        JsonArray publicKeys = new JsonArray();
        publicKeys.add(publicKey(Secret.hexEncode(pair.getPublic().getEncoded())));
        // A public key of only four hex digits; the single result expected below shows it is left
        // out rather than failing the call.
        publicKeys.add(publicKey("abcd"));
        SecretKeySpec fileKey = new SecretKeySpec(new byte[32], "AES");

        JsonArray encrypted = RSAUtil.encryptWithPublicKeys(fileKey, publicKeys);

        assertEquals(1, encrypted.size());
        // The one entry left is the real key's, under cryptoKey.
        String cryptoKey = encrypted.get(0).getAsJsonObject().get("cryptoKey").getAsString();
        assertArrayEquals(fileKey.getEncoded(), RSAUtil.decryptString(app, Secret.getHash(MAIL), cryptoKey));
    }

    @Test
    public void noOldKeyPairStoredGivesNone() {
        KeyPairDataSource oldKeys = new KeyPairDataSource(app);
        oldKeys.open();
        assertNull(oldKeys.getKey(MAIL));
        oldKeys.close();
    }

    private static JsonObject publicKey(String hex) {
        JsonObject key = new JsonObject();
        key.addProperty("publicKey", hex);
        return key;
    }
}

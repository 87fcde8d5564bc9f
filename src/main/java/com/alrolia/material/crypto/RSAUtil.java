/*
 * RSA helpers that encrypt bytes with a public key into a hex string and decrypt such hex strings
 * with the private key looked up for an account hash. encrypt is the core routine. encryptString
 * feeds it a UTF-8 string, encryptWithPublicKey the key stored under the user's email hash, and
 * encryptWithPublicKeys each key in a JSON list of hex-encoded X.509 public keys.
 * encryptWithPublicKey and encryptWithPublicKeys catch checked crypto failures, print them, and
 * signal them with null or by leaving entries out. encryptString, encrypt and decryptString throw
 * their failures to the caller.
 */
package com.alrolia.material.crypto;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.alrolia.crypto.KeyUtils;
import com.alrolia.crypto.Secret;
import com.alrolia.material.util.PrefsAccessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class RSAUtil
{
    /**
     * Encrypts a given plain string by a public key
     */
    public static String encryptString(PublicKey publicKey, String payload) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException
    {
        return encrypt(publicKey, payload.getBytes("utf-8"));
    }

    /**
     * Encrypts the payload with RSA and returns the hex-encoded result.
     */
    public static String encrypt(PublicKey pubKey, byte[] payload) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, IOException
    {
        // PKCS#1 v1.5 padding takes 11 bytes, so the payload must fit in one block of key length
        // minus 11, for example at most 245 bytes for a 2048-bit key; a 32-byte AES-256 key fits.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        cipherOutputStream.write(payload);
        // close finishes the cipher and writes the final block into outputStream, so toByteArray
        // must come after it.
        cipherOutputStream.close();

        byte[] cryptedBytes = outputStream.toByteArray();

        return Secret.hexEncode(cryptedBytes);
    }

    /**
     * Decrypts the hex-encoded payload with the privateKey which accountHash belongs to.
     */
    public static byte[] decryptString(Context context, String accountHash, String payload) throws Exception
    {
        // Any failure in the key lookup or decryption propagates, since the method declares
        // Exception.
        PrivateKey privateKey = KeyUtils.getPrivateKey(context, accountHash);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        // payload must be hex text as produced by encrypt; the stream decrypts it as one RSA
        // block.
        ByteArrayInputStream input = new ByteArrayInputStream(Secret.hexDecode(payload));
        CipherInputStream cipherInputStream = new CipherInputStream(input, cipher);
        ArrayList<Byte> values = new ArrayList<>();

        int nextByte;
        // The decrypted length is unknown until the stream ends, so bytes are collected one at a
        // time in a list and then copied into an array of exactly that size.
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }

        // The result is the raw plaintext bytes, not a String.
        return bytes;
    }

    /**
     * Encrypts the payload with the public key stored for the user's email hash.
     */
    public static String encryptWithPublicKey(Context context, byte[] payload)
    {
        // Stays null when no public key is found or encryption fails, so callers must check for
        // null.
        String encryptedPayload = null;

        PublicKey publicKey = obtainPublicKeyWithHash(context);

        if (publicKey != null)
        {
            try
            {
                encryptedPayload = encrypt(publicKey, payload);
            }
            catch (InvalidKeyException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchPaddingException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            catch (BadPaddingException e)
            {
                e.printStackTrace();
            }
            catch (IllegalBlockSizeException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return encryptedPayload;
    }

    /**
     * Load the public key from system
     */
    private static PublicKey obtainPublicKeyWithHash(Context context)
    {
        // Without a stored email hash there is no key to look up, and the method falls through to
        // return null.
        String hash = PrefsAccessor.getEmailHash(context);
        PublicKey publicKey;

        try
        {
            if (hash != null)
            {
                publicKey = (PublicKey) KeyUtils.getPublicKey(hash);
                return publicKey;
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchProviderException e)
        {
            e.printStackTrace();
        }
        catch (KeyStoreException e)
        {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }
        catch (UnrecoverableEntryException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Reached when the hash is null or one of the listed exceptions was printed.
        return null;
    }

    /**
     * encrypt the secret AES key with provided PublicKeys
     */
    public static JsonArray encryptWithPublicKeys(SecretKey symmetricKey, JsonArray publicKeys)
    {
        JsonArray cryptedAESKeys;

        // A null input returns null, whereas an empty array returns an empty array.
        if (publicKeys == null || publicKeys.isJsonNull())
        {
            return null;
        }
        else
        {
            cryptedAESKeys = new JsonArray();

            for (int i = 0; i < publicKeys.size(); i++)
            {
                try
                {
                    // Each element must be an object with a "publicKey" hex string. A missing
                    // member or a non-object element throws an unchecked exception that this loop
                    // does not catch.
                    String pubKeyString = publicKeys.get(i).getAsJsonObject().get("publicKey").getAsString();

                    byte[] keyBytes = Secret.hexDecode(pubKeyString);

                    // Keys whose decoded length is not exactly 294 bytes are skipped without
                    // notice. The result can therefore be shorter than the input, and its
                    // positions need not line up with the input's.
                    if(keyBytes.length == 294)
                    {
                        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

                        // getEncoded gives the raw AES key bytes, 32 for a 256-bit key, which fit
                        // in one RSA block.
                        String cryptPayload = RSAUtil.encrypt(publicKey, symmetricKey.getEncoded());

                        JsonObject data = new JsonObject();
                        data.addProperty("cryptoKey", cryptPayload);

                        // Each accepted key adds one {"cryptoKey": hex} object, in input order.
                        cryptedAESKeys.add(data);
                    }
                }
                catch (IOException e)
                {
                    // A checked failure on one key is printed and only that key is skipped; the
                    // loop goes on to the next.
                    e.printStackTrace();
                }
                catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                }
                catch (InvalidKeyException e)
                {
                    e.printStackTrace();
                }
                catch (BadPaddingException e)
                {
                    e.printStackTrace();
                }
                catch (NoSuchPaddingException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalBlockSizeException e)
                {
                    e.printStackTrace();
                }
                catch (InvalidKeySpecException e)
                {
                    e.printStackTrace();
                }
            }

            return cryptedAESKeys;
        }
    }
}

package com.alrolia.crypto;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Locale;

/**
 * E-mail hashing and the hex codec, plus the payload (account name and public key) registered at
 * the key server.
 */
public class Secret
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private String account_name;
    private PublicKey publicKey;

    /**
     * Hex SHA-256 of the trimmed, lower-cased e-mail; safe as a Firebase key. Null for null.
     */
    public static String getHash(String email)
    {
        if (email == null)
        {
            return null;
        }
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(email.trim().toLowerCase(Locale.US).getBytes(Charset.forName("UTF-8")));
            return hexEncode(hash);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    public static String hexEncode(byte[] bytes)
    {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Decodes a hex string (either case). Null gives an empty array; a malformed string throws
     * IllegalArgumentException.
     */
    public static byte[] hexDecode(String hex)
    {
        if (hex == null)
        {
            return new byte[0];
        }
        String s = hex.trim();
        if (s.length() % 2 != 0)
        {
            throw new IllegalArgumentException("Odd length hex string");
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++)
        {
            int high = Character.digit(s.charAt(2 * i), 16);
            int low = Character.digit(s.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
            {
                throw new IllegalArgumentException("Not a hex string");
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    public String getAccount_name()
    {
        return account_name;
    }

    public void setAccount_name(String account_name)
    {
        this.account_name = account_name;
    }

    public PublicKey getPublicKey()
    {
        return publicKey;
    }

    public void setPublicKey(PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }
}

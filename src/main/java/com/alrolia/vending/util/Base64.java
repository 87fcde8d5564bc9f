package com.alrolia.vending.util;

/**
 * Base64 text for bytes. Encoding uses the URL- and file-safe alphabet, as its results become
 * parts of file names; decoding reads the standard alphabet, with line breaks, as keys are stored.
 */
public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}

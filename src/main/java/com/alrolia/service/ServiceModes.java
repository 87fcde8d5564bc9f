/*
 * Maps each mode string that TapCryptService accepts in its "mode" extra to the int constant its
 * onHandleIntent switches on.
 */
package com.alrolia.service;

import java.util.HashMap;

public class ServiceModes {

    public static final int ENCRYPTION_MODE = 1;
    public static final int DECRYPTION_MODE = 2;
    public static final int GENERATE_KEYS = 3;
    public static final int DH_EXAMPLE = 4;
    public static final int EC_DH_EXAMPLE = 5;

    /**
     * Filled once at class load by an instance initializer on an anonymous HashMap subclass; a
     * string not put here looks up as null.
     */
    private static HashMap<String, Integer> map = new HashMap<String, Integer>() {
        private static final long serialVersionUID = 1L;

        {
            put(TapCryptService.ENC_MODE, ENCRYPTION_MODE);
            put(TapCryptService.DEC_MODE, DECRYPTION_MODE);
            put(TapCryptService.GENERATE_KEYS_MODE, GENERATE_KEYS);
            put(TapCryptService.DH_EXAMPLE, DH_EXAMPLE);
            put(TapCryptService.EC_DH_EXAMPLE, EC_DH_EXAMPLE);
        }
    };

    /**
     * Returns the shared map itself, so a change made by any caller is seen by all.
     */
    public static HashMap<String, Integer> getModesMap() {
        return map;
    }

}

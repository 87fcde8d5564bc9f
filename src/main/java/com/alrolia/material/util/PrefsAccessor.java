/*
 * Static getters and setters over SharedPreferences. Each call fetches the preference file anew,
 * and every setter uses apply, so a value is visible in memory at once while the disk write
 * happens in the background.
 */
package com.alrolia.material.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's own settings: in "secretbeam-prefs", except the RAID 5 switch, which the settings
 * screen keeps in the default preferences.
 */
public class PrefsAccessor {

    public static final String IS_RAID5_ENABLED_KEY = "com.alrolia.material.util.IS_RAID5_ENABLED_KEY";
    private static final String PREFS_NAME = "secretbeam-prefs";
    /**
     * Premium flags are stored per SKU; for example, sku "pro" is kept under "premium_pro".
     * setPremiumUser only ever writes true, and nothing here clears it.
     */
    private static final String PREMIUM_KEY_PREFIX = "premium_";
    private static final String EMAIL_HASH_KEY = "email_hash";
    private static final String LAST_TIME_SYNCED_KEY = "last_time_synced";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isPremiumUser(Context context, String sku) {
        return prefs(context).getBoolean(PREMIUM_KEY_PREFIX + sku, false);
    }

    public static void setPremiumUser(Context context, String sku) {
        prefs(context).edit().putBoolean(PREMIUM_KEY_PREFIX + sku, true).apply();
    }

    public static String getEmailHash(Context context) {
        // Null until a hash is stored. setEmailHash(null) removes the entry, because putString
        // with null acts as remove.
        return prefs(context).getString(EMAIL_HASH_KEY, null);
    }

    public static void setEmailHash(Context context, String emailHash) {
        prefs(context).edit().putString(EMAIL_HASH_KEY, emailHash).apply();
    }

    /**
     * Written by this class but never read by it.
     */
    public static void setLastTimeSynced(Context context, long time) {
        prefs(context).edit().putLong(LAST_TIME_SYNCED_KEY, time).apply();
    }

    /**
     * The three-way split is the RAID 5 split over three clouds, so this sets the RAID 5 switch.
     */
    public static void setThreeWaySplit(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_RAID5_ENABLED_KEY, enabled).apply();
    }

    public static boolean isRaid5Enabled(Context context) {
        // False until setThreeWaySplit or the settings screen writes the switch.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_RAID5_ENABLED_KEY, false);
    }
}

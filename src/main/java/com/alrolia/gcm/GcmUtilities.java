package com.alrolia.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Keeps the device's push registration id (its Firebase Cloud Messaging token).
 */
public class GcmUtilities {

    private static final String PREFS_NAME = "secretbeam-prefs";
    private static final String PROPERTY_REG_ID = "registration_id";

    /**
     * The stored registration id; when none is stored yet, the device's current token, which is
     * then stored.
     */
    public String getRegistrationId(Context context) {
        String regId = prefs(context).getString(PROPERTY_REG_ID, "");
        if (TextUtils.isEmpty(regId)) {
            regId = FirebaseInstanceId.getInstance().getToken();
            if (!TextUtils.isEmpty(regId)) {
                storeRegistrationId(context, regId);
            }
        }
        return regId;
    }

    public void storeRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

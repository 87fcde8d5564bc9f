package com.alrolia.material.util;

import android.content.Context;

/**
 * Tells whether a cloud can be used, i.e. the user is logged into it.
 */
public interface AvailabilityUtil {

    boolean isAvailable(Context ctx);
}

/*
 * Maps each Clouds constant to a new instance of that cloud's AvailabilityUtil, so callers can ask
 * any cloud the same question.
 */
package com.alrolia.material.util;

import com.alrolia.boxcloud.BCUtil;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.onedrive.OneDriveUtil;

/**
 * The AvailabilityUtil of each cloud, telling whether the user is logged into it.
 */
public class AvailabilityUtilFactory {

    public static AvailabilityUtil getAvailabilityUtil(Clouds cloud) {
        // A null cloud throws NullPointerException here. The default branch is reached only by a
        // constant added to Clouds without a matching case.
        switch (cloud) {
            case GOOGLE_DRIVE:
                return new GDUtil();
            case DROPBOX:
                return new DBUtil();
            case ONEDRIVE:
                return new OneDriveUtil();
            case BOXCLOUD:
                return new BCUtil();
            default:
                throw new IllegalArgumentException("Unknown cloud " + cloud);
        }
    }
}

/*
 * Turns the cloudType string stored with a split back into its Clouds constant by comparing it
 * with each cloud util's CLOUD_TYPE.
 */
package com.alrolia.material.util;

import com.alrolia.boxcloud.BCUtil;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.onedrive.OneDriveUtil;

public class CloudTypeToEnumMapper {

    /**
     * The cloud of a split's cloudType; null for an unknown type.
     */
    public static Clouds mapCloud(String cloudType) {
        // Needed because a switch on a null String throws NullPointerException. Matching below is
        // exact and case-sensitive.
        if (cloudType == null) {
            return null;
        }
        switch (cloudType) {
            case GDUtil.CLOUD_TYPE:
                return Clouds.GOOGLE_DRIVE;
            case DBUtil.CLOUD_TYPE:
                return Clouds.DROPBOX;
            case OneDriveUtil.CLOUD_TYPE:
                return Clouds.ONEDRIVE;
            case BCUtil.CLOUD_TYPE:
                return Clouds.BOXCLOUD;
            default:
                return null;
        }
    }
}
